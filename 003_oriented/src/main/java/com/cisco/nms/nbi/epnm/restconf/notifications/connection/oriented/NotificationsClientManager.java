/*
 * Command-line entry point that gathers subscription settings, from arguments or interactive
 * prompts, into one NotificationClientPojo, installs the server certificate, then starts one
 * ClientThread per requested client, 500 ms apart. Parsing fills the static numOfClientsToSpawn
 * and the pojo before the spawn loop reads them, so all threads share the same pojo, its
 * AtmosphereClient and its heartbeat total. With more than one client the main thread stays in a
 * loop printing per-thread and total heartbeat counts about once a minute; with one client main
 * returns and the started thread keeps running.
 */
package com.cisco.nms.nbi.epnm.restconf.notifications.connection.oriented;

import java.io.Console;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.atmosphere.wasync.RequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsClientManager{

	static final Logger LOG = LoggerFactory.getLogger(NotificationsClientManager.class);

	// Global variables
	static int numOfClientsToSpawn = 1;

	static final String NOTIFICATIONS_CONTEXT = "/restconf/streams/v1/";
	
	/**
	 * Shared by every prompt; promptUserForUrl closes it, and System.in with it, so no prompt may
	 * read from it after that method returns.
	 */
	static final Scanner reader = new Scanner(System.in);  // Reading from System.in

    /**
     * Set to the empty string that promptUserForUrl returns and otherwise only logged; the
     * subscription URI actually used is built in the pojo.
     */
    static String url = "https://";

    /**
     * Holds the query part, question mark included, cut off by parseSubscriptionUrl.
     */
    static String filters = "";

	public static void main(String[] args) throws Exception{	
		// Template header for the client
		System.out.println();
		System.out.println("\t\t######################################");
		System.out.println("\t\t#            CISCO EPN-M             #");
		System.out.println("\t\t#    RESTCONF NOTIFICATIONS CLIENT   #");
		System.out.println("\t\t######################################");
		System.out.println();

		NotificationClientPojo clientPojo = new NotificationClientPojo();

		try {
			LOG.info("Obtained {} arguments: ", args.length);

			System.out.println("Notifications client started with " + args.length + " arguments");

			// No arguments means fully interactive setup with one client.
			if (args.length == 0)
			{
				LOG.info("No arguments were passed to the application. Prompting user for information");

				System.out.println("No arguments were passed to the application. Prompting user for information");

				url = promptUserForUrl(clientPojo);
			}
			else
			{
				parseInputArguments(args, clientPojo);
			}
        } catch (Exception e) {

			// Reached by any exception from parsing or prompting, such as a malformed URL or a
			// host that cannot be resolved, so no certificate or thread work happens.
			System.out.println("Exception thrown: " + e.getMessage());

            printHelp();

			return;
		}

		// Install the server's certificate into the truststore
		clientPojo.installCertificate();

		// Keyed by client number so the stats loop can read each thread's heartbeat count; a
		// client whose setup threw has no entry.
		Map<Integer, ClientThread> clientHBMap = new HashMap<Integer, ClientThread>();
		
		// Each pass builds a new request from the same pojo, so all clients target the same URI
		// and carry the same tag.
		for(int i =0; i < numOfClientsToSpawn; i++){
			try{
				// Get the request that needs to be made
				RequestBuilder request = clientPojo.buildRequest();

				LOG.info("Built request for: {} for count: {}", clientPojo.getUrl(), i);
				
				System.out.println("Built request for: " + clientPojo.getUrl() + " for count: " + i);

				// Create the actual thread
				ClientThread clientThreadToSpawn = new ClientThread(clientPojo, request, i);

				Thread clientThread = new Thread(clientThreadToSpawn);
				
				// Set its name
				clientThread.setName("notification-client-thread-" + i);
				
				LOG.info("Created thread with name: " + clientThread.getName());

				// Start the thread
				clientThread.start();

				// Stored only after start returns, so only clients whose thread was started are
				// tracked.
				clientHBMap.put(i,clientThreadToSpawn);
				
				// Pause for 500 milli seconds in between client creations
				Thread.sleep(500);

			}catch(Exception e){				
				System.out.println("Exception thrown for thread: " + i);
			}
		}
		
		// Only multi-client runs stay here; with one client main ends while the started thread,
		// which is not a daemon, keeps the process alive.
		if (numOfClientsToSpawn > 1)
		{
			while (true)
			{
				// Print some useful stats once every minute
				try
				{
					for(Integer i: clientHBMap.keySet())
					{
						ClientThread clientThread = clientHBMap.get(i);
		
						System.out.print("Thread: " + i + " HeartbeatCount: " + clientThread.getHeartbeatCount() + "\t");
		
						// Breaks the printed line after keys divisible by 10, such as 0, 10 and
						// 20.
						if(i%10 == 0)
						{
							System.out.print("\n");
						}
					}
					// Comes from the shared pojo's counter rather than from the per-thread counts
					// printed above.
					System.out.println("Total heartbeats received: " + clientPojo.getHeartbeatCount());
					
					// A little over 60 seconds between reports.
					Thread.sleep(60050);
				}
				catch (Exception e)
				{
					LOG.error("Exception thrown while attempting to log heartbeats: {}", e.getMessage());
				}
			}
		}
	}

	/**
	 * With one argument, an integer is taken as the client count and everything else is prompted
	 * for; any other value is taken as the subscription URL. With two arguments, the URL comes
	 * first and the count second. With more than two, help is printed and the program exits.
	 */
	private static void parseInputArguments(String[] args, NotificationClientPojo clientPojo) throws Exception {
		String subscriptionUrl = "";
		if (args.length == 1)
		{
			try
			{
				// If this is a number, prompt user for everything for the server 
				// and use the specified number of clients
				// A count of zero or less makes the spawn loop start no threads.
				numOfClientsToSpawn = Integer.parseInt(args[0]);
				// Return value is ignored: the interactive prompts set host, topic, format and
				// filters on the pojo directly.
				promptUserForUrl(clientPojo);
				return;
			}
			catch (NumberFormatException e)
			{
				// If this is a string, then prompt user for credentials
				// and use it as the subscription URL
				subscriptionUrl = args[0];

				// Credentials are prompted before the URL is parsed, so a bad URL is only rejected
				// after the user has typed them.
				promptUserForCreds(clientPojo);

				parseSubscriptionUrl(subscriptionUrl, clientPojo);
				return;
			}
		}
		else if (args.length == 2)
		{
			// The first argument must always be the subscription URL
			subscriptionUrl = args[0];

			promptUserForCreds(clientPojo);

			parseSubscriptionUrl(subscriptionUrl, clientPojo);

			try
			{
				numOfClientsToSpawn = Integer.parseInt(args[1]);
				return;
			}
			catch (Exception e)
			{
				System.out.println("Second argument must be an integer representing number of clients to spawn.");

				printHelp();

				// A non-integer second argument ends the process with status 1 after printing
				// help.
				System.exit(1);
				return;
			}
		}
		else
		{
			LOG.error("Client supports at most 2 arguments.");

			printHelp();

			// Three or more arguments also end the process with status 1.
			System.exit(1);
		}
	}

	/**
	 * Extracts filters, format, host name and topic from the subscription URL.
	 */
	private static void parseSubscriptionUrl(String subscriptionUrl, NotificationClientPojo clientPojo) throws Exception {
		
		// Check if a filter is also provided
		if (subscriptionUrl.contains("?"))
		{
			// For a URL ending in alarm.json?x=1 the filters become ?x=1 and the rest continues
			// without them, so the suffix check below sees the real end of the path.
			int indexOfQuestion = subscriptionUrl.indexOf("?");

			filters = subscriptionUrl.substring(indexOfQuestion);
			
			clientPojo.setFilters(filters);
			
			subscriptionUrl = subscriptionUrl.substring(0, indexOfQuestion);
		}

        String acceptHeader = "json";
		
		// Check the accept header
        if (subscriptionUrl.endsWith(".xml"))
        {
            acceptHeader = "xml";
            // Removes the suffix plus its dot: 3 + 1 = 4 characters for .xml.
            subscriptionUrl = subscriptionUrl.substring(0, subscriptionUrl.length() - acceptHeader.length() - 1);
        }
        else if (subscriptionUrl.endsWith(".json"))
        {
            acceptHeader = "json";
            // Same cut for .json, 4 + 1 = 5 characters; a URL with neither suffix keeps the
            // default json.
            subscriptionUrl = subscriptionUrl.substring(0, subscriptionUrl.length() - acceptHeader.length() - 1);
        }

        clientPojo.setAcceptHeader(acceptHeader);

		// Resolves the host by DNS, accepting a name or an IP address; the host name stored below
		// is the canonical name from this lookup.
		InetAddress address = InetAddress.getByName(new URL(subscriptionUrl).getHost());
		
		System.out.println("Canonical hostname: " + address.getCanonicalHostName());
		
		String serverIP = address.getHostAddress();
		
		// Swapping an IP for the canonical name changes only this local string, which afterwards
		// is used just for topic matching.
		if (subscriptionUrl.contains(serverIP))
		{
			subscriptionUrl = subscriptionUrl.replace(serverIP, address.getCanonicalHostName());
		}
		
		String hostName = address.getCanonicalHostName();

		clientPojo.setHostname(hostName);
		
		// Now figure out the topic
		if (subscriptionUrl.contains("inventory"))
		{
			clientPojo.setTopic("inventory");
		}
		else if (subscriptionUrl.contains("alarm"))
		{
			clientPojo.setTopic("alarm");
		}
		else if (subscriptionUrl.toLowerCase().contains("service-"))
		{
			clientPojo.setTopic("service-activation");
		}
		else if (subscriptionUrl.contains("template-"))
		{
			clientPojo.setTopic("template-execution");
		}
		else if (subscriptionUrl.contains("all"))
		{
			clientPojo.setTopic("all");
		}

		LOG.debug("One argument was passed to the application. Expecting it to be the entire subscription url");
		// Logs the static url field, not the parsed subscription URL.
		LOG.debug("URL: {}", url);
	}

	/**
	 * User name comes from the shared Scanner and the password from the system console, which
	 * reads it without echo.
	 */
	private static void promptUserForCreds(NotificationClientPojo clientPojo) {
		// Prompt user for EPNM user name
		System.out.print("Enter EPNM user name: ");
		String userName = reader.nextLine();

		clientPojo.setUserName(userName);

		System.out.println();
		
		// Prompt user for EPNM password
		Console console = System.console();
		String password = new String(console.readPassword("Enter EPNM password: "));

		clientPojo.setPassword(password);

		System.out.println();
	}

	/**
	 * Fills host, credentials, topic, format and filters on the pojo, and its only return value is
	 * an empty string; a non-numeric or out-of-range choice, or a filter without an equals sign,
	 * ends the process with status -1.
	 */
	private static String promptUserForUrl(NotificationClientPojo clientPojo) {
		try
		{
			System.out.println("The client can be run either iteractively or supplying the subscription url as an argument");
			System.out.println("For ex.");
			System.out.println("1. java -jar epnm-restconf-nbi-notifications-client-*.jar https://<server_name>/restconf/streams/v1/inventory");
			System.out.println("2. java -jar epnm-restconf-nbi-notifications-client-*.jar https://<server_name>/restconf/streams/v1/service-activation");

			// Prompt user for server's fully qualified domain name
			System.out.print("\nEnter the EPNM Server's FQDN (IP address will not work): ");
			
			// Taken as typed with no check; it becomes the host part of the URI and the name used
			// for the certificate install.
			String hostname = reader.nextLine();

			clientPojo.setHostname(hostname);
			
			System.out.println();
	
			promptUserForCreds(clientPojo);
	
			// Determine the type of message that the user wants to see
			System.out.println("The following types of notifications are supported: ");
			System.out.println("\t1. INVENTORY");
			System.out.println("\t2. ALARM");
			System.out.println("\t3. SERVICE-ACTIVATION");
			System.out.println("\t4. TEMPLATE-EXECUTION");
			System.out.println("\t5. ALL");
			System.out.println("To select a type, type the corresponding number. (Ex. Type '1' for INVENTORY)\n");
	
			System.out.print("Choose the type of notifications to listen for: ");
			String types = reader.nextLine();
			
			int option = -1;
	
			try
			{
				option = Integer.parseInt(types);
			}
			catch (NumberFormatException e)
			{
				System.out.println("Provided invalid input: " + types + ". Please type a number between 1-5."); 
				System.exit(-1);
			}
	
			// Only 1 to 5 map to topics; any other integer, such as 0 or 6, exits.
			if (option == 1)
			{
				clientPojo.setTopic("inventory");
			}
			else if (option == 2)
			{
				clientPojo.setTopic("alarm");
			}
			else if (option == 3)
			{
				clientPojo.setTopic("service-activation");
			}
			else if (option == 4)
			{
				clientPojo.setTopic("template-execution");
			}
			else if (option == 5)
			{
				clientPojo.setTopic("all");
			}
			else
			{
				System.err.println("Invalid option. Please provide a number between 1-5");
				System.exit(-1);
			}
	
			System.out.println();
			
			System.out.println("The following types of formats are supported: ");
			System.out.println("\t1. xml");
			System.out.println("\t2. json");
			System.out.println("To select a format, type the corresponding number. (Ex. Type '2' for json)\n");
	
			System.out.print("Choose the type of format: ");
	
			types = reader.nextLine();
	
			option = -1;
	
			try
			{
				option = Integer.parseInt(types);
			}
			catch (NumberFormatException e)
			{
				System.out.println("Provided invalid input: " + types + ". Please type '1' or '2' based on desired format."); 
				System.exit(-1);
			}
	
			// The default is overwritten by every valid choice; an invalid one exits before
			// anything is stored.
			String acceptHeader = "json";
			
			if (option == 1)
			{
				acceptHeader = "xml";
			}
			else if (option == 2)
			{
				acceptHeader = "json";
			}
			else
			{
				System.err.println("Invalid option. Please provide '1' or '2' as a value.");
				System.exit(-1);
			}

			clientPojo.setAcceptHeader(acceptHeader);

			System.out.println();
			
			System.out.println("(Optional Filters, press enter to skip)");
			System.out.println("Enter filters by following the format:");
			System.out.println("\tFILTER_TYPE1=FILTER_VALUE1&FILTER_TYPE2=FILTER_VALUE2");
			System.out.println("\tExample: productType=Cisco ASR 4000&productFamily=Routers");
			System.out.println();
			
			String filters = "";
		
			String inputFilters = reader.nextLine();
			System.out.println("Received filters: ");
			System.out.println("\t" + inputFilters);
			// Empty input leaves filters empty, so the URI ends at the format suffix.
			if (!StringUtils.isEmpty(inputFilters))
			{
				// Only the presence of an equals sign is checked; spaces and further pairs pass
				// through unchanged.
				if (!(inputFilters.contains("=")))
				{
					System.err.println("Invalid filter.");
					System.err.println("Must be of format: FILTERKEY=FILTERVALUE");
					System.exit(-1);
				}
				else
				{
					System.out.println();
					System.out.println("Filters entered:");
					System.out.println(inputFilters);
					// Prefixed with a question mark because generateUri appends filters directly
					// after the format.
					filters = "?" + inputFilters;
				}
			}

            clientPojo.setFilters(filters);
						
			clientPojo.setEnableConsoleLog(false);
			
			return "";
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}
	}

	/**
	 * Lists the four accepted argument forms that main and parseInputArguments handle.
	 */
	private static void printHelp() {
		System.out.println("Notification client supported arguments:");
        System.out.println("1. "
        + " java -jar client.jar " 
        + " - To run the JAR and be prompted for server details");
        System.out.println("2. "
        + " java -jar client.jar <client_spawn_count> " 
        + " - To run the JAR and provide different number of clients to spawn (default is 1).");
        System.out.println("3. "
        + " java -jar client.jar <subscription_url> " 
        + " - To run the JAR and provide a subscription URL.");
        System.out.println("4. "
        + " java -jar client.jar <subscription_url> "
        + " <client_spawn_count> "
        + " - To run the jar with a subscription URL and a specified number of clients to spawn.");
	}
}
