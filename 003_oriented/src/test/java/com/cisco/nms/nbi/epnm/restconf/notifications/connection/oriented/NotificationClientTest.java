/*
 * Runs the connection-oriented client against a local test server, started once for the class with
 * one user and a heartbeat each second, after trusting that server's certificate. Tests wait
 * through Polling.await, which gives up after about 30 s, on heartbeat counters or on text in the
 * client's log file. The tests cover a client with topic all and a filter receiving a published
 * alarm, two ClientThreads that share one pojo, a SocketConnection that notices the server
 * stopping and then reconnects, and a two-minute check of the factor the client logs. The static
 * server field is replaced by two tests, so later tests use whichever server is current.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import static com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented.Polling.await;
import static com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented.Polling.linesLogged;
import static com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented.Polling.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.NotificationServerStandIn;

/** The client's jobs against the stand-in server, which sends a heartbeat every second. */
public class NotificationClientTest {
    static final Map<String, String> USERS = Map.of("admin", "secret");
    static NotificationServerStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 gives a free port; the last two arguments are the heartbeat interval and the
        // ticket lifetime in seconds.
        server = NotificationServerStandIn.start(0, USERS, 1, 60);
        // One install serves all the tests, the restarted servers below included, since the server
        // keeps its keystore file in the working directory and presents the same certificate after
        // a restart.
        client("inventory").installCertificate();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The hostname carries the port as host:port, and the credentials match USERS.
     */
    static NotificationClientPojo client(String topic) {
        NotificationClientPojo clientPojo = new NotificationClientPojo();
        clientPojo.setHostname("localhost:" + server.getPort());
        clientPojo.setUserName("admin");
        clientPojo.setPassword("secret");
        clientPojo.setTopic(topic);
        return clientPojo;
    }

    /**
     * The request is built from the same pojo before the thread starts; a daemon thread doesn't
     * hold the JVM open after the tests.
     */
    static ClientThread startClientThread(NotificationClientPojo clientPojo, int clientNumber) throws Exception {
        ClientThread clientThread = new ClientThread(clientPojo, clientPojo.buildRequest(), clientNumber);
        Thread thread = new Thread(clientThread);
        thread.setDaemon(true);
        thread.start();
        return clientThread;
    }

    @Test
    public void clientLogsHeartbeatsAndTheNotificationsOfItsTopicAndFilters() throws Exception {
        NotificationClientPojo clientPojo = client("all");
        clientPojo.setAcceptHeader("xml");
        clientPojo.setFilters("?productFamily=Routers");
        ClientThread clientThread = startClientThread(clientPojo, 0);
        // Waiting for a heartbeat makes sure the subscription is open, or publish would reach no
        // subscription.
        await(() -> clientThread.getHeartbeatCount() > 0);
        String notification = "<notification><topic>alarm</topic><id>003-all</id></notification>";
        // Exactly one subscription is expected: topic all takes alarm, and its one filter,
        // productFamily=Routers, is among the published parameters.
        assertEquals(1, server.publish("alarm", Map.of("productFamily", "Routers"), notification));
        await(() -> logged(notification));
    }

    @Test
    public void severalClientsSubscribeUnderOneTagAndCountHeartbeats() throws Exception {
        NotificationClientPojo clientPojo = client("template-execution");
        ClientThread first = startClientThread(clientPojo, 0);
        ClientThread second = startClientThread(clientPojo, 1);
        // Both threads count on the same pojo, so once each has more than one heartbeat (at least
        // 2 + 2) the pojo's total should be at least 4.
        await(() -> first.getHeartbeatCount() > 1 && second.getHeartbeatCount() > 1);
        assertTrue(clientPojo.getHeartbeatCount() >= 4);
    }

    @Test
    public void droppedStreamIsMarkedClosedAndConnectsAgain() throws Exception {
        NotificationClientPojo clientPojo = client("service-activation");
        // This ClientThread is never started; it is only handed to the SocketConnection and read
        // for its heartbeat count.
        ClientThread clientThread = new ClientThread(clientPojo, null, 2);
        SocketConnection connection = new SocketConnection(clientPojo, 2, clientThread);
        connection.connect(clientPojo.getClient(), clientPojo.buildRequest());
        await(() -> clientThread.getHeartbeatCount() > 0);
        int port = server.getPort();
        // Stopping the server closes the port and then every open stream.
        server.stop();
        await(() -> connection.getConnectionClosed());
        // Once closed, the connection is expected to have let go of its socket.
        assertNull(connection.getSocket());
        // Restarting on the same port keeps the pojo's hostname valid for the reconnect.
        server = NotificationServerStandIn.start(port, USERS, 1, 60);
        // Taken before reconnecting, so that only heartbeats on the new stream satisfy the wait.
        int heartbeats = clientThread.getHeartbeatCount();
        connection.connect(clientPojo.getClient(), clientPojo.buildRequest());
        await(() -> clientThread.getHeartbeatCount() > heartbeats);
    }

    /** Takes two minutes: the client checks its connection once a minute. */
    @Test
    public void dropAfterTheConnectionHeldIsCheckedAgainWithinAMinute() throws Exception {
        NotificationClientPojo clientPojo = client("inventory");
        // The thread name makes this client's log lines recognisable by the "[backoff-client]"
        // prefix built below.
        Thread thread = new Thread(new ClientThread(clientPojo, clientPojo.buildRequest(), 3), "backoff-client");
        thread.setDaemon(true);
        thread.start();
        // Assumes the log layout of thread name in brackets, level, logger name and " - " before
        // the message.
        String clientThreadLog = "[backoff-client] INFO " + ClientThread.class.getName() + " - ";
        // 50 s, plus up to about 30 s of polling, for the once-a-minute connection check to log
        // "Socket status: OPEN".
        Thread.sleep(50000);
        await(() -> logged(clientThreadLog + "Socket status: OPEN"));
        int port = server.getPort();
        server.stop();
        // The server comes back right away on the same port, so the next check should find it
        // reachable.
        server = NotificationServerStandIn.start(port, USERS, 1, 60);
        // Leaves 40 s, plus up to about 30 s of polling, for the second successful connection to
        // be logged.
        Thread.sleep(40000);
        await(() -> linesLogged(clientThreadLog + "Connection success").size() == 2);
        List<String> factors = linesLogged(clientThreadLog + "factor ");
        // After reconnecting, the last factor the client logs must be 1.
        assertTrue(factors.get(factors.size() - 1).endsWith("factor 1"));
    }
}
