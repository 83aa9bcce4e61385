/*
 * STAND-IN, not the real product: it plays the notification server and its SSO ticket service for
 * 003_oriented and 004_oriented, on this machine's loopback only, as far as those two clients use
 * them. HTTPS and secure websockets share one port, with a self-signed certificate.
 */
package stubs;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.Method;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.glassfish.grizzly.websockets.WebSocketListener;

public class NotificationServerStandIn {

    static final String TICKETS = "/crosswork/sso/v1/tickets";
    static final String PUBLISH = "/stub/notifications/";
    /** 003's streams. */
    static final Pattern STREAMS_003 =
            Pattern.compile("/restconf/streams/v1/(inventory|alarm|service-activation|template-execution|all)\\.(?:json|xml)");
    /** 004's streams: v1 carries inventory, v2 alarm. */
    static final Pattern STREAMS_004 =
            Pattern.compile("/crosswork/notification/restconf/streams/(?:v1/(inventory)|v2/(alarm))\\.(?:json|xml)");
    static final String KEYSTORE = "stub-keystore.p12";
    static final String STORE_PASSWORD = "changeit";

    final Map<String, String> users;
    final long heartbeatMillis;
    final long ticketLifetimeMillis;
    final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    final Set<Stream> subscriptions = ConcurrentHashMap.newKeySet();
    final AtomicInteger counter = new AtomicInteger();
    final byte[] signingKey = new byte[32];
    final Streams streams = new Streams();
    final ScheduledExecutorService heartbeats = Executors.newSingleThreadScheduledExecutor();
    HttpServer server;
    int port;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: java -jar stubs-1.0.jar <port> <user:password>[,<user:password>...]"
                    + " [heartbeat seconds, 30] [ticket lifetime seconds, 3600]");
            return;
        }
        Map<String, String> users = new LinkedHashMap<>();
        for (String user : args[1].split(",")) {
            users.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
        }
        NotificationServerStandIn standIn = start(Integer.parseInt(args[0]), users,
                args.length > 2 ? Integer.parseInt(args[2]) : 30, args.length > 3 ? Integer.parseInt(args[3]) : 3600);
        System.out.println("Stand-in notification server on https://localhost:" + standIn.port + " for users " + users.keySet());
        System.out.println("Publish: curl -k -X POST --data-binary @notification.json 'https://localhost:" + standIn.port
                + PUBLISH + "<topic>?<key>=<value>'");
        Thread.currentThread().join();
    }

    /** Only one stand-in at a time per JVM: websocket applications are registered JVM-wide. */
    public static NotificationServerStandIn start(int port, Map<String, String> users, int heartbeatSeconds,
            int ticketLifetimeSeconds) throws Exception {
        NotificationServerStandIn standIn = new NotificationServerStandIn(users, heartbeatSeconds, ticketLifetimeSeconds);
        standIn.listen(port);
        return standIn;
    }

    NotificationServerStandIn(Map<String, String> users, int heartbeatSeconds, int ticketLifetimeSeconds) {
        this.users = users;
        this.heartbeatMillis = heartbeatSeconds * 1000L;
        this.ticketLifetimeMillis = ticketLifetimeSeconds * 1000L;
        new SecureRandom().nextBytes(signingKey);
    }

    void listen(int port) throws Exception {
        NetworkListener listener = new NetworkListener("stand-in", "127.0.0.1", port);
        listener.setSecure(true);
        listener.setSSLEngineConfig(new SSLEngineConfigurator(sslContext(), false, false, false));
        listener.registerAddOn(new WebSocketAddOn());
        server = new HttpServer();
        server.addListener(listener);
        server.getServerConfiguration().addHttpHandler(new Requests(), "/");
        // the clients' ticket DELETE carries a form body
        server.getServerConfiguration().setAllowPayloadForUndefinedHttpMethods(true);
        WebSocketEngine.getEngine().register(streams);
        server.start();
        this.port = listener.getPort();
        heartbeats.scheduleAtFixedRate(() -> subscriptions.forEach(stream -> send(stream, "x")),
                heartbeatMillis, heartbeatMillis, TimeUnit.MILLISECONDS);
    }

    public int getPort() {
        return port;
    }

    /** Drops every stream and ticket, as a stopped server does. */
    public void stop() {
        heartbeats.shutdownNow();
        WebSocketEngine.getEngine().unregister(streams);
        // the port closes first: a dropped client's close request is then refused, not left unanswered
        server.getListener("stand-in").getTransport().unbindAll();
        subscriptions.forEach(WebSocket::close);
        server.shutdownNow();
    }

    /**
     * The certificate is made with the JDK's keytool on the first start and kept in the working
     * directory, so that clients that trusted it go on trusting a restarted stand-in.
     */
    static SSLContext sslContext() throws Exception {
        File file = new File(KEYSTORE);
        if (!file.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool could not make " + file.getAbsolutePath());
            }
        }
        KeyStore keyStore = KeyStore.getInstance(file, STORE_PASSWORD.toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Sends the body to every open subscription of the topic, or of topic all, whose filters each
     * match a parameter; answers how many it reached.
     */
    public int publish(String topic, Map<String, String> parameters, String body) {
        int reached = 0;
        for (Stream stream : subscriptions) {
            if ((stream.topic.equals(topic) || stream.topic.equals("all"))
                    && parameters.entrySet().containsAll(stream.filters.entrySet())) {
                send(stream, body);
                reached++;
            }
        }
        System.out.println("Published to " + reached + " subscription(s) of " + topic + " " + parameters);
        return reached;
    }

    /** Frames a message as the clients' trackMessageLength(true) expects: length|message. */
    static void send(WebSocket socket, String message) {
        socket.send(message.length() + "|" + message);
    }

    static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                String key = URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8);
                // wasync adds parameters of its own, which are not filters
                if (!key.isEmpty() && !key.startsWith("X-Atmosphere")) {
                    parameters.put(key, keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return parameters;
    }

    boolean authorized(String authorization, String ticketId) {
        if (authorization == null) {
            return false;
        }
        if (authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            return credentials.length == 2 && credentials[1].equals(users.get(credentials[0]));
        }
        // a JWT this server issued for the ticket in TGT-ID, while that ticket lives
        Ticket ticket = ticketId == null ? null : tickets.get(ticketId);
        int signature = authorization.lastIndexOf('.');
        if (ticket == null || !ticket.lives() || signature < 0
                || !sign(authorization.substring(0, signature)).equals(authorization.substring(signature + 1))) {
            return false;
        }
        String payload = authorization.substring(authorization.indexOf('.') + 1, signature);
        return new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)
                .contains("\"tgt\":\"" + ticketId + "\"");
    }

    String jwt(String ticketId, Ticket ticket) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(("{\"sub\":\"" + ticket.user + "\",\"tgt\":\"" + ticketId + "\",\"iat\":"
                        + System.currentTimeMillis() + ",\"exp\":" + ticket.expires / 1000 + "}").getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + sign(unsigned);
    }

    String sign(String unsigned) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    class Ticket {
        final String user;
        final long expires = System.currentTimeMillis() + ticketLifetimeMillis;

        Ticket(String user) {
            this.user = user;
        }

        boolean lives() {
            return System.currentTimeMillis() < expires;
        }
    }

    /** One subscription's socket, with what its upgrade request asked for. */
    static class Stream extends SimpleWebSocket {
        final String path;
        final String topic;
        final Map<String, String> filters;
        final String tag;
        final String authorization;
        final String ticketId;

        Stream(ProtocolHandler handler, HttpRequestPacket request, String topic, WebSocketListener... listeners) {
            super(handler, listeners);
            this.path = request.getRequestURI();
            this.topic = topic;
            this.filters = parameters(request.getQueryString());
            this.tag = request.getHeader("restconf-websocket-client-tag");
            this.authorization = request.getHeader("Authorization");
            this.ticketId = request.getHeader("TGT-ID");
        }
    }

    class Streams extends WebSocketApplication {
        String topic(String path) {
            for (Pattern streams : new Pattern[] {STREAMS_003, STREAMS_004}) {
                Matcher matcher = streams.matcher(path);
                if (matcher.matches()) {
                    return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                }
            }
            return null;
        }

        @Override
        public boolean isApplicationRequest(HttpRequestPacket request) {
            return topic(request.getRequestURI()) != null;
        }

        @Override
        public WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket request, WebSocketListener... listeners) {
            return new Stream(handler, request, topic(request.getRequestURI()), listeners);
        }

        @Override
        public void onConnect(WebSocket socket) {
            Stream stream = (Stream) socket;
            if (!authorized(stream.authorization, stream.ticketId)) {
                refuse(stream, "401 Unauthorized");
                return;
            }
            // 003 runs several clients under one tag, so only 004's streams are kept unique
            if (STREAMS_004.matcher(stream.path).matches() && subscriptions.stream()
                    .anyMatch(open -> open.path.equals(stream.path) && String.valueOf(open.tag).equals(stream.tag))) {
                refuse(stream, "Similar subscription is already exist for " + stream.tag);
                return;
            }
            subscriptions.add(stream);
            send(stream, "subscription-id:" + counter.incrementAndGet());
            System.out.println("Subscribed " + stream.tag + " to " + stream.topic + " " + stream.filters);
        }

        void refuse(Stream stream, String message) {
            System.out.println("Refused " + stream.tag + " on " + stream.path + ": " + message);
            send(stream, message);
            stream.close();
        }

        @Override
        public void onClose(WebSocket socket, DataFrame frame) {
            subscriptions.remove(socket);
        }
    }

    /** The SSO ticket service and the publish path. */
    class Requests extends HttpHandler {
        @Override
        public void service(Request request, Response response) throws Exception {
            String path = request.getRequestURI();
            Method method = request.getMethod();
            String answer;
            if (path.startsWith(PUBLISH) && method == Method.POST) {
                String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                answer = String.valueOf(publish(path.substring(PUBLISH.length()), parameters(request.getQueryString()), body));
            } else if (path.equals(TICKETS) && method == Method.POST) {
                String user = request.getParameter("username");
                if (user == null || !users.containsKey(user) || !users.get(user).equals(request.getParameter("password"))) {
                    response.setStatus(401);
                    answer = "Unauthorized";
                } else {
                    answer = "TGT-" + counter.incrementAndGet() + "-" + Long.toHexString(new SecureRandom().nextLong());
                    tickets.put(answer, new Ticket(user));
                    response.setStatus(201);
                }
            } else if (path.startsWith(TICKETS + "/") && (method == Method.POST || method == Method.DELETE)) {
                String ticketId = path.substring(TICKETS.length() + 1);
                Ticket ticket = method == Method.DELETE ? tickets.remove(ticketId) : tickets.get(ticketId);
                if (ticket == null || (method == Method.POST && !ticket.lives())) {
                    response.setStatus(404);
                    answer = "Ticket " + ticketId + " could not be found";
                } else {
                    answer = method == Method.DELETE ? "Deleted " + ticketId : jwt(ticketId, ticket);
                }
            } else {
                response.setStatus(404);
                answer = "Not found";
            }
            response.setContentType("text/plain");
            response.getWriter().write(answer);
        }
    }
}
