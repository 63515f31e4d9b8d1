/*
 * Stand-in for the messaging server the app talks to, which can't be had here. On this machine's
 * loopback it answers the register request with a session whose messaging_url points at itself
 * and whose token_expires is the token's expiry in seconds since the epoch, an hour ahead,
 * serves GET /api/applications/:application_slug/:target_type/proximity/messages as a JSON:API
 * "data" array built from the messages file it is given, and records
 * POST .../proximity/messages/:message_uuid/views. Requests need the session's bearer token.
 *
 * Start: new MessagingServer(messagesFile).start() returns its base URL; failWith(status) makes it
 * answer the messages request with that status. The app finds it through the "serverUrl" setting
 * of its "app_config" preferences.
 *
 * The messages file is a JSON array; each message has "id", "attributes" (as the server sends
 * them) and its places: "beacons" (id, uuid, major_identifier, minor_identifier, latitude,
 * longitude) and "geofences" (id, latitude, longitude, radius).
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessagingServer {
    /** A view the app logged. */
    public record View(String messageId, String deviceId, String viewedAt) {}

    private static final String APPLICATION_SLUG = "example-app";
    private static final String TARGET_TYPE = "mobile";
    private static final long TOKEN_EXPIRES_SECONDS = 3600;
    private static final Pattern MESSAGES =
            Pattern.compile("/api/applications/([^/]+)/([^/]+)/proximity/messages");
    private static final Pattern VIEWS =
            Pattern.compile("/api/applications/([^/]+)/([^/]+)/proximity/messages/([^/]+)/views");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Path messagesFile;
    /** Device id of each token handed out. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final List<View> views = new ArrayList<>();
    private volatile int failStatus = 0;
    private HttpServer server;
    private String baseUrl;

    public MessagingServer(Path messagesFile) {
        this.messagesFile = messagesFile;
    }

    /** Listens on a free loopback port and returns the base URL, such as http://127.0.0.1:40123. */
    public String start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on the messages request is answered with [status]; 0 serves the messages again. */
    public void failWith(int status) {
        failStatus = status;
    }

    /** The views recorded so far, in order. */
    public synchronized List<View> views() {
        return new ArrayList<>(views);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher messages = MESSAGES.matcher(path);
        Matcher views = VIEWS.matcher(path);
        int status;
        String body = "";
        if (method.equals("POST") && path.equals("/register")) {
            String token = UUID.randomUUID().toString();
            String deviceId = UUID.randomUUID().toString();
            devices.put(token, deviceId);
            ObjectNode session = mapper.createObjectNode()
                    .put("app_id", APPLICATION_SLUG)
                    .put("target_type", TARGET_TYPE)
                    .put("messaging_url", baseUrl)
                    .put("device_id", deviceId)
                    .put("token", token)
                    .put("token_expires", System.currentTimeMillis() / 1000 + TOKEN_EXPIRES_SECONDS);
            status = 200;
            body = session.toString();
        } else if (!method.equals("GET") && !method.equals("POST")
                || !messages.matches() && !views.matches()) {
            status = 404;
        } else if (!isAuthorized(exchange)) {
            status = 401;
        } else if (messages.matches() ? !isOurs(messages) : !isOurs(views)) {
            status = 404;
        } else if (method.equals("GET") && messages.matches()) {
            status = failStatus != 0 ? failStatus : 200;
            body = failStatus != 0
                    ? "{\"errors\":[{\"status\":\"" + failStatus + "\"}]}"
                    : mapper.createObjectNode().set("data", buildMessages()).toString();
        } else if (method.equals("POST") && views.matches()) {
            status = recordView(views.group(3), exchange.getRequestURI().getRawQuery());
        } else {
            status = 405;
        }
        System.out.println("stand-in server: " + method + " " + path + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                && devices.containsKey(authorization.substring("Bearer ".length()));
    }

    private boolean isOurs(Matcher path) {
        return path.group(1).equals(APPLICATION_SLUG) && path.group(2).equals(TARGET_TYPE);
    }

    /** Records a view of a message of the file; an unknown message answers 404. */
    private int recordView(String messageId, String rawQuery) throws IOException {
        boolean known = false;
        for (JsonNode message : mapper.readTree(messagesFile.toFile())) {
            known |= message.get("id").asText().equals(messageId);
        }
        if (!known) {
            return 404;
        }
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        View view = new View(messageId, query.get("device_id"), query.get("viewed_at"));
        synchronized (this) {
            views.add(view);
        }
        System.out.println("stand-in server: recorded " + view);
        return 204;
    }

    /**
     * Reads the messages file anew and builds one JSON:API item per message: its attributes, its
     * places' ids and types as relationships, and the places themselves in meta with GeoJSON
     * geometry, a Point for a beacon and a Circle (with radius) for a geofence.
     */
    private ArrayNode buildMessages() throws IOException {
        ArrayNode data = mapper.createArrayNode();
        for (JsonNode message : mapper.readTree(messagesFile.toFile())) {
            ObjectNode item = data.addObject()
                    .put("id", message.get("id").asText())
                    .put("type", "proximity_message");
            item.set("attributes", message.get("attributes"));
            ObjectNode relationships = item.putObject("relationships");
            ObjectNode meta = item.putObject("meta");
            for (String kind : new String[] {"beacon", "geofence"}) {
                ArrayNode related = relationships.putObject(kind + "s").putArray("data");
                ArrayNode places = meta.putObject(kind + "s").putArray("data");
                for (JsonNode place : message.path(kind + "s")) {
                    String id = place.get("id").asText();
                    related.addObject().put("id", id).put("type", kind);
                    ObjectNode attributes = places.addObject()
                            .put("id", id)
                            .put("type", kind)
                            .putObject("attributes");
                    ObjectNode geometry = attributes.putObject("geometry");
                    geometry.putArray("coordinates")
                            .add(place.get("longitude").asDouble())
                            .add(place.get("latitude").asDouble());
                    if (kind.equals("beacon")) {
                        geometry.put("type", "Point");
                        attributes.put("uuid", place.get("uuid").asText())
                                .put("major_identifier", place.get("major_identifier").asInt())
                                .put("minor_identifier", place.get("minor_identifier").asInt());
                    } else {
                        geometry.put("type", "Circle");
                        geometry.put("radius", place.get("radius").asDouble());
                    }
                }
            }
        }
        return data;
    }
}
