/*
 * Runs a small HTTP server that takes pushed notifications and echoes each one to standard output
 * and the log. main builds the endpoint URI from the command-line host and optional port,
 * registers resources found by package scan, and starts Grizzly. This class is one of those
 * resources: GET returns fixed text, and POST dumps the headers and body.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.less;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Implementation of a sample RESTCONF Notification Client that 
* receives notifications from a Notification Server
*/
@Path("/")
public class ConnectionLessRestEndpoint {
	private static Logger logger = LoggerFactory.getLogger(ConnectionLessRestEndpoint.class);
	private static final String CONTEXT="notifications";
	
	public static void main(String[] args) {
		System.out.println();
		System.out.println("\t\t######################################");
		System.out.println("\t\t#                                    #");
		System.out.println("\t\t#    RESTCONF NOTIFICATIONS CLIENT   #");
		System.out.println("\t\t#                                    #");
		System.out.println("\t\t######################################");
		System.out.println();		
		String port = "7080";
		if (args.length==2) port = args[1];
		String endpointUri = "http://"+args[0]+":"+port+"/"+CONTEXT;
		ResourceConfig config = new ResourceConfig();
		// The recursive scan picks up this class, so its "/" path is served under the
		// /notifications base.
		config.packages(true, "com.cisco.nms.nbi.epnm.restconf.notifications");
		System.out.println("Starting EMS RESTCONF Notifications client...\n\n");
		try {
			GrizzlyHttpServerFactory.createHttpServer(new URI(endpointUri),config);
			System.out.println(String.format("\nRESTCONF Notifications Client started and the endpoint has been published"));
			System.out.println(String.format("Endpoint URL: %s",endpointUri));
			System.out.println("Notifications will also be logged in the log file");
		} catch (Exception e) {
			System.out.println("Error! See log file for details");
			logger.error(e.getMessage(),e);
		}
	}
	
	@GET @Produces(MediaType.TEXT_PLAIN)
	public String get(){
		logger.info("Received GET call to RESTCONF Notifications Client");
		return "RESTCONF Notifications Client";
	}
		
	/**
	 * Static so every resource instance shares it, keeping concurrent notifications from
	 * interleaving in the output.
	 */
	static Object lock = new Object();
	@POST @Consumes({MediaType.TEXT_PLAIN,MediaType.APPLICATION_JSON,MediaType.APPLICATION_XML}) @Produces(MediaType.TEXT_PLAIN)
	public Response post(@Context Request request){
		// Stays 200 OK unless reading the body fails, which switches it to 500.
		Response response = Response.ok().build();
		synchronized(lock) {
			// The cast depends on the injected Request being Jersey's ContainerRequest.
			InputStream entityInputStream = ((ContainerRequest)request).getEntityStream();
			String requestStr = "";
			try{
				// The line separator puts the body on its own line below the headers.
				requestStr = System.lineSeparator() + IOUtils.toString(entityInputStream);
			} catch (IOException e) {
				// On failure the error message is printed where the body would be.
				requestStr = e.getMessage();
				response = Response.serverError().build();
			}
			System.out.println("Request Headers:");
			logger.info("Request Headers:");
			MultivaluedMap<String,String> map = ((ContainerRequest)request).getRequestHeaders();
			for (String key : map.keySet()) {
				// map.get returns a list, so values print in brackets, such as [text/plain].
				System.out.println(key+" : "+map.get(key));
				logger.info(key+" : "+map.get(key));
			}
			System.out.println(requestStr);
			logger.info(requestStr);
		}
		return response;
	}
}
