/*
 * Holds the settings for one notification subscription and turns them into a request for the
 * Atmosphere client. buildRequest first calls generateUri, which rebuilds url from host, topic,
 * format and filters. It then adds a Basic Authorization header and a client tag header whose id
 * comes from the file .notclient in the working directory. The single AtmosphereClient created
 * with the object backs every request it builds, and the heartbeat counter here is one running
 * total for whoever holds this object.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.atmosphere.wasync.ClientFactory;
import org.atmosphere.wasync.Request;
import org.atmosphere.wasync.RequestBuilder;
import org.atmosphere.wasync.impl.AtmosphereClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationClientPojo {
	
	static final Logger LOG = LoggerFactory.getLogger(NotificationClientPojo.class);

	/**
	 * Starts as just the scheme, so installCertificate, which checks only the prefix, already
	 * passes before generateUri has run.
	 */
	private String url = "https://";
	
	private String hostname = "";
	
	private String acceptHeader = "json";

	private String userName = "";

	private String password = "";

	private String filters = "";
	
	private String topic = "inventory";

	private boolean enableConsoleLog = false;

	static final String NOTIFICATIONS_CONTEXT = "/restconf/streams/v1/";
	
	final AtmosphereClient client = ClientFactory.getDefault().newClient(AtmosphereClient.class);
	
	/**
	 * Running total raised by receivedHeartBeat; nothing in this class resets it.
	 */
	int heartbeatCount = 0;

	public AtmosphereClient getClient()
	{
		return this.client;
	}
	
	public void receivedHeartBeat()
	{
		this.heartbeatCount++;
	}

	public int getHeartbeatCount()
	{
		return this.heartbeatCount;
	}

	/**
	 * Concatenates the parts with no separator before filters, so filters must already carry its
	 * leading question mark; for topic alarm, format xml and filters ?a=b the path ends in
	 * alarm.xml?a=b.
	 */
	public String generateUri() {

		this.url = "https://" +
			hostname + NOTIFICATIONS_CONTEXT + 
			topic + "." + acceptHeader + this.filters;

			LOG.info("Generated URI: {}", this.url);
			
        return this.url;
	}

	public void installCertificate() throws Exception
	{
		if (this.url.startsWith("https"))
		{
			// Setup the truststore
			SslCertificateInstaller certificateInstaller = new SslCertificateInstaller();
			System.out.println("Installing certificate for: " + this.hostname);
			certificateInstaller.installCertificate(this.hostname);
		}
	}

	/**
	 * Returns the first line of the file, or null if the file cannot be opened or read or is
	 * empty; a line that is not an int is replaced by rand_int.
	 */
	private String getClientId(int rand_int, String fileName, boolean exceptionthrown, String line) {
		try (BufferedReader bufferedReader = 
				new BufferedReader(new FileReader(fileName)))
		{
			line = bufferedReader.readLine();
		}
		catch(FileNotFoundException filenotfound)
		{
			exceptionthrown = true;
		}
		catch(IOException ioexception)
		{
			exceptionthrown=true;
		}
		if(!exceptionthrown && line != null)
		{
			// Fall back to the random id if the stored id is not a number
			try
			{
				// Parsing only validates: the text itself is returned, so a stored 0042 stays
				// 0042.
				Integer.parseInt(line);
			}
			catch(Exception e)
			{
				line=""+rand_int;
			}
		}
		return line;
	}

	private void checkClientFileExistOrCreate(int rand_int, String fileName) {
		File file = new File(fileName);
		// Writing only when the file is absent keeps the id the same across runs once the file
		// exists.
		if(!file.exists())
		{
			try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName)))
			{
				bufferedWriter.write(""+rand_int);
			} catch (IOException e) {
					System.out.println("Error in writting to the file.");
			}
		}
	}

	private String storeClientIdOrFetch(Random rand) {
		// Drawn on every call, in the range 0 to 9999, but used only when the file is missing,
		// unreadable, empty or not numeric.
		int rand_int = rand.nextInt(10000);
		String fileName = ".notclient";
		checkClientFileExistOrCreate(rand_int, fileName);
		boolean exceptionthrown = false;
		String line = null;
		
		line = getClientId(rand_int, fileName, exceptionthrown, line);
		
		if(line == null)
		{
			System.out.println("set default value");
			//default client 
			line=""+rand_int;
		}
		return line;
	}

	/**
	 * Calls generateUri, so the url field changes as a side effect; the tag id is fetched again on
	 * each call, so requests built while the file holds a valid id share one tag.
	 */
	public RequestBuilder buildRequest() 
			throws Exception
	{
		String uri = this.generateUri();

        // Random client Id
        Random rand = new Random();
		
        String line = storeClientIdOrFetch(rand);
 
        // Build the actual request to subscribe
        RequestBuilder request = client.newRequestBuilder()
                .method(Request.METHOD.GET)
                .uri(uri)
				.header("Authorization", this.getBasicAuth())
				// Tag the request with the client id
				.header("restconf-websocket-client-tag", "restconf-websocket-client"+line)				
                .enableProtocol(false)
                .trackMessageLength(true)
                .transport(Request.TRANSPORT.WEBSOCKET)
				.transport(Request.TRANSPORT.SSE)
				.transport(Request.TRANSPORT.LONG_POLLING)
                ;
		
		if (request == null)
		{
			throw new Exception("Atmosphere client could not be initialized");
		}
		
		return request;
	}
	
	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHostname() {
		return this.hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	// Compute basic auth based on the user name and password
	public String getBasicAuth() {
		Base64 enc = new Base64();
		// For user a and password b the text a:b encodes to YTpi, giving Basic YTpi; getBytes uses
		// the platform default charset.
		String userpassword = this.userName + ":" + this.password;
		byte[] encodedAuthorization = enc.encode(userpassword.getBytes());
		return "Basic " + new String(encodedAuthorization).trim();
	}

	public String getFilters() {
		return this.filters;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}

	public String getAcceptHeader() {
		return this.acceptHeader;
	}

	public void setAcceptHeader(String acceptHeader) {
		this.acceptHeader = acceptHeader;
	}

	public String getTopic() {
		return this.topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}
	
	public boolean getEnableConsoleLog() {
		return this.enableConsoleLog;
	}
	public void setEnableConsoleLog(boolean enableConsoleLog) {
		this.enableConsoleLog = enableConsoleLog;
	}
}
