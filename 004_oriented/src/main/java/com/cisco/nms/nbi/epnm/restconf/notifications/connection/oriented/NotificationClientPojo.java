/*
 * Builds an Atmosphere wasync GET request for a streaming notification endpoint, using either
 * Basic or JWT credentials. buildRequest is the entry point: for JWT it checks, refreshes or
 * fetches session data; it then builds the URI with generateUri and reads or creates a persisted
 * client id, and getRequestBuilder adds the headers and transports. For Basic auth it first finds
 * the local source address by opening a TCP socket to the host, retrying with sleeps and ending
 * the process once a set retry limit is passed. Setters must configure the fields before
 * buildRequest, which rewrites url, userData and sourceIP as it runs.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.atmosphere.wasync.ClientFactory;
import org.atmosphere.wasync.Request;
import org.atmosphere.wasync.RequestBuilder;
import org.atmosphere.wasync.impl.AtmosphereClient;
import org.atmosphere.wasync.impl.AtmosphereRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationClientPojo
{
	static final Logger LOG = LoggerFactory.getLogger(NotificationClientPojo.class);
    /**
     * Starts as the bare scheme so that installCertificate takes its https branch even before
     * generateUri has run; generateUri overwrites it.
     */
    private String url = "https://";
    private String   hostname = "";
    private String acceptHeader="json";
    private String userName = "";
    private String password = "";
    /**
     * Appended verbatim after the topic and extension, so any query separator must be part of the
     * value.
     */
    private String filters ="";
    private String topic ="inventory";
    private boolean enableConsoleLog = false;
    /**
     * Holds the session ticket and JWT for the JWT path; buildRequest may replace it several times
     * in one call.
     */
    UserData userData = null;
    private String authentication = BASIC_AUTH_TYPE;
    /**
     * Filled by findSourceIP on the Basic path and sent as the client-ip header.
     */
    private String sourceIP = null;
    /**
     * Zero means findSourceIP retries with no limit; a positive value is the number of connection
     * attempts allowed before the process exits.
     */
    private int retryCount = 0;
    
    public static final String BASIC_AUTH_TYPE = "Basic Auth";
    public static final String JWT_AUTH_TYPE = "JWT";
    static final String NOTIFICATIONS_CONTEXT_ALARM = "/crosswork/notification/restconf/streams/v2/";
    static final String NOTIFICATIONS_CONTEXT_INVENTORY = "/crosswork/notification/restconf/streams/v1/";
    /**
     * One shared client; every request builder in this class is made from it.
     */
    final AtmosphereClient client =   ClientFactory.getDefault().newClient(AtmosphereClient.class); 
      
   	int heartbeatCount = 0;
   	
   	public AtmosphereClient getClient() 
    {
		return client;
	}

	public void receivedHeartBeat()
	{
			// Counts heartbeats reported by the caller; nothing here resets it.
			heartbeatCount = heartbeatCount + 1;
	}
	public int getHeartbeatCount()
	{
		return heartbeatCount;
	}

	public String generateUri()
    {
        if ("alarm".equalsIgnoreCase(topic)) {
            url = "https://" + hostname + NOTIFICATIONS_CONTEXT_ALARM + topic + "." + acceptHeader + filters;
        } else {
            url = "https://" + hostname + NOTIFICATIONS_CONTEXT_INVENTORY + topic + "." + acceptHeader + filters;
        }
        LOG.info("Generated URI: {}", url);
        return url;
    }

    public void installCertificate() throws Exception
    {
        // Hands only the hostname, port included if given, to the installer.
        if (url.startsWith("https")) {
            SslCertificateInstaller  certificateInstaller = new SslCertificateInstaller();
            System.out.println("Installing certificate for: " + hostname);
            certificateInstaller.installCertificate(hostname);
        }
    }
  
    /**
     * Returns the first line of the file if it parses as an int, a fresh random id if it does not,
     * and the passed-in line (null from the caller) if the file could not be read or is empty.
     */
    private String getClientId(int rand_int, String fileName, boolean exceptionthrown, String line) {
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName))) {
            line = bufferedReader.readLine();
        } catch (FileNotFoundException e) {
            exceptionthrown = true;

        } catch (IOException e) {
            exceptionthrown = true;
        }
        if(!exceptionthrown && line != null)
        {
            try
            {
                Integer.parseInt(line);
            }
            catch(Exception e)
            {
                // The bad value stays in the file, because checkClientFileExistOrCreate writes
                // only when the file is missing.
                line = ""+rand_int;
            }
        }
        return line;
    }

    private void checkClientFileExistOrCreate(int rand_int,String fileName) {
        File file = new File(fileName);
        // An existing file is never overwritten, so the id survives across runs in the working
        // directory.
        if (!file.exists()) {
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName))) {
                bufferedWriter.write("" + rand_int);
            } catch (IOException e) {
                System.out.println("Error in writting to the file.");
            }
        }
    }

    private String storeClientIdOrFetch(Random rand) {
        // Gives an id in 0 to 9999, used both as the seed written to a new file and as the
        // fallback.
        int rand_int = rand.nextInt(10000);
        String fileName = ".notclient";
        checkClientFileExistOrCreate(rand_int,fileName);
        boolean exceptionthrown = false;
        String line = null;
        line = getClientId(rand_int,fileName,exceptionthrown,line);
        if (line == null) {
            System.out.println("set default value");
            line = "" + rand_int;
        }
        return line;
    }

    public RequestBuilder buildRequest( RequestBuilder r  ) throws Exception
    {  
    	RequestBuilder request = null;
    	// Any authentication value other than the two constants leaves request null and ends in
    	// the exception below.
    	if (authentication.equals(JWT_AUTH_TYPE)) {
    		String sessionStatus = null;
    		// With no stored ticket the validity check is skipped; the r == null branch below is
    		// then what fetches credentials.
    		if( userData == null || userData.getTicket() == null )
        	{
            }
            else
            {
                String oldTicket = null;
                JWTCertificateReceiver certificateReceiver = new JWTCertificateReceiver();
                sessionStatus = certificateReceiver.checkTicketValid(hostname,userData.getTicket());
                System.out.println("Session Status = "+sessionStatus);
               	// On expiry it waits, logs in again with the stored user name and password, and
               	// once both a new ticket and JWT arrive, waits again and deletes the old session
               	// using the new JWT.
               	if (sessionStatus != null && sessionStatus.equals("Expired"))
                {
                    oldTicket = new String(userData.getTicket());

                    Thread.sleep(10000);
                    UserData newUserData =certificateReceiver.getJWT(hostname, userName, password, false);
                    if (newUserData != null && newUserData.getJwt() != null && newUserData.getTicket() != null)
                    {
                        userData = new UserData(newUserData.getTicket(), newUserData.getJwt());
                        
	                System.out.println( "Creating new session");
                        Thread.sleep(10000);
                        certificateReceiver.deleteUser(hostname,newUserData.getJwt(),oldTicket);
                    }
                    else if(newUserData != null && newUserData.getJwt() == null)
                    {
                     	userData = new UserData(newUserData.getTicket(),null);
                     	LOG.info("1- JWT set as null");
                    }
	            }
               	else if (userData.getJwt() == null && (sessionStatus != null &&  sessionStatus.equals("Valid"))) 
                {
                	System.out.println("Session Valid and generate JWT");
                	UserData newUserData = certificateReceiver.getToken(hostname,userData.getTicket(),true);
                	if (newUserData != null && newUserData.getJwt() != null && newUserData.getTicket() != null)
                	{
                		userData = new UserData(newUserData.getTicket(), newUserData.getJwt());
                		System.out.println("New Session Created for valid token");
                	}
                    else if(newUserData != null && newUserData.getJwt() == null)
                  	{
                  		userData = new UserData(newUserData.getTicket(),null);
                  		LOG.info("2- JWT set as null");
                  	}
                }

	            }

            // A null builder argument forces a fresh login that replaces whatever userData the
            // steps above produced.
            if (r == null) 
            {
                JWTCertificateReceiver certificateReceiver = new JWTCertificateReceiver();
                UserData certificate = certificateReceiver.getJWT(hostname, userName, password, true);
                userData = new UserData(certificate.getTicket(), certificate.getJwt());
            }
            String uri = generateUri();
            Random rand = new Random();
            String line = storeClientIdOrFetch(rand);
            // The JWT goes in the Authorization header and the ticket in TGT-ID.
            request = getRequestBuilder(uri, line,userData.getJwt(),userData.getTicket());

        }
        else if (authentication.equals(BASIC_AUTH_TYPE))
        {
            String uri = generateUri();
            Random rand = new Random();
            String line = storeClientIdOrFetch(rand);
            // No ticket is passed; the Basic branch of getRequestBuilder does not send one.
            request = getRequestBuilder(uri,line,getBasicAuth(), null);
            LOG.info("Source IP = {}",sourceIP);
            System.out.println("Source IP ="+sourceIP);
        }

        if (request == null){
        	throw new Exception ("Atmosphere client could not be initialized");
        }  
        return request; 
    }

	private RequestBuilder getRequestBuilder(String uri, String line,String credential,String ticket) throws Exception {
		RequestBuilder request;
		if (authentication.equals(BASIC_AUTH_TYPE)) {
		    // Must run before the builder is made, since it sets the sourceIP field read by the
		    // client-ip header.
		    findSourceIP(uri, 0, 1);
		    // The three transports are registered in order, websocket first, then SSE and
		    // long-polling as fallbacks.
		    request =
		            client
		            .newRequestBuilder()
		              .method(Request.METHOD.GET)
		              .uri(uri)
		              .header("Authorization",credential)
		              .header("restconf-websocket-client-tag", "restconf-websocket-client" + line)
		              .header("client-ip", sourceIP)
		              .enableProtocol(false)
		              .trackMessageLength(true)
		              .transport(Request.TRANSPORT.WEBSOCKET)
		              .transport(Request.TRANSPORT.SSE)
		              .transport(Request.TRANSPORT.LONG_POLLING);
		}
		else
		{
		    request =
		            client
		            .newRequestBuilder()
		              .method(Request.METHOD.GET)
		              .uri(uri)
		              .header("Authorization",credential)
		              .header("restconf-websocket-client-tag", "restconf-websocket-client" + line)
		              .header("TGT-ID", ticket)
		              .enableProtocol(false)
		              .trackMessageLength(true)
		              .transport(Request.TRANSPORT.WEBSOCKET)
		              .transport(Request.TRANSPORT.SSE)
		              .transport(Request.TRANSPORT.LONG_POLLING);
		}
		return request;
	}

	/**
	 * Connects a TCP socket to the host and reads the local address the OS chose for it, which is
	 * the interface used to reach that host. On failure it calls retryToFindSourceIP, which sleeps
	 * and calls back here, so retries nest as recursion.
	 */
	private void findSourceIP(String url, int waitFactor,int noOfRetryAttempted) {
		Socket socket = null;
        String sourceIp = null;
    	// Example with retryCount 3: attempts 1, 2 and 3 connect; the third failure passes 4,
    	// which is over 3, so the process exits with status 0.
    	if (retryCount > 0 && noOfRetryAttempted > retryCount)
        {
        	LOG.info("Tried to reconnect "+retryCount+" number of times. Closing the client now");
        	System.out.println("Tried to reconnect "+retryCount+" number of times. Closing the client now");
        	System.exit(0);
        }
        // Keeps the wait counter from growing without bound; a value of 6 comes back as 1 and,
        // after a failure, becomes 2.
        if (waitFactor >= 6)
        {
        		waitFactor = 1;
        }
            
        try
        {
        	LOG.info("Get source IP Started");
            socket = new Socket();
            String host = null;
            // Used when hostname has no colon.
            int port = 30603;
            if (hostname != null)
            {
            	// The last colon splits "host:port"; the text after it must parse as an int, or
            	// the exception below starts a retry.
            	int index = hostname.lastIndexOf(":"); 
            	if (index < 0)
            	{
            		// no port given, keep the default one
            		host = hostname;
            	}
            	else
            	{
            	host = hostname.substring(0, index);
            	String portStr = hostname.substring((index+1), hostname.length()); 
            	if (portStr != null)
            	{
            		port = Integer.parseInt(portStr);
            	}
            	}
            	
            }
            LOG.info("Get source IP- open connection");
            socket.connect(new  InetSocketAddress(host, port));
            LOG.info("Get source IP - open connection ended");
            if (socket.getLocalAddress() != null)
            {
            	LOG.info("Get source IP - socket.getLocalAddress() = {}",socket.getLocalAddress());

            	// InetAddress.toString gives "hostname/address" or "/address" when no name is
            	// known; only the leading slash is stripped.
            	if (socket.getLocalAddress().toString().startsWith("/"))
            		sourceIp = socket.getLocalAddress().toString().substring(1).trim();
            	else
            		sourceIp = socket.getLocalAddress().toString().trim();
           }
            if (sourceIp != null && sourceIp.length() > 0)
            {
                sourceIP = sourceIp;
            	LOG.info("Source IP found");
            }
            else
            {
            	System.out.println("Going to re-connect");
            	LOG.info("Going to re-connect");
            	waitFactor = waitFactor + 1;
        		noOfRetryAttempted = noOfRetryAttempted + 1;
            	retryToFindSourceIP(waitFactor,noOfRetryAttempted);
            }
        }
        catch (Exception  e)
        {
        	LOG.info("Socket Started - Exception={}",e.getMessage());
           	System.out.println("Going to re-connect");
        	LOG.info("Going to re-connect");
        	waitFactor = waitFactor + 1;
    		noOfRetryAttempted = noOfRetryAttempted + 1;

        	retryToFindSourceIP(waitFactor, noOfRetryAttempted);
        }
        finally
        {
        	if (socket != null)
        		try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
        }
	}

	private void retryToFindSourceIP(int waitFactor,int noOfRetryies) {
		try {
		    int sleepTime = 0;
		    // Only the first retry, where waitFactor went from 0 to 1, waits 5 seconds; every
		    // later retry waits one minute.
		    if (waitFactor == 1)
		       sleepTime = 5000; // initial 5 seconds
		    else
		       sleepTime = 60000;  // 1 minute
		        Thread.sleep(sleepTime);
		    } catch (InterruptedException e1) {
		        e1.printStackTrace();
		    }
            // An interrupted sleep is logged and the retry still goes ahead.
            findSourceIP(url,waitFactor,noOfRetryies);
	}
    
    
    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getHostname()
    {
        return hostname;
    }

    public void setHostname(String hostname) 
    {
        this.hostname = hostname;
    }

 

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
   
    public String getBasicAuth() {
  
		    // Example: user "a", password "b" encodes "a:b" to "YTpi" and gives "Basic YTpi". The
		    // bytes come from the platform default charset.
		    Base64 enc = new Base64(); 
	        String userpassword = userName+":"+password;
	        byte[] encodedAuthorization = enc.encode( userpassword.getBytes() );
	        return "Basic "+ new String( encodedAuthorization ).trim();
	}

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }



	public String getAcceptHeader() {
		return acceptHeader;
	}



	public void setAcceptHeader(String acceptHeader) {
		this.acceptHeader = acceptHeader;
	}



	public String getTopic() {
		return topic;
	}



	public void setTopic(String topic) {
		this.topic = topic;
	}



	public boolean getEnableConsoleLog() {
		return enableConsoleLog;
	}



	public void setEnableConsoleLog(boolean enableConsoleLog) {
		this.enableConsoleLog = enableConsoleLog;
	}



	public UserData getUserData() {
		return userData;
	}



	public void setUserData(UserData userData) {
		this.userData = userData;
	}



	public String getAuthentication() {
		return authentication;
	}



	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	enum Authernication {
		BASIC_AUTH, JWT;
	}

	public String getSourceIP()
	{
		return sourceIP;
	}

	public void setSourceIP(String sourceIP)
	{
		this.sourceIP = sourceIP;
	}


	public int getRetryCount() {
		return retryCount;
	}


	/**
	 * Read by findSourceIP on each attempt; see the retryCount field for what zero means.
	 */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
}
