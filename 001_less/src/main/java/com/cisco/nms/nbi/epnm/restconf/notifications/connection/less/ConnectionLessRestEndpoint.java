/*
 * Runs a standalone Grizzly HTTP server hosting Jersey resources, then answers GET with a fixed
 * label and prints and logs the body of each POST. main builds the endpoint URI from a host
 * argument and an optional port, starts the container, and then runs the selector thread on the
 * calling thread. Requests are handled on container threads, and the static lock is the only state
 * they share.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.less;

import com.sun.grizzly.http.SelectorThread;
import com.sun.jersey.api.container.grizzly.GrizzlyWebContainerFactory;
import com.sun.jersey.spi.container.ContainerRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Simple example demonstrating an RESTCONF clients configured to send notifications in a connectionless mode.
 * </p>
 */
@Path("/")
public class ConnectionLessRestEndpoint {
    private static Logger logger = LoggerFactory.getLogger(ConnectionLessRestEndpoint.class);

    private static final String CONTEXT = "notifications";

    public static void main(String[] args) {

        System.out.println();
        System.out.println("\t\t######################################");
        System.out.println("\t\t#            CISCO EPN-M             #");
        System.out.println("\t\t#    RESTCONF NOTIFICATIONS CLIENT   #");
        System.out.println("\t\t######################################");
        System.out.println();

        String port = "7080";

        // Only exactly two arguments override the port; one, three or more keep 7080.
        if (args.length == 2) {
            port = args[1];
        }

        String endpointUri = "http://" + args[0] + ":" + port + "/" + CONTEXT;

        Map<String, String> initParams =
                new HashMap<String, String>();
        // Jersey scans this package for resource classes. The package is a parent of this class's
        // package, so this @Path("/") resource is served at the context path.
        initParams.put("com.sun.jersey.config.property.packages",
                "com.cisco.nms.nbi.epnm.restconf.notifications");

        System.out.println("Starting EPN-M RESTCONF Notifications client...\n\n");

        try {
            SelectorThread threadSelector =
                    GrizzlyWebContainerFactory.create(endpointUri, initParams);
            System.out.println(String.format(
                    "\nRESTCONF Notifications Client started and the endpoint has been published"));
            System.out.println(String.format("Endpoint URL: %s", endpointUri));
            System.out.println("Notifications will also be logged in the log file");
            threadSelector.run();
        } catch (Exception e) {
            System.out.println("Error! See log file for details");
            // Startup failures get a short console message, while the full stack trace goes to the
            // log.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Presents Endpoint info
     * 
     * @return endpoint info
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String get() {
        logger.info("Received GET call to RESTCONF Notifications Client");
        return "RESTCONF Notifications Client";
    }

    /**
     * Static, so one monitor serializes output across every resource instance Jersey creates.
     */
    static Object lock = new Object();

    @POST
    @Consumes({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces(MediaType.TEXT_PLAIN)
    public Response post(@Context Request request) {
        Response response;
        // Starts as 200 OK and is replaced with a 500 only if reading the body fails.
        response = Response.ok().build();

        // Notifications can come in on concurrent threads; the lock keeps
        // their output from getting intermixed with each other.

        synchronized (lock) {

            // The cast relies on Jersey's own Request implementation. The raw body is read
            // whatever media type was declared.
            InputStream entityInputStream =
                    ((ContainerRequest)request).getEntityInputStream();

            String requestStr = "";

            try {
                // The leading separator puts the payload on its own line. With no charset given,
                // IOUtils decodes with the platform default.
                requestStr =
                        System.lineSeparator() + IOUtils.toString(entityInputStream);
            } catch (IOException e) {
                // On a read failure the exception message is printed and logged in place of the
                // body.
                requestStr = e.getMessage();
                response = Response.serverError().build();
            }

            System.out.println(requestStr);

            logger.info(requestStr);
        }

        return response;
    }

}
