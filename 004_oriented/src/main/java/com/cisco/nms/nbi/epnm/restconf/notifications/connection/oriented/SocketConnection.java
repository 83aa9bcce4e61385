/*
 * Manages one wasync socket connection for a single client. connect creates the socket, registers
 * handlers for message, error, close, reopen and open events, then opens it with a three-minute
 * timeout. The handlers share state with the owning ClientThread and the shared
 * NotificationClientPojo: heartbeats increment both their counters, notifications are counted by
 * kind, and each handled event refreshes idleTime. The volatile connectionClosed flag becomes true
 * on errors, close events and rejection messages and false on open. Callers read that state
 * through getConnectionClosed and getIdleTime.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.atmosphere.wasync.Event;
import org.atmosphere.wasync.Function;
import org.atmosphere.wasync.RequestBuilder;
import org.atmosphere.wasync.Socket;
import org.atmosphere.wasync.impl.AtmosphereClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketConnection implements ISocketCloseNotifier{
    static final Logger LOG = LoggerFactory.getLogger(SocketConnection.class);

    public static final String SUBSCRIPTION_ID = "subscription-id";
    private SocketConnection thisConnection = null;
    private NotificationClientPojo clientPojo;
    int clientNumber;
    Calendar cal;
    SimpleDateFormat sdf;
    /**
     * Time of the last heartbeat, used to log the gap to the next one. It stays null until the
     * first heartbeat arrives.
     */
    Date previousTime = null;
    ClientThread clientThread;
    /**
     * One counter per notification kind, each incremented from the message handler.
     */
    AtomicInteger ndCount = new AtomicInteger(0);
    AtomicInteger eqCount = new AtomicInteger(0);
    AtomicInteger tpCount = new AtomicInteger(0);
    AtomicInteger vcCount = new AtomicInteger(0);
    long startTime;
    /**
     * Wall-clock milliseconds of the last activity. It is reset on connect, on heartbeats,
     * notifications and subscription-id messages, and in the close and error handlers.
     */
    long idleTime;
    long retryCount;
    /**
     * Volatile so that writes made in socket callbacks are visible to threads that call
     * getConnectionClosed.
     */
    public volatile boolean connectionClosed = false;
    private Socket socket;
    /**
     * Set from the server's 'subscription-id' message. While it is still null, a forbidden or
     * unauthorized message exits the process.
     */
    private String subId = null;

    public SocketConnection(NotificationClientPojo clientPojo, int clientNumber, ClientThread clientThread) {
        thisConnection = this;
        this.clientPojo = clientPojo;
        this.clientNumber = clientNumber;
        this.sdf = new SimpleDateFormat("HH:mm:ss");
        this.clientThread = clientThread;
        startTime = System.currentTimeMillis();
        connectionClosed = false;
    }

    @Override
    public void notify(String message) {
        connectionClosed = true;
    }

    public boolean getConnectionClosed() {
        return this.connectionClosed;
    }

    public void setConnectionClosed(boolean value) {
        this.connectionClosed = value;
    }

    public Socket getSocket() {
        return this.socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public int getClientNumber() {
        return clientNumber;
    }

    public void connect(AtmosphereClient client, RequestBuilder request) {

        try {

            // The handlers close this local socket. The field is only assigned after open
            // succeeds, and the error and close handlers set it back to null.
            final Socket socket = client.create();
            final SocketConnection currConnection = this;

            System.out.print("\nClient " + clientNumber + " connecting to " + clientPojo.getUrl());
            System.out.print("\n");
            idleTime = System.currentTimeMillis();


            /**
             * We listen to these events on the socket:
             *
             * 1. Function<String> - Every message we receive from the server.
             * 2. Function<Throwable> - On error the connection is marked as closed and the socket is released.
             * 3. Function<String> {@code Event.CLOSE.name()} - On close the connection is marked as closed and the socket is released.
             * 4. Function<String> {@code Event.REOPENED.name()} - Fires a reconnect.
             * 5. Function<String> {@code Event.OPEN.name()} - Marks the connection as open.
             */
            socket.on("message", new Function<String>() {
                @Override
                public void on(String notificationMessage) {

                    try {
                        // A message equal to 'x', ignoring case, is a heartbeat. It increments
                        // both the shared pojo count and this client's thread count.
                        if (notificationMessage.equalsIgnoreCase("x")) {
                            Calendar cal = Calendar.getInstance();
                            Date receivedTime = cal.getTime();
                            String currentTime = sdf.format(cal.getTime());
                            idleTime = System.currentTimeMillis();
                            LOG.info(currentTime + " - Client " + clientNumber + " received heartbeat: " + notificationMessage);
                            if (previousTime != null) {
                                // The gap in whole seconds; for example, heartbeats at 10:00:00
                                // and 10:00:30 log 30.
                                long timeDifference = (receivedTime.getTime() - previousTime.getTime()) / 1000;
                                LOG.info("Heartbeat time different between previous time and current time: {}", timeDifference);
                            }
                            previousTime = receivedTime;
                            clientPojo.receivedHeartBeat();
                            clientThread.receivedHeartbeatCount();
                        }

                        // Messages containing 'topic' are treated as notifications, and only these
                        // are printed when console logging is enabled.
                        if (notificationMessage.contains("topic")) {
                            if (clientPojo.getEnableConsoleLog()) {
                                System.out.println("Client " + clientNumber + " Notification: \n\n" + notificationMessage);
                                System.out.println("Time elapsed: " + (System.currentTimeMillis() - startTime));
                            }
                            idleTime = System.currentTimeMillis();
                            LOG.info("Notification: \n\n {}", notificationMessage);

                            //lets calculate specific notifications and make counts
                            if (notificationMessage.contains("\"nd.node\":")) {
                                ndCount.incrementAndGet();
                            } else if (notificationMessage.contains("\"tp.fdn\":")) {
                                tpCount.incrementAndGet();
                            } else if (notificationMessage.contains("\"eq.fdn\":")) {
                                eqCount.incrementAndGet();
                            } else if (notificationMessage.contains("vc.fdn")) {
                                vcCount.incrementAndGet();
                            }
                            LOG.info("Time elapsed: " + (System.currentTimeMillis() - startTime));
                        } else if ((notificationMessage != null) && (notificationMessage.toLowerCase().contains("forbidden") || notificationMessage.toLowerCase().contains("unauthorized") ||
                                notificationMessage.contains("Similar subscription is already exist") || notificationMessage.contains("Subscription is deleted") ||
                                notificationMessage.contains("is not matched"))) {
                            // For a rejection text, the connection is marked closed and the socket
                            // is closed before the shortened text is printed.
                            notificationMessage = getActualMessage(notificationMessage);
                            thisConnection.notify("CLOSE");
                            socket.close();
                            System.out.println(notificationMessage);
                            LOG.info(notificationMessage);
                            // Exits with status 0 if no subscription id has arrived yet, or on a
                            // duplicate, deleted or unmatched subscription. A forbidden or
                            // unauthorized message after a subscription id only closes this
                            // connection.
                            if (subId == null || notificationMessage.contains("Similar subscription is already exist") || notificationMessage.contains("Subscription is deleted")
                                    || notificationMessage.contains("is not matched")) {
                                System.exit(0);
                                clientThread.setShutdownClient(true);
                            }
                        } else if ((notificationMessage != null) && notificationMessage.toLowerCase().startsWith(SUBSCRIPTION_ID)) {
                            // Drops the prefix and one separator character; for example,
                            // 'subscription-id:abc123' yields 'abc123'.
                            notificationMessage = notificationMessage.substring(SUBSCRIPTION_ID.length() + 1);
                            System.out.println("Connection opened subscriptionId = " + notificationMessage);
                            LOG.info("Connection opened {}", notificationMessage);
                            subId = notificationMessage;
                            idleTime = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        // Exceptions are only logged, so one bad message does not unregister the
                        // listener.
                        LOG.error("Exception: {} thrown: for message: {}", e.getMessage(), notificationMessage);
                    }
                }
            }).on(new Function<Throwable>() {

                @Override
                public void on(Throwable t) {
                    try {
                        LOG.info("Received throwable: {}", t.getMessage());
                        System.out.println("Received throwable: " + t.getMessage());
                        LOG.info("Client: " + getClientNumber() + " ON THROWABLE message received. Trying to re-open");
                        System.out.println("Client: " + getClientNumber() + " ON THROWABLE message received. Trying to re-open");
                        LOG.info("Client: " + getClientNumber() + ": ON THROWABLE RECEIVED, setting connection closed value to true");
                        System.out.println("Client: " + getClientNumber() + ": ON THROWABLE RECEIVED, setting connection closed value to true");
                        // Marks the connection closed through both notify and the setter, then
                        // closes the socket and clears the field so getSocket returns null.
                        thisConnection.notify("CLOSED");
                        idleTime = System.currentTimeMillis();
                        currConnection.setConnectionClosed(true);
                        if (socket != null) {
                            socket.close();
                        }
                        setSocket(null);
                    } catch (Exception e) {
                        LOG.error("Received throwable: {}", t.getMessage());
                    }
                }
            }).on(Event.CLOSE.name(), new Function<String>() {

                @Override
                public void on(String message) {
                    try {
                        LOG.info("Client: " + getClientNumber() + " CLOSE message received. Trying to re-open");
                        // Same effect as the error handler: the socket is closed, the connection
                        // is marked closed, and the field is cleared.
                        socket.close();
                        thisConnection.notify("CLOSE");
                        currConnection.setConnectionClosed(true);
                        LOG.info("Client " + getClientNumber() + ": CLOSED messaged received. Connection is closed. Will attempt to reconnect");
                        LOG.info("Client: " + getClientNumber() + ": connectionClosed value: " + connectionClosed);
                        System.out.println("Client " + getClientNumber() + ": CLOSED messaged received");
                        idleTime = System.currentTimeMillis();
                        setSocket(null);
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            }).on(Event.REOPENED.name(), new Function<String>() {

                @Override
                public void on(String message) {
                    try {
                        // A REOPENED event sends the text 'reconnect' over the same socket.
                        socket.fire("reconnect");
                    } catch (IOException e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            }).on(Event.OPEN.name(), new Function<String>() {
                @Override
                public void on(String t) {
                    // The only handler that clears the closed flag after an error or close.
                    currConnection.setConnectionClosed(false);
                }
            });

            System.out.println("About to call socket open");
            // Blocks for up to 3*60*1000 = 180000 ms. Only on success is the field assigned and
            // the connection marked open.
            this.socket = socket.open(request.build(), 3 * 60 * 1000, TimeUnit.MILLISECONDS);
            currConnection.setConnectionClosed(false);
        } catch (Exception e) {
            // Any failure during setup or open marks the connection closed and releases whatever
            // socket the field holds.
            LOG.error(e.getMessage(), e);
            setConnectionClosed(true);
            System.out.println("Exception thrown, setting connection closed value to true");
            if (this.socket != null) {
                this.socket.close();
            }
            setSocket(null);
        }
    }

    /**
     * Shortens a rejection for display: forbidden and unauthorized become a fixed word, duplicate
     * and deleted messages keep the text from their key phrase onward, and 'is not matched' keeps
     * the text from 'subscription-id'. For example, 'error: subscription-id x is not matched'
     * becomes 'subscription-id x is not matched'.
     */
    private String getActualMessage(String notificationMessage) {
        if (notificationMessage.toLowerCase().contains("forbidden")) {
            notificationMessage = "Forbidden";
        } else if (notificationMessage.toLowerCase().contains("unauthorized")) {
            notificationMessage = "Unauthorized";
        } else if (notificationMessage.contains("Similar subscription is already exist")) {
            notificationMessage = notificationMessage.substring(notificationMessage.indexOf("Similar subscription is already"));
        } else if (notificationMessage.contains("Subscription is deleted")) {
            notificationMessage = notificationMessage.substring(notificationMessage.indexOf("Subscription is deleted"));
        } else if (notificationMessage.contains("is not matched")) {
            notificationMessage = notificationMessage.substring(notificationMessage.indexOf(SUBSCRIPTION_ID));
        }
        return notificationMessage;
    }

    public long getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(long idleTime) {
        this.idleTime = idleTime;
    }

}
