/*
 * Calls the connection-less endpoint's main directly with a free local port and expects the server
 * to be running once it returns. It then sends requests with java.net.http: GET answers a fixed
 * description, an XML POST with an X-Sender header answers 200 with its headers and body printed
 * and logged, and an image/png POST gets 415 and isn't printed. Standard output is copied into one
 * buffer shared by every test.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.less;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionLessRestEndpointTest {
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Pinned to HTTP/1.1 so requests to the plain-http endpoint go out without the HTTP/2 upgrade
     * that the client's default version would try.
     */
    static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static URI endpoint;

    @BeforeClass
    public static void startAsMainDoes() throws Exception {
        System.setOut(new PrintStream(new TeeOutputStream(System.out, console), true));
        String port;
        // Port 0 makes the OS choose a free port, which is closed again so that main can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = String.valueOf(socket.getLocalPort());
        }
        // Runs on the test thread, so setup continues only after main returns, and there is no
        // wait: the endpoint must already be serving by then.
        ConnectionLessRestEndpoint.main(new String[] {"localhost", port});
        endpoint = URI.create("http://localhost:" + port + "/notifications");
    }

    static HttpResponse<String> post(String contentType, String body) throws Exception {
        // Every POST carries X-Sender: test-002, the header the logging test looks for in the
        // output and the log.
        return http.send(HttpRequest.newBuilder(endpoint).header("Content-Type", contentType).header("X-Sender", "test-002")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void getDescribesTheEndpoint() throws Exception {
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(endpoint).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertEquals("RESTCONF Notifications Client", response.body());
    }

    @Test
    public void postedNotificationAndItsHeadersArePrintedAndLogged() throws Exception {
        String notification = "<notification><topic>alarm</topic><id>002-xml</id></notification>";
        assertEquals(200, post("application/xml", notification).statusCode());
        String printed = console.toString();
        assertTrue(printed.contains("Request Headers:"));
        // The header is expected with its name in lower case and its values in brackets, as "name
        // : [values]".
        assertTrue(printed.contains("x-sender : [test-002]"));
        // The leading line separator checks that the body starts a line of its own.
        assertTrue(printed.contains(System.lineSeparator() + notification));
        String logged = Files.readString(Path.of("notifications-endpoint.log"));
        assertTrue(logged.contains("x-sender : [test-002]") && logged.contains(notification));
    }

    @Test
    public void unsupportedContentTypeIsRefused() throws Exception {
        assertEquals(415, post("image/png", "002-png").statusCode());
        // A refused request must not have its body printed.
        assertFalse(console.toString().contains("002-png"));
    }
}
