package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.atmosphere.wasync.RequestBuilder;
import org.atmosphere.wasync.Socket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one notification socket alive. About once a minute it checks the socket, reconnects with a
 * newly built request when the connection is marked closed, and closes connections with no events
 * for more than five minutes.
 */
public class ClientThread implements Runnable {

	static final Logger LOG = LoggerFactory.getLogger(ClientThread.class);
	private String name;

	private RequestBuilder request;
	private SocketConnection connection;
	private NotificationClientPojo clientPojo;
	int clientNumber;
	Integer heartbeatCount = 0;
	private boolean shutdownClient = false;
	
	// on the first pass of the loop we only sleep briefly and skip the
	// retry limit check
	private boolean firstCall = true;

	// By default it will try to reconnect and get new JWT and make socket
	// connection all the time in case of its closed and never exits.
	// But can be controlled based on the retry count provided by the Pojo;
	// after reaching that number of connections it will make a system exit.
	private int retryCount = 0;

	public ClientThread(NotificationClientPojo clientPojo, RequestBuilder request, int clientNumber) {
		this.clientPojo = clientPojo;
		this.name = "notification-client-thread" + clientNumber;
		this.request = request;
		// The connection starts marked closed so that the first pass of the loop makes the initial
		// connect.
		SocketConnection connection = new SocketConnection(clientPojo, clientNumber, this);
		connection.setConnectionClosed(true);
		this.connection = connection;
		this.clientNumber = clientNumber;
	}

	public Integer getHeartbeatCount() {
		return heartbeatCount;
	}

	public void receivedHeartbeatCount() {
		heartbeatCount++;
	}

	public void run() {
		try {
			long timeStampOflastCloseEvent = -1, currentTimeOfCloseEvent = -1;

			LOG.info("Retry Count = {}  ", clientPojo.getRetryCount());

			// The loop ends only after setShutdownClient(true), and then the whole process exits.
			while (!shutdownClient) {
				// check the socket status as well, in case the close was not notified
				try {
					if (connection.getSocket() != null) {
						LOG.info("Socket status: {}", connection.getSocket().status());
						// Catches a socket that reached CLOSE or ERROR without the close being
						// reported. It is marked closed and the thread waits a minute before
						// reconnecting below.
						if (connection.getSocket().status().equals(Socket.STATUS.CLOSE)
								|| connection.getSocket().status().equals(Socket.STATUS.ERROR)) {
							LOG.info("Client: " + clientNumber + " socket status is in CLOSED or ERROR state. Will attempt to reconnect");
							LOG.info("Client "+clientNumber+" socket status is in CLOSED or ERROR state. Will attempt to reconnect");
							connection.setConnectionClosed(true);
							Thread.sleep(60000);
						}
					}
					
					// After closing connection we will again start the connection
					// and reach this block

					if (connection.getConnectionClosed()) {

						currentTimeOfCloseEvent = new Date().getTime();
						if (timeStampOflastCloseEvent != -1) {
							LOG.info("currentTimeOfCloseEvent {} ", currentTimeOfCloseEvent + " " + new Date());
							LOG.info("timeStampOflastCloseEvent {} ", timeStampOflastCloseEvent);
							long durationOflastClose = currentTimeOfCloseEvent - timeStampOflastCloseEvent;
							LOG.info("Duration between curent and previous client close {} ",
									(durationOflastClose / 1000) + " Seconds");
						}

						// Counts reconnect attempts since the socket was last seen OPEN. It is
						// checked against the retry limit further down.
						retryCount++;

						System.out.println("\nClient " + clientNumber + " going to start connection" + "\n");
						LOG.info("\nClient {} going to start connection.", clientNumber);

						// it will build the new request with new parameters
						// namely JWT.
						request = clientPojo.buildRequest(request);

						// pass client and request here
						connection.connect(clientPojo.getClient(), request);

						// Record the Timestamp when we closed.
						// while trying to reconnect.
						timeStampOflastCloseEvent = new Date().getTime();
						LOG.info("timeStampOflastCloseEvent " + timeStampOflastCloseEvent + " " + new Date());
					}

					// This Section is for keeping track of the time when last
					// event is
					// notified in this socket.
					if (connection.getSocket() != null && connection.getSocket().status().equals(Socket.STATUS.OPEN)) {
						// The idle time is read as epoch milliseconds and passes once it is more
						// than five minutes old.
						if (isWaitTimeReached(connection.getIdleTime())) {
							// close the idle connection so that it is
							// re-connected on the next pass

							connection.setConnectionClosed(true);
							connection.getSocket().close();
							System.out.println("Client Ideal time is more than one minutes closing the connection for re-connection");
							LOG.info("Client Ideal time is more than one minutes closing the connection for re-connection");

						}
						// if connection is open then we will assume retry was
						// successful
						// as it will reach here only when it detect open

						timeStampOflastCloseEvent = -1;
						retryCount = 0;
						LOG.info("Reseting factor and timeStampOflastCloseEvent values");
					}

					long sleepTime = 1 * 60;// sleep for 1 minutes

					// at the first call of ClientThread run method we won't
					// check the retry limit.
					// The retry limit is same for all the clients and
					// is provided during execution.
					if (firstCall == true) {
						// instead of sleeping for 1 minute we will only sleep
						// for 2 seconds just to handle the delay introduced by
						// creating connection.
						Thread.sleep(2000);
						firstCall = false;
						LOG.info("Duration of sleep {}", "2 Seconds");

					} else {
						// if no retry limit is set, it keeps retrying
						// without exiting.
						
						if (clientPojo.getRetryCount() > 0) {
							// retryCount rises by one per reconnect and resets on OPEN. The first
							// pass skips this check, so the count can already be past a limit of
							// 1 here. With a limit of 3, the process exits in the first pass where
							// three reconnects in a row have not reached OPEN.
							if (clientPojo.getRetryCount() <= retryCount) {
								LOG.info("Tried to reconnect " + clientPojo.getRetryCount() + " number of times. Closing the client now");
								System.out.println("Tried to reconnect " + clientPojo.getRetryCount() + " number of times. Closing the client now");

								System.exit(0);
							}
						}						
						LOG.info("Duration of sleep {}", sleepTime + " Seconds");
						Thread.sleep(sleepTime * 1000);

					}

				} catch (Exception e2) {
					LOG.error("Exception {} thrown for this thread: {}", e2.getMessage(), name);
					System.out.println("Exception thrown for thread: " + name);
					connection.connectionClosed = true;
				}
			}

			System.exit(0);
		} catch (Exception e) {
			System.out.println("Exception " + e.getMessage() + " thrown for this thread: " + name);
			LOG.error("Exception {} thrown for this thread: {}", e.getMessage(), name);

		}
	}
	/**
	 * True when time is more than five minutes before now. A client idle since 10:00:00 gives true
	 * from just after 10:05:00.
	 */
	private boolean isWaitTimeReached(long time) {
		Instant instant = Instant.ofEpochMilli(time);
		// instant gives the date and time when client is Ideal:
		// It doesn't receive any events

		LOG.info("Client become Ideal since = {} ", new Date(time).toString());

		// if the wait time is more than 5 minutes
		// we will close the connection and create a new one

		Instant previousTime = Instant.now().minus(Duration.ofMinutes(5));

		try {
			return instant.isBefore(previousTime);
		} catch (Exception e) {
			LOG.error("Exception {} thrown for this thread: {}", e.getMessage());
			return false;

		}

	}

	public boolean isShutdownClient() {
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient) {
		this.shutdownClient = shutdownClient;
	}
	
	

}
