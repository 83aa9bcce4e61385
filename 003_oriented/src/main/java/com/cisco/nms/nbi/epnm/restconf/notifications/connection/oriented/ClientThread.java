package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import org.atmosphere.wasync.RequestBuilder;
import org.atmosphere.wasync.Socket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class implements Runnable and also contains the logic to 
 * continuously monitor the status of the client's websocket connection
 */
public class ClientThread implements Runnable {

	static final Logger LOG = LoggerFactory.getLogger(ClientThread.class);

	private String name;

    private RequestBuilder request;
    
    private SocketConnection connection;
    
    private NotificationClientPojo clientPojo;

    int clientNumber;

    Integer heartbeatCount = 0;
    
    public ClientThread(NotificationClientPojo clientPojo, RequestBuilder request, int clientNumber)
    {
        this.clientPojo = clientPojo;
        // this.name is used only in log and console messages. The Thread object is named
        // separately by the manager.
        this.name = "notification-client-thread" + clientNumber;
        this.request = request;
        // The connection starts out marked closed, so the first pass of run() connects at once
        // instead of waiting for a CLOSE or ERROR status.
        SocketConnection connection = new SocketConnection(clientPojo, clientNumber, this);
        connection.setConnectionClosed(true);
        this.connection = connection;
        this.clientNumber = clientNumber;
    }

    public Integer getHeartbeatCount()
    {
        return heartbeatCount;
    }

    /**
     * This is a per-thread count, printed by the manager's stats loop. The manager prints the
     * shared NotificationClientPojo count as the total.
     */
    public void receivedHeartbeatCount()
    {
        this.heartbeatCount++;
    }
    
    @Override
	public void run() {
		try {
            // -1 means no connect has happened since the socket was last seen open, so the
            // backoff factor is left alone on the first connect after that.
            long timeStampOflastCloseEvent = -1;
            long currentTimeOfCloseEvent = -1;
            long factor = 1;

            while (true) 
			{
                try
                {
                    // Monitor if the socket is in closed or error state
                    // and react by attempting to seeing if the connection can be established again
                    if (connection.getSocket() != null)
                    {
                        LOG.info("Socket status: {}", connection.getSocket().status());
    
                        // A CLOSE or ERROR status is turned into the closed flag. The 60 second
                        // wait means a reconnect never starts sooner than a minute after the bad
                        // status is seen.
                        if (connection.getSocket().status().equals(Socket.STATUS.CLOSE) ||
                        connection.getSocket().status().equals(Socket.STATUS.ERROR))
                        {
                            LOG.info("Client: " + clientNumber + " socket status is in CLOSED or ERROR state. Will attempt to reconnect");
                            
                            LOG.info("Client " + clientNumber + " socket status is in CLOSED or ERROR state. Will attempt to reconnect");
                            
                            connection.setConnectionClosed(true);
                            
                            // Sleep for 60 seconds before we attempt to see if the socket can be established
                            Thread.sleep(60 * 1000);
                        }
                        else if (connection.getSocket().status().equals(Socket.STATUS.OPEN))
                        {
                            // The connection held, so the next drop starts over from a one minute wait
                            timeStampOflastCloseEvent = -1;
                            factor = 1;
                        }
                    }
    
                    if (connection.getConnectionClosed()) 
                    {
                        currentTimeOfCloseEvent = new java.util.Date().getTime();

                        if (timeStampOflastCloseEvent != -1)
                        {
                            LOG.info("currentTimeOfCloseEvent " + currentTimeOfCloseEvent + " " + new java.util.Date());
                            LOG.info("timeStampOflastCloseEvent " + timeStampOflastCloseEvent);
                            
                            // This is the time since the last successful connect. Example: with
                            // factor 2 and the last connect 5 minutes ago, 300000 > 120000, so
                            // factor becomes 4. At 90 seconds, factor resets to 1.
                            long durationOflastClose = currentTimeOfCloseEvent - timeStampOflastCloseEvent;
                            
                            LOG.info("durationOflastClose " + durationOflastClose);
        
                            // Exponential backoff, but cap it to 16 minutes
                            if (durationOflastClose > 60 * 1000 * factor) 
                            {
                                // Factor doubles from 1, so it takes the values 1, 2, 4, 8 or 16
                                // and stops at 16.
                                if (factor != 16)
                                    factor *= 2;
                            } 
                            else 
                            {
                                factor = 1;
                            }
                        }
                        LOG.info("currentTimeOfCloseEvent {}", currentTimeOfCloseEvent);
                        LOG.info("timeStampOflastCloseEvent {}", timeStampOflastCloseEvent);

                        System.out.println("\nClient " + clientNumber + " going to start connection\n");
                        LOG.info("\nClient {} going to start connection.", clientNumber);
                        
                        connection.connect(clientPojo.getClient(), request);
                        
                        System.out.println("\nConnection success for client " + clientNumber + ". Listening for notifications.\n");
                        LOG.info("Connection success for client: {}. Listening for notifications.", clientNumber);
                        
                        // This is taken after connect returns, so it records the last successful
                        // connect, not the moment of the close.
                        timeStampOflastCloseEvent = new java.util.Date().getTime();
                        LOG.info("timeStampOflastCloseEvent " + timeStampOflastCloseEvent + " " + new java.util.Date());
                    }
                    LOG.info("factor " + factor);
                    LOG.info("factor {}", factor);
                    
                    // Sleep for 'factor' minutes before checking the connection again
                    Thread.sleep(factor * 60 * 1000);
                }
                catch (Exception e)
                {
                    LOG.error("Exception {} thrown for this thread: {}", e.getMessage(), this.name);
                    
                    System.out.println("Exception thrown for thread: " + this.name);
    
                    // Any failure in a pass, including a failed connect, marks the connection
                    // closed. The loop then retries at once, without the factor sleep.
                    connection.connectionClosed = true;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception " + e.getMessage() + " thrown for this thread: " + this.name);
            LOG.error("Exception {} thrown for this thread: {}", e.getMessage(), this.name);
        }
	}

}
