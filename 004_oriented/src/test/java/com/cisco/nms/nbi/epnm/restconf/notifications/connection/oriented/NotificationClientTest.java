/*
 * Runs the connection-oriented client in both authentication modes against one local test server
 * that sends a heartbeat each second and keeps tickets for 5 s. A basic-auth ClientThread
 * subscribes with a filter and receives a matching notification. A JWT client gets a ticket and
 * JWT when its request is built, then connects through SocketConnection. An expired ticket is
 * replaced on the next build and the old one deleted. JWTCertificateReceiver's ticket calls are
 * checked for a live ticket, an unknown ticket, wrong credentials and a closed port.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import static com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented.Polling.await;
import static com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented.Polling.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.atmosphere.wasync.RequestBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.NotificationServerStandIn;

/** The clients' jobs against the stand-in server: heartbeats every second, tickets live 5 s. */
public class NotificationClientTest {
    static NotificationServerStandIn server;
    static String hostname;

    @BeforeClass
    public static void startServer() throws Exception {
        // A 5-second ticket lifetime lets the expiry test wait only 5.5 s.
        server = NotificationServerStandIn.start(0, Map.of("admin", "secret"), 1, 5);
        hostname = "localhost:" + server.getPort();
        // One install covers every test, since the server presents the same certificate for as
        // long as its keystore file stays in the working directory.
        client(NotificationClientPojo.BASIC_AUTH_TYPE, "inventory").installCertificate();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static NotificationClientPojo client(String authentication, String topic) {
        NotificationClientPojo clientPojo = new NotificationClientPojo();
        clientPojo.setHostname(hostname);
        clientPojo.setUserName("admin");
        clientPojo.setPassword("secret");
        clientPojo.setAuthentication(authentication);
        clientPojo.setTopic(topic);
        return clientPojo;
    }

    @Test
    public void basicAuthClientLogsHeartbeatsAndFilteredNotifications() throws Exception {
        NotificationClientPojo clientPojo = client(NotificationClientPojo.BASIC_AUTH_TYPE, "inventory");
        clientPojo.setFilters("?severity=major");
        // Given no request, the thread is still expected to connect and count heartbeats.
        ClientThread clientThread = new ClientThread(clientPojo, null, 0);
        Thread thread = new Thread(clientThread);
        thread.setDaemon(true);
        thread.start();
        await(() -> clientThread.getHeartbeatCount() > 0);
        assertEquals("127.0.0.1", clientPojo.getSourceIP());
        String notification = "{\"topic\":\"inventory\",\"nd.node\":\"004-basic\"}";
        // One subscription is expected: this inventory stream's filter severity=major is among the
        // published parameters.
        assertEquals(1, server.publish("inventory", Map.of("severity", "major"), notification));
        await(() -> logged(notification));
    }

    @Test
    public void jwtClientSubscribesWithItsTicketAndJwt() throws Exception {
        NotificationClientPojo clientPojo = client(NotificationClientPojo.JWT_AUTH_TYPE, "alarm");
        clientPojo.setAcceptHeader("xml");
        // Building the request also logs in, so the user data already holds a JWT afterwards.
        RequestBuilder request = clientPojo.buildRequest(null);
        assertNotNull(clientPojo.getUserData().getJwt());
        // The JWT client's URL is expected to end in the v2 alarm stream, with .xml taken from the
        // accept header.
        assertTrue(clientPojo.getUrl().endsWith("/crosswork/notification/restconf/streams/v2/alarm.xml"));
        ClientThread clientThread = new ClientThread(clientPojo, request, 1);
        // The connection is opened directly on the test thread, with the ClientThread used only
        // for its heartbeat count.
        new SocketConnection(clientPojo, 1, clientThread).connect(clientPojo.getClient(), request);
        await(() -> clientThread.getHeartbeatCount() > 0);
        String notification = "<notification><topic>alarm</topic><id>004-jwt</id></notification>";
        // Empty parameters reach only subscriptions without filters; the basic-auth stream filters
        // on severity.
        assertEquals(1, server.publish("alarm", Map.of(), notification));
        await(() -> logged(notification));
    }

    @Test
    public void expiredTicketIsReplacedByANewLoginAndDeleted() throws Exception {
        NotificationClientPojo clientPojo = client(NotificationClientPojo.JWT_AUTH_TYPE, "inventory");
        RequestBuilder request = clientPojo.buildRequest(null);
        // The ticket from the first login, kept to compare with and to delete.
        String oldTicket = clientPojo.getUserData().getTicket();
        // 5.5 s is longer than the 5-second ticket lifetime set in startServer, so this ticket has
        // expired.
        Thread.sleep(5500);
        // Rebuilding the earlier request is expected to log in again because the ticket has
        // expired.
        clientPojo.buildRequest(request);
        assertNotEquals(oldTicket, clientPojo.getUserData().getTicket());
        assertNotNull(clientPojo.getUserData().getJwt());
        // The hostname already carries the port, so this URL reaches the test server's ticket path
        // directly.
        HttpURLConnection delete = (HttpURLConnection) new URL("https://" + hostname + "/crosswork/sso/v1/tickets/" + oldTicket).openConnection();
        delete.setRequestMethod("DELETE");
        // 404 means the old ticket is already gone, so the client is expected to have deleted it
        // during the rebuild.
        assertEquals(404, delete.getResponseCode());
    }

    @Test
    public void ticketServiceAnswersAreReadAsTheClientExpects() throws Exception {
        JWTCertificateReceiver receiver = new JWTCertificateReceiver();
        // Logs in as admin and returns the ticket the server issued.
        UserData userData = receiver.getJWT(hostname, "admin", "secret", false);
        assertEquals("Valid", receiver.checkTicketValid(hostname, userData.getTicket()));
        assertNotNull(receiver.getToken(hostname, userData.getTicket(), true).getJwt());
        // The server answers 404 for an unknown ticket, and the receiver is expected to report
        // that as "Expired".
        assertEquals("Expired", receiver.checkTicketValid(hostname, "TGT-unknown"));
        assertNull(receiver.getToken(hostname, "TGT-unknown", true).getJwt());
        // A wrong password makes the login give null instead of user data.
        assertNull(receiver.getJWT(hostname, "admin", "wrong", false));
        int closedPort;
        // Binding and closing again gives a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("Server_Not_Reachable", receiver.checkTicketValid("localhost:" + closedPort, userData.getTicket()));
    }
}
