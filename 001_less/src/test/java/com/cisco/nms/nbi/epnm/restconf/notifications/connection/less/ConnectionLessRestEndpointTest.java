/*
 * Starts the connection-less endpoint through its own main on a free local port, with standard
 * output copied into a buffer. It then checks over HTTP that GET answers a fixed description, that
 * JSON and XML POSTs answer 200 and are printed, that the JSON one is also written to
 * notifications-endpoint.log, and that an image/png POST gets 415 and isn't printed. Every test
 * shares the one server and the one buffer set up by startAsMainDoes, so the text only grows and
 * checks look for unique markers such as 001-json.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.less;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionLessRestEndpointTest {
    /**
     * Collects everything printed to System.out from setup on and is never cleared, so each test
     * searches it for text that only that test sends.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    static String endpoint;

    @BeforeClass
    public static void startAsMainDoes() throws Exception {
        // The tee keeps output on the real console while copying it into console, and autoflush
        // makes each println reach the buffer at once, which the readiness loop below depends on.
        System.setOut(new PrintStream(new TeeOutputStream(System.out, console), true));
        final String port;
        // Binding port 0 makes the OS pick a free port, which is released again so that main can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = String.valueOf(socket.getLocalPort());
        }
        endpoint = "http://localhost:" + port + "/notifications";
        // main serves on its own thread until the JVM ends
        Thread server = new Thread(() -> ConnectionLessRestEndpoint.main(new String[] {"localhost", port}));
        // A daemon thread doesn't keep the JVM alive once the tests are done.
        server.setDaemon(true);
        server.start();
        // Polls up to 100 times every 100 ms, so at most about 10 s, for main to print "Endpoint
        // URL"; if it never does, the loop just ends and the tests fail when they connect.
        for (int i = 0; i < 100 && !console.toString().contains("Endpoint URL"); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Nothing is sent until the caller asks for the response code or body; a body, with its
     * Content-Type, is written only when one is given.
     */
    static HttpURLConnection call(String method, String contentType, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return conn;
    }

    @Test
    public void getDescribesTheEndpoint() throws Exception {
        // No body, so no Content-Type header and no output stream are set.
        HttpURLConnection conn = call("GET", null, null);
        assertEquals(200, conn.getResponseCode());
        assertEquals("RESTCONF Notifications Client", IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8));
    }

    @Test
    public void postedNotificationIsPrintedAndAccepted() throws Exception {
        String notification = "{\"topic\":\"inventory\",\"id\":\"001-json\"}";
        assertEquals(200, call("POST", "application/json", notification).getResponseCode());
        // The leading line separator checks that the body was printed at the start of its own
        // line.
        assertTrue(console.toString().contains(System.lineSeparator() + notification));
        // The log file is read from the working directory the tests run in.
        assertTrue(FileUtils.readFileToString(new File("notifications-endpoint.log"), StandardCharsets.UTF_8).contains(notification));
        assertEquals(200, call("POST", "application/xml", "<topic>001-xml</topic>").getResponseCode());
        assertTrue(console.toString().contains("<topic>001-xml</topic>"));
    }

    @Test
    public void unsupportedContentTypeIsRefused() throws Exception {
        assertEquals(415, call("POST", "image/png", "001-png").getResponseCode());
        // A refused type must not reach the output at all.
        assertTrue(!console.toString().contains("001-png"));
    }
}
