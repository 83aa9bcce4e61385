/*
 * Gathers connection settings for a notification stream client into one shared
 * NotificationClientPojo, either from command-line arguments or through interactive prompts. It
 * then installs a certificate on that pojo and starts ClientThread workers that all share it.
 * Arguments can be a spawn count, a subscription URL, or both. A URL is split into filters,
 * format, host and topic. The interactive path asks, in order, for host, credentials,
 * authentication type, retry count, topic, format and filters. Invalid prompted input ends the
 * process through System.exit, while exceptions from argument handling are caught in main, which
 * prints help and returns before any thread starts.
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

public class NotificationsClientManager {
    static final Logger LOG = LoggerFactory.getLogger(NotificationsClientManager.class);

    /**
     * Defaults to 1. Argument parsing can overwrite it with a number, and exits the process with
     * status 1 when that number is above one.
     */
    static int numOfClientsToSpawn = 1;

    static final String NOTIFICATIONS_CONTEXT = "/restconf/streams/v1/";

    /**
     * One Scanner on System.in is shared by every prompt method. promptUserForUrl closes it in its
     * finally block, so nothing may read from it after that method returns.
     */
    static final Scanner reader = new Scanner(System.in); // Reading from System.in

    static String url = "https://";

    /**
     * Holds the query part cut from a subscription URL, including its leading '?'. The same value
     * is also copied into clientPojo.
     */
    static String filters = "";

    public static void main(String[] args) throws Exception{
        System.out.println();
        System.out.println("\t\t######################################");
        System.out.println("\t\t#                                    #");
        System.out.println("\t\t#    WEBSOCKET NOTIFICATIONS CLIENT  #");
        System.out.println("\t\t#                                    #");
        System.out.println("\t\t######################################");
        System.out.println();
        NotificationClientPojo clientPojo = new NotificationClientPojo();
        try {
            LOG.info("Obtained {} arguments: ", args.length);
            System.out.println("Notifications client started with " + args.length + " arguments");
            // With no arguments, every setting comes from prompts, and the string promptUserForUrl
            // returns is stored in url.
            if (args.length == 0) {
                LOG.info("No arguments were passed to the application. Prompting user for information");
                System.out.println("No arguments were passed to the application. Prompting user for information");
                url = promptUserForUrl(clientPojo);
            } else {
                parseInputArguments(args, clientPojo);
            }
        }catch (Exception e) {
            // Covers exceptions thrown from argument parsing, including host resolution failures
            // in parseSubscriptionUrl; no client thread is started in that case.
            System.out.println("Exception thrown: " + e.getMessage());
            printHelp();
            return;
        }

        // Runs once on the shared pojo, before any client thread starts.
        clientPojo.installCertificate();

        //Map calculates client heartbeatcount
        Map<Integer, ClientThread> clientHBMap = new HashMap<Integer, ClientThread>();

        // Each iteration starts one ClientThread named by its index and records it in clientHBMap
        // under that index. A failure for one index is printed and the loop moves on to the next
        // index.
        for (int i = 0; i < numOfClientsToSpawn; i++) {
            try
            {
                // Passed as null, so no request builder is supplied to ClientThread from here.
                RequestBuilder request = null;
                LOG.info("Client count: {}",i);
                System.out.println("Client count: " + i);
                ClientThread clientThreadToSpawn = new ClientThread(clientPojo, request, i);
                Thread clientThread = new Thread(clientThreadToSpawn);
                clientThread.setName("notification-client-thread-" + i);
                LOG.info("Created thread with name: " + clientThread.getName());
                clientThread.start();
                clientHBMap.put(i, clientThreadToSpawn);
                // The half-second pause staggers start-up; for example, 4 clients begin over about
                // 1.5 seconds.
                Thread.sleep(500);
            }catch (Exception e) {
                    System.out.println("Exception thrown for thread: " + i);
            }
        }

        // With several clients, periodically prints the heartbeat count of each client
        // and the total heartbeats received so far.
        if (numOfClientsToSpawn > 1) {
            // The outer loop restarts reporting after any exception, so the main thread keeps
            // running while several clients run.
            while (true) {
                try {
                    while (true) {
                        for (Integer i: clientHBMap.keySet()) {
                            //Print name of the client and how many heartbeats it has received
                            ClientThread clientThread = clientHBMap.get(i);
                            System.out.print("Thread: " + i + " HeartbeatCount: " + clientThread.getHeartbeatCount() + "\t");
                            // Starts a new line after every key divisible by 10, for example after
                            // 0, 10 and 20.
                            if(i % 10 == 0) System.out.print("\n");
                        }
                        // The total comes from the shared pojo, which every client updates, rather
                        // than from summing the map.
                        System.out.println("Total heartbeats received: " + clientPojo.getHeartbeatCount());
                        // The report interval is 60050 ms, just over one minute.
                        Thread.sleep(60050);
                    }
                } catch (Exception e) {
                    LOG.error("Exception thrown while attempting to log heartbeats: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * Log the appropriate text depending on the number of arguments
     * received as part of command line.
     *
     * @param args - The passed in arguments
     * @param clientPojo - NotificationClientPojo
     * @throws Exception in case of error
     */
    private static void parseInputArguments(String[] args, NotificationClientPojo clientPojo) throws Exception{
        String subscriptionUrl = "";
        if(args.length == 1) {
            try {
                // This is when we have just 1 argument which is 'clientSpawnCount'
                numOfClientsToSpawn = Integer.parseInt(args[0]);
                // A count alone still needs all the server details, so the full interactive prompt
                // runs first. A count above one exits only after the prompts; for example, '2' is
                // rejected after the user has answered them.
                promptUserForUrl(clientPojo);
                if(numOfClientsToSpawn > 1){
                    System.out.println("The client spawn count should be one.");
                    System.exit(1);
                }
                return;
            }catch (NumberFormatException e) {
                // This is a subscriptionUrl
                subscriptionUrl = args[0];
                // Credentials are asked before the URL is parsed, so the user is prompted even if
                // the host later fails to resolve.
                promptUserForCreds(clientPojo);
                parseSubscriptionUrl(subscriptionUrl, clientPojo);
                return;
            }
        } else if (args.length == 2){
            // This is when we have subscriptionUrl in args[0] & numOfClientsToSpawn in args[1]
            subscriptionUrl = args[0];
            promptUserForCreds(clientPojo);
            parseSubscriptionUrl(subscriptionUrl, clientPojo);
            try {
                numOfClientsToSpawn = Integer.parseInt(args[1]);
                if(numOfClientsToSpawn > 1){
                    System.out.println("The Client spawn count should be one");
                    System.exit(1);
                }
                return;
            } catch (Exception e){
                System.out.println("Second argument must be an integer representing number of clients to spawn.");
                printHelp();
                System.exit(1);
            }
        } else {
            // More than 2 arguments
            LOG.error("Client supports at most 2 arguments.");
            // Three or more arguments are rejected and exit with status 1.
            printHelp();
            System.exit(1);
        }
    }

    private static void parseSubscriptionUrl(String subscriptionUrl, NotificationClientPojo clientPojo) throws Exception {
        if(subscriptionUrl.contains("?")) {
            int indexOfQuestion = subscriptionUrl.indexOf("?");
            filters = subscriptionUrl.substring(indexOfQuestion);
            clientPojo.setFilters(filters);
            subscriptionUrl = subscriptionUrl.substring(0, indexOfQuestion);
        }
        // The format defaults to json, and only a '.xml' suffix changes it, so a URL with neither
        // suffix gets json.
        String acceptHeader = "json";
        if(subscriptionUrl.endsWith(".xml")) {
            acceptHeader = "xml";
        }else if (subscriptionUrl.endsWith(".json")) {
            acceptHeader = "json";
        }
        clientPojo.setAcceptHeader(acceptHeader);
        // Throws for a malformed URL or an unresolvable host. The exception propagates to main,
        // which prints help and returns.
        InetAddress address = InetAddress.getByName(new URL(subscriptionUrl).getHost());
        String serverIP = address.getHostAddress();
        // The rewritten URL is only used by the topic checks below; the hostname stored in the
        // pojo comes from the resolved address either way.
        if(subscriptionUrl.contains(serverIP)) {
            // This means that URL was supplied with an IP address. Replace the IP address with the hostname.
            subscriptionUrl = subscriptionUrl.replace(serverIP, address.getCanonicalHostName());
        }
        String hostName = address.getCanonicalHostName();
        // Port 30603 is always appended, whatever port the URL itself gave.
        clientPojo.setHostname(hostName + ":30603");
        // 'inventory' is checked before 'alarm', so a URL containing both gets inventory. A URL
        // containing neither leaves the topic unset.
        if(subscriptionUrl.contains("inventory")) {
            clientPojo.setTopic("inventory");
        }else if(subscriptionUrl.contains("alarm")) {
            clientPojo.setTopic("alarm");
        }
    }

    /**
     * Prompts the user for userName & password
     * @param clientPojo
     */
    private static void promptUserForCreds(NotificationClientPojo clientPojo) {
        System.out.print("Enter user name: "); //Display the string.
        String userName = reader.nextLine();  //Read user input
        clientPojo.setUserName(userName);
        System.out.println();
        // readPassword reads the password without echoing it to the terminal.
        Console console = System.console();
        String password = new String(console.readPassword("Enter password: "));
        clientPojo.setPassword(password);
        System.out.println();

        // Because both argument paths and the interactive path call this method, they all collect
        // the authentication type and retry count right after the credentials.
        authType(clientPojo);
        noOfRetry(clientPojo);
    }

    /**
     * Prompts user for url and sets NotificationClientPojo
     * @param clientPojo NotificationClientPojo
     * @return String - url value
     */
    private static String promptUserForUrl(NotificationClientPojo clientPojo) {
        // The finally block closes the shared Scanner whether prompting completes or not.
        try {
            System.out.println("The client can be run either iteractively or supplying the subscription url as an argument");
            System.out.println("For ex.");
            System.out.println("1. java -jar nbi-notifications-connection-oriented-client-*.jar https://<server_name>/restconf/streams/v1/inventory");
            System.out.println("2. java -jar nbi-notifications-connection-oriented-client-*.jar https://<server_name>/restconf/streams/v1/alarm");
            System.out.print("\nEnter the Server's FQDN or IP Address with port (E.g. <FQDN/IP>:<port>): ");
            // The host is stored exactly as typed, port included. The URL path, by contrast,
            // appends a fixed port.
            String hostname = reader.nextLine();  //Read user input
            clientPojo.setHostname(hostname);
            System.out.println();
            promptUserForCreds(clientPojo);

            System.out.println("The following types of notifications are supported: ");
            System.out.println("\t1. INVENTORY");
            System.out.println("\t2. ALARM");
            System.out.println("To select a type, type the corresponding number. (Ex. Type '1' for INVENTORY)\n");
            System.out.print("Choose the type of notifications to listen for: "); //Display the string.
            String types = reader.nextLine();  //Read user input
            // -1 marks input that was not parsed. Any value other than 1 or 2 exits with status
            // -1.
            int option = -1;
            try{
                option = Integer.parseInt(types);
            }catch (NumberFormatException e) {
                System.out.println("Provided invalid input: " + types + ". Please type a number 1 or 2.");
                System.exit(-1);
            }
            if (option == 1) {
                clientPojo.setTopic("inventory");
            } else if (option == 2) {
                clientPojo.setTopic("alarm");
            } else {
                System.err.println("Invalid option. Please provide a number 1 or 2");
                System.exit(-1);
            }

            System.out.println();
            System.out.println("The following types of formats are supported: ");
            System.out.println("\t1. xml");
            System.out.println("\t2. json");
            System.out.println("To select a format, type the corresponding number. (Ex. Type '2' for json)\n");
            System.out.print("Choose the type of format: "); //Display the string.
            types = reader.nextLine();  //Read user input
            // Reset so that the format choice is validated on its own and not on the earlier topic
            // answer.
            option = -1;
            try{
                option = Integer.parseInt(types);
            }catch (NumberFormatException e) {
                System.out.println("Provided invalid input: " + types + ". Please type '1' or '2' based on desired format.");
                System.exit(-1);
            }
            String acceptHeader = "json";
            if (option == 1) {
                acceptHeader = "xml";
            } else if (option == 2) {
                acceptHeader = "json";
            } else {
                System.err.println("Invalid option. Please provide '1' or '2' as a value.");
                System.exit(-1);
            }
            clientPojo.setAcceptHeader(acceptHeader);
            System.out.println();
            System.out.println("(Optional Filters, press enter to skip)");
            System.out.println("Enter filters by following the format:");
            System.out.println("\tFILTER_TYPE1=FILTER_VALUE1&FILTER_TYPE2=FILTER_VALUE2");
            // The alarm example is shown only after alarm was chosen above, which is why the topic
            // is asked before the filters.
            if(clientPojo.getTopic() != null && clientPojo.getTopic().equals("alarm")) {
                System.out.println("\tExample: productType=Cisco ASR 4000&productFamily=Routers&severity=major&deviceUUId=");
            }else {
                System.out.println("\tExample: productType=Cisco ASR 4000&productFamily=Routers");
            }
            System.out.println();
            String inputFilters;
            // This local shadows the static filters field, so that field stays empty on the
            // interactive path.
            String filters = "";

            inputFilters = reader.nextLine();  //Read user input
            System.out.println("Received filters: ");
            System.out.println("\t" + inputFilters);
            // Empty input means no filters. Non-empty input must contain at least one '=' and is
            // stored with a leading '?'; for example, 'severity=major' becomes '?severity=major',
            // the same form parseSubscriptionUrl extracts.
            if(!StringUtils.isEmpty(inputFilters)) {
                if(!inputFilters.contains("=")) {
                    System.err.println("Invalid filter.");
                    System.err.println("Must be of format: FILTERKEY=FILTERVALUE");
                    System.exit(-1);
                }else{
                    System.out.println();
                    System.out.println("Filters entered:");
                    System.out.println(inputFilters);
                    filters = "?" + inputFilters;
                }
            }
            clientPojo.setFilters(filters);

            // Console logging of notifications is switched off for interactive runs.
            clientPojo.setEnableConsoleLog(false);
        }finally {
            if(reader != null) {
                reader.close();
            }
        }
        // Always returns an empty string; all the gathered settings live in clientPojo instead.
        return "";
    }

    private static void authType(NotificationClientPojo clientPojo) {
        System.out.println("The following types of authentication supported: ");
        System.out.println("\t1. Basic Auth");
        System.out.println("\t2. JWT");
        System.out.println("To select a authentication type, type the corresponding number (Ex. Type '1' for Basic Auth)\n");
        System.out.print("Choose the type of authentication: "); //Display the string.
        String types = reader.nextLine();  //Read user input
        // Choice 1 maps to BASIC_AUTH_TYPE and 2 to JWT_AUTH_TYPE. Anything else, including
        // non-numeric input, exits with status -1.
        int option = -1;
        try{
            option = Integer.parseInt(types);
        }catch (NumberFormatException e) {
            System.out.println("Provided invalid input: " + types + ". Please type a number 1 or 2.");
            System.exit(-1);
        }

        if (option == 1) {
            clientPojo.setAuthentication(NotificationClientPojo.BASIC_AUTH_TYPE);
        } else if (option == 2) {
            clientPojo.setAuthentication(NotificationClientPojo.JWT_AUTH_TYPE);
        } else {
            System.err.println("Invalid option. Please provide a number 1 or 2");
            System.exit(-1);
        }
        System.out.println();
    }


    private static void noOfRetry(NotificationClientPojo clientPojo) {
        System.out.println("(Number of retry is optional, press enter to skip)");
        System.out.print("Enter number of retry: "); //Display the string.
        String types = reader.nextLine();  //Read user input
        // Empty input keeps the default of 0. Negative or non-numeric input exits, so '0' is
        // accepted and '-1' is not.
        int option = 0;
        try{
            if(types != null && !types.isEmpty()) {
                option = Integer.parseInt(types);
                if(option < 0) {
                    System.out.println("The retry value should be greater than zero");
                    System.exit(-1);
                }
            }
        }catch (NumberFormatException e) {
            System.out.println("The retry value should be number.");
            System.exit(-1);
        }

        clientPojo.setRetryCount(option);
        System.out.println();
    }

    /**
     * Prints a simple help to guide the user with various commands.
     */
    private static void printHelp() {
        // Lists the four accepted argument forms that parseInputArguments handles.
        System.out.println("Notification client supported arguments:");
        System.out.println("1.  java -jar client.jar  - To run the JAR and be prompted for server details");
        System.out.println("2.  java -jar client.jar <client_spawn_count> - To run the JAR and provide different number of clients to spawn (default is 1).");
        System.out.println("3.  java -jar client.jar <subscription_url> - To run the JAR and provide a subscription URL.");
        System.out.println("4.  java -jar client.jar <subscription_url>  <client_spawn_count>  - To run the jar with a subscription URL and a specified number of clients to spawn.");
    }
}
