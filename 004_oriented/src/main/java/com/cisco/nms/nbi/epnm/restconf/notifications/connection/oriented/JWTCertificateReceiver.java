/*
 * Gets and manages single sign-on tickets and JWTs over HTTPS. getJWT posts URL-encoded
 * credentials to get a ticket, then posts to that ticket's URL to exchange it for a JWT, and
 * returns both in a UserData. getToken repeats only the exchange step for a ticket already held.
 * checkTicketValid sorts a ticket into "Valid", "Expired" or "Server_Not_Reachable", and
 * deleteUser sends a DELETE for a ticket. callURL and postForm are the shared HTTP helpers; each
 * call opens its own connection, and the logger is the only shared state.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWTCertificateReceiver 
{ 
	static final Logger LOG = LoggerFactory.getLogger(JWTCertificateReceiver.class);

		
	public UserData getJWT(String hostName, String userName, String password, boolean isIntialRequest) {
		 
		try {
			 
				// encoded special characters
				password = URLEncoder.encode(password, StandardCharsets.UTF_8.name());
				String formBody = "username=" + URLEncoder.encode(userName, StandardCharsets.UTF_8.name()) + "&password=" + password;
				
				URL url = new URL("https://" + hostName + "/crosswork/sso/v1/tickets");
			 
				 // The whole response body is taken as the ticket id and used unchanged as the
				 // last path segment of the exchange URL.
				 String response  = postForm(url, formBody);
				 LOG.info("Ticket received");
				
				// If the ticket was issued but the exchange fails, the ticket is still returned
				// with a null JWT, so a caller can retry with getToken.
				try {
					url = new URL("https://" + hostName + "/crosswork/sso/v1/tickets/" +  response);
					String jwt = callURL(hostName, url, true) ;
					LOG.info("Response JWT received");
					
					return new UserData(response,jwt);
				}
				catch(Exception e)
				{
					LOG.info("Exception while creating JWT with Ticket {} ", e.getClass().getName());
					return new UserData(response,null);
				}
			
	    } 
		catch (Exception e) 
		{
			// the exception text may contain request details
			LOG.info("Exception in NetClientGet:- " + e.getClass().getName());
			LOG.info("Wrong credential or Server is not reachable");
			System.out.println("Wrong credential or Server is not reachable");
			// On the first request a failure ends the process; on later requests null is returned,
			// so callers must check for it.
			if(isIntialRequest)
				System.exit(0);
			
			return null;
		}
}
	   
	
	/**
	 * Never returns null: any failure gives the same token with a null JWT. When isJWTURL is
	 * false, the POST carries no body.
	 */
	public UserData getToken(String hostName, String token, boolean isJWTURL) {
		 
		try {
			 	
				
				URL url = new URL("https://" + hostName + "/crosswork/sso/v1/tickets/" +  token);
								
				String jwt = callURL(hostName, url, isJWTURL) ;
				LOG.info("Response JWT received");
				
				return new UserData(token,jwt);
				
			
	    }
		catch (Exception e) 
		{
			LOG.info("Exception while creating JWT with Ticket {} ", e.getClass().getName());
			return new UserData(token,null);
		}
	}
	
	/**
	 * Response lines are joined with no separator, so the lines "ab" and "cd" give "abcd". An
	 * error HTTP status makes getInputStream throw, and the exception reaches the caller.
	 */
	public static String callURL(String hostName, URL url, boolean isJWTURL) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		// Starting from an empty string means an empty body returns "" rather than null.
		String response = "";
		
		
		try
		{
			conn.setRequestMethod("POST");
		    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    conn.setDoOutput(true);
		    
		    StringBuffer queryParam = new StringBuffer();
			queryParam.append("service=");
			queryParam.append("https://").append(hostName).append("/app-dashboard");
			
			if(isJWTURL)
			{
				OutputStream os = conn.getOutputStream();
				os.write(queryParam.toString().getBytes());
				os.flush();
			}
			
			InputStreamReader   in = new InputStreamReader(conn.getInputStream());
            BufferedReader br = new BufferedReader(in);
            String output;
            while ((output = br.readLine()) != null) 
            {
            	response = response + output;
            }

		} finally {
			// The finally block disconnects even when reading throws; the exception still goes to
			// the caller.
			conn.disconnect();

		}
		
		return response;
	}	
	
	/**
	 * Same flow as callURL, except that the caller's body is always written, and it is written as
	 * UTF-8.
	 */
	private static String postForm(URL url, String formBody) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		String response = "";
		try
		{
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(formBody.getBytes(StandardCharsets.UTF_8));
			os.flush();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String output;
			while ((output = br.readLine()) != null)
			{
				response = response + output;
			}
		} finally {
			conn.disconnect();
		}
		return response;
	}
	
	public String checkTicketValid(String hostName, String ticket) {
		LOG.debug("checkTicketIsValid invoked");
		try {
			URL url = new URL("https://" + hostName + "/crosswork/sso/v1/tickets/" + ticket);
			
			String jwt = callURL(hostName, url, true);
			
			// A match is a plain substring test on the body; any other body, even an empty one,
			// counts as "Valid".
			if (jwt != null && (jwt.contains("could not be found")  || jwt.contains("invalid")))
			{
				System.out.println("Session Expired");
				return "Expired";
			}
			
			return "Valid";

		} catch (Exception e) {
			LOG.info("Server is not reachable or down = {}" + e.getClass().getName());
			// a missing ticket is reported as FileNotFoundException
			if(null!= e && e.toString().contains("FileNotFoundException"))
				return "Expired";
			return "Server_Not_Reachable";
		}
	}
	
	/**
	 * Errors are only logged, and nothing is returned, so the caller cannot tell whether the
	 * ticket was deleted.
	 */
	public void deleteUser(String hostName, String jwt, String ticket)
	{
		HttpURLConnection conn = null;

		try {
			LOG.info("Delete Old Ticket");
			URL url = new URL("https://" + hostName + "/crosswork/sso/v1/tickets/" + ticket);
			LOG.info("Delete User invoked {}", hostName);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("DELETE");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			// The JWT is sent as the raw header value, with no scheme prefix added.
			conn.setRequestProperty("Authorization", jwt);

			StringBuffer queryParam = new StringBuffer();
			queryParam.append("service=");
			queryParam.append("https://").append(hostName).append("/app-dashboard");

			OutputStream os = conn.getOutputStream();

			if(os != null)
			{
				os.write(queryParam.toString().getBytes());
				os.flush();
			}
			
			
			// getInputStream sends the request and waits for the reply; the body is read only to
			// finish the exchange and is then discarded.
			InputStreamReader   in = new InputStreamReader(conn.getInputStream());
            BufferedReader br = new BufferedReader(in);
            String output;

            String response = "";
            while ((output = br.readLine()) != null) 
            {
            	response = response + output;
            }
            LOG.info("Delete completed");

		} 
		catch (Exception e) 
		{
			LOG.error("Excption while delete session" + e.getClass().getName());
		} 
		finally 
		{
			// conn stays null when building the URL or opening the connection fails.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
}
