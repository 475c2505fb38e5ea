package backend.push;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the push notifications backend, which can't be had here: plain JDK HTTP on this
 * machine. A device registers with register_push_notification_user.php and gets the messages of
 * stubs/server/push/messages.json queued; get_message_for_push_notification_user.php hands out its
 * next message (404 when it has none or is not registered), with image urls made absolute against
 * this server, which serves the images under images/. queue_message.php (or {@link #queue}) queues
 * one more message for a device.
 */
public class PushBackend {
    private static final Path DATA = Paths.get("stubs/server/push");

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, Deque<JsonObject>> queues = new ConcurrentHashMap<>();
    private final Map<String, String> packages = new ConcurrentHashMap<>();

    public PushBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/register_push_notification_user.php", this::register);
        server.createContext("/get_message_for_push_notification_user.php", this::message);
        server.createContext("/queue_message.php", this::queueMessage);
        server.createContext("/images/", this::image);
        server.start();
    }

    /** The base url the app's push.backend.url setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public boolean isRegistered(String userDeviceId) {
        return queues.containsKey(userDeviceId);
    }

    public String appPackage(String userDeviceId) {
        return packages.get(userDeviceId);
    }

    /** Queues a message (fields as in messages.json) for a registered device. */
    public void queue(String userDeviceId, JsonObject message) {
        Deque<JsonObject> queue = queues.get(userDeviceId);
        if (queue == null) throw new IllegalStateException("Device not registered: " + userDeviceId);
        queue.addLast(message);
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String device = form.get("userDeviceId");
        String appPackage = form.get("appPackage");
        if (!"POST".equals(exchange.getRequestMethod()) || empty(device) || empty(appPackage)) {
            respond(exchange, 400, "{\"error\":\"userDeviceId and appPackage are required\"}");
            return;
        }
        if (queues.putIfAbsent(device, new ArrayDeque<>()) == null) {
            try (InputStreamReader reader = new InputStreamReader(
                    Files.newInputStream(DATA.resolve("messages.json")), StandardCharsets.UTF_8)) {
                for (JsonObject message : gson.fromJson(reader, JsonObject[].class)) queue(device, message);
            }
        }
        packages.put(device, appPackage);
        respond(exchange, 200, "{\"registered\":true}");
    }

    private void message(HttpExchange exchange) throws IOException {
        Deque<JsonObject> queue = queues.get(form(exchange).get("userDeviceId"));
        JsonObject message = queue == null ? null : queue.pollFirst();
        if (message == null) {
            respond(exchange, 404, "{\"error\":\"no message\"}");
            return;
        }
        message = message.deepCopy();
        if (message.has("imageUrl") && !message.get("imageUrl").getAsString().contains("://")) {
            message.addProperty("imageUrl", url() + message.get("imageUrl").getAsString());
        }
        respond(exchange, 200, gson.toJson(message));
    }

    private void queueMessage(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String device = form.remove("userDeviceId");
        if (!isRegistered(device)) {
            respond(exchange, 404, "{\"error\":\"device not registered\"}");
            return;
        }
        queue(device, gson.toJsonTree(form).getAsJsonObject());
        respond(exchange, 200, "{\"queued\":true}");
    }

    private void image(HttpExchange exchange) throws IOException {
        Path file = DATA.resolve("images").resolve(
                Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            respond(exchange, 404, "");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query string's and, for a POST, the url-encoded body's fields. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        PushBackend backend = new PushBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Push backend replacement at " + backend.url());
    }
}
