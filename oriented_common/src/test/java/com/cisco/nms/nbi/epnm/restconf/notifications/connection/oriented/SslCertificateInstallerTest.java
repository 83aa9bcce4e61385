/*
 * Checks SslCertificateInstaller against a local test server. After the install, the jssecacerts
 * store in the working directory holds the server's first certificate as localhost-1 among other
 * entries, and a plain HTTPS request to that server completes. The same install against a closed
 * port throws ConnectException.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyStore;
import java.util.Map;

import org.junit.Test;

import stubs.NotificationServerStandIn;

public class SslCertificateInstallerTest {

    @Test
    public void serverCertificateIsTrustedBesideTheJdkDefaults() throws Exception {
        NotificationServerStandIn server = NotificationServerStandIn.start(0, Map.of("admin", "secret"), 30, 60);
        try {
            new SslCertificateInstaller().installCertificate("localhost:" + server.getPort());
            // The file name and password are the ones the installer writes with.
            KeyStore trustStore = KeyStore.getInstance(new File("jssecacerts"), "changeit".toCharArray());
            assertTrue(trustStore.containsAlias("localhost-1"));
            // The store must hold more than the server's one certificate, since the installer
            // starts from the JDK's cacerts or from an existing jssecacerts.
            assertTrue(trustStore.size() > 1);
            HttpURLConnection connection =
                    (HttpURLConnection) new URL("https://localhost:" + server.getPort() + "/crosswork/sso/v1/tickets/none").openConnection();
            // Any status code means the TLS handshake passed with the default factory the
            // installer set; an untrusted certificate would throw instead. 404 is the server's
            // answer for an unknown ticket.
            assertEquals(404, connection.getResponseCode());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void unreachableServerThrows() throws Exception {
        int closedPort;
        // Binding and closing again gives a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The failure comes from the probe socket's connect, before any trust store is written.
        assertThrows(ConnectException.class, () -> new SslCertificateInstaller().installCertificate("localhost:" + closedPort));
    }
}
