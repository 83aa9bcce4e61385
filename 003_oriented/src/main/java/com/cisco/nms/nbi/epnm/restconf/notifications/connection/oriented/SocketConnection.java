/*
 * Opens one wAsync socket for a notification client and keeps a volatile closed flag that other
 * threads can read. connect registers handlers for messages, errors, close, reopen and open, then
 * opens the socket. The message handler logs heartbeats, which are a bare "x", and reports them to
 * clientPojo and clientThread. It also counts notifications that contain "topic" into four atomic
 * counters, one per kind of notification. The error, close and reopen handlers set the flag, close
 * the socket and clear the field, while the open handler clears the flag.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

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

public class SocketConnection implements ISocketCloseNotifier {

	static final Logger LOG = LoggerFactory.getLogger(SocketConnection.class);
	
	/**
	 * Set to this in the constructor; the handlers call notify through it, which sets the same
	 * flag as setConnectionClosed(true).
	 */
	private SocketConnection thisConnection = null;
	private NotificationClientPojo clientPojo;
	int clientNumber;
	
	Calendar cal; 
	SimpleDateFormat sdf;

	/**
	 * Time of the last heartbeat; it stays null until the first one, so no interval is logged for
	 * that first heartbeat.
	 */
	Date previousTime = null;
	
	ClientThread clientThread;

	/**
	 * Counts of notifications by kind; the message handler increments them, and AtomicInteger lets
	 * other threads read them safely.
	 */
	AtomicInteger ndCount = new AtomicInteger(0);
	AtomicInteger eqCount = new AtomicInteger(0);
	AtomicInteger tpCount = new AtomicInteger(0);
	AtomicInteger vcCount = new AtomicInteger(0);
	/**
	 * Epoch milliseconds at construction, the base for every "Time elapsed" value logged.
	 */
	long startTime;
	public volatile boolean connectionClosed = false;

	private Socket socket;

	public SocketConnection(NotificationClientPojo clientPojo, int clientNumber, ClientThread clientThread){
		this.thisConnection = this;
		this.clientPojo = clientPojo;
		this.clientNumber = clientNumber;
		
		sdf = new SimpleDateFormat("HH:mm:ss");
		
		this.clientThread = clientThread;
		
		this.startTime = System.currentTimeMillis();
		
		connectionClosed = false;
	}

	@Override
	public void notify(String message) {
		
		this.connectionClosed = true;
	}

	public boolean getConnectionClosed() {
		return connectionClosed;
	}
	
	public void setConnectionClosed(boolean value) {
		this.connectionClosed = value;
	}
	
	public Socket getSocket() {
		return socket;
	}
	
	public void setSocket(Socket value) {
		this.socket = value;
	}


	public int getClientNumber() {
		return clientNumber;
	}


	/**
	 * Handlers are attached before open is called, so events raised while opening reach them; any
	 * exception marks the connection closed and drops the socket.
	 */
	public void connect(AtmosphereClient client, RequestBuilder request) {

		try {

			// This local socket is the one the handlers close; the field is set later from the
			// value that open returns.
			final Socket socket = client.create();
			final SocketConnection currConnection = this;
	
			System.out.print("\nClient " + this.clientNumber + " connecting to " + clientPojo.getUrl());
			System.out.print("\n");

			socket.on("message", new Function<String>() {

				public void on(String notificationMessage) {

					try {

						// a bare "x" message is a heartbeat
						if (notificationMessage.equalsIgnoreCase("x")) {
							Calendar cal = Calendar.getInstance();
							Date receivedTime = cal.getTime();
							
							String currentTime = sdf.format(cal.getTime());
							
							LOG.info(currentTime +" - Client " + clientNumber + " received heartbeat: " + notificationMessage);
							
							if (previousTime != null) {
								// Whole seconds, truncated: a previous heartbeat at 10:00:00.000
								// and this one at 10:00:30.900 give 30.
								long timeDifference = (receivedTime.getTime() - previousTime.getTime()) / 1000;
								LOG.info("Heartbeat time different between previous time and current time: {}", timeDifference);
							}
							
							previousTime = receivedTime;
							clientPojo.receivedHeartBeat();
							clientThread.receivedHeartbeatCount();
					
						}
						
						// This is a separate check rather than an else branch, but a bare "x"
						// never contains "topic", so a heartbeat is never also counted as a
						// notification.
						if (notificationMessage.contains("topic")) {

							if (clientPojo.getEnableConsoleLog())
							{
								System.out.println("Client " + clientNumber + " Notification: \n\n" + notificationMessage);
								System.out.println("Time elapsed: " + (System.currentTimeMillis() - startTime));
							}
							
							LOG.info("Notification: \n\n {}", notificationMessage);
							
							// The first match wins, so a message holding both "nd.node" and
							// "tp.fdn" adds only to ndCount. The vc check matches "vc.fdn"
							// anywhere in the text, without quotes or a colon.
							if (notificationMessage.contains("\"nd.node\":")) {
								ndCount.incrementAndGet();
							}
							else if (notificationMessage.contains("\"tp.fdn\":")) {
								tpCount.incrementAndGet();
							} 
							else if (notificationMessage.contains("\"eq.fdn\":")) {
								eqCount.incrementAndGet();
							} 
							else if (notificationMessage.contains("vc.fdn")) {
								vcCount.incrementAndGet();
							}
							
							LOG.info("Time elapsed: " + (System.currentTimeMillis() - startTime));
						}
					}
					catch (Exception e) {
						
						LOG.error("Exception: {} thrown: for message: {}", e.getMessage(), notificationMessage);
						
					}
				}
			})
			.on(new Function<Throwable>() {

				public void on(Throwable t) {
					try {
						LOG.info("Received throwable: {}", t.getMessage());
						LOG.info("Client: " + getClientNumber() + " ON THROWABLE message received. Trying to re-open");
						LOG.info("Client: " + getClientNumber() + ": ON THROWABLE RECEIVED, setting connection closed value to true");
						// Both this call and the next set connectionClosed to true.
						thisConnection.notify("CLOSED");
						currConnection.setConnectionClosed(true);
						if (socket != null)
							socket.close();
						// Clears the field so that getSocket returns null once the connection has
						// failed.
						setSocket(null);
					}
					catch (Exception e) {
						LOG.error("Received throwable: {}", t.getMessage());
					}
				}
			 })
			 .on(Event.CLOSE.name(), new Function<String>() 
			 {

				public void on(String closeMessage) 
				{
					try 
					{
					 LOG.info("Client: " + getClientNumber() + " CLOSE message received. Trying to re-open");
					 socket.close();
				
					 thisConnection.notify("CLOSE");
					 currConnection.setConnectionClosed(true);
					 LOG.info("Client " + getClientNumber() + ": CLOSED messaged received. Connection is closed. Will attempt to reconnect");
					 LOG.info("Client: " + getClientNumber() + ": connectionClosed value: " + connectionClosed );
					 setSocket(null);
					}
					catch (Exception e)
					{
						LOG.error(e.getMessage(), e);
					}
			
				}
			})
			.on(Event.REOPENED.name(), new Function<String>() 
			 {

				public void on(String closeMessage) 
				{
					try 
					{
					 LOG.info("Client: " + getClientNumber() + " REOPENED message received. Trying to re-open");
					 if (socket != null)
						 socket.close();
					 // A REOPENED event is handled like a close: the socket is shut and the flag
					 // is set, leaving reconnection to whoever reads the flag.
					 thisConnection.notify("CLOSE");
					 currConnection.setConnectionClosed(true);
					 LOG.info("Client " + getClientNumber() + ": REOPENED messaged received. Connection is closed. Will attempt to reconnect");
					 LOG.info("Client: " + getClientNumber() + ": connectionClosed value: " + connectionClosed );
					 setSocket(null);
					}
					catch (Exception e)
					{
						LOG.error(e.getMessage(), e);
					}
			
				}
			})
			.on(Event.OPEN.name(), new Function<String>() 
			{

				public void on(String t) 
				{
					System.out.println("Client " + clientNumber + " socket connection opened.");
					LOG.info("Client {} socket connection opened.", clientNumber);
					System.out.println("Socket status: " + socket.status());
					
					// The only handler that clears the flag, so a successful open reverses an
					// earlier close or error.
					currConnection.setConnectionClosed(false);
				}
			} );

			System.out.println("About to call socket open");
		
			// Waits up to 180000 ms, which is three minutes, for the open.
			this.socket = socket.open(request.build(), 180000, TimeUnit.MILLISECONDS);
			
			// This is reached only if open returned without throwing.
			currConnection.setConnectionClosed(false);
		}
		catch (Exception e)
		{
		
			LOG.error(e.getMessage(), e);
			 // Failure path: the flag is set and the socket, if one was stored, is closed and
			 // cleared, as in the error handler.
			 setConnectionClosed(true);
			 System.out.println("Exception thrown, setting connection closed value to true");
			 if (this.socket != null)
				 this.socket.close();
			 setSocket(null);
		}
		

	}

	

}
