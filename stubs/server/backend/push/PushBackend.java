package backend.push;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static backend.Http.empty;
import static backend.Http.file;
import static backend.Http.form;
import static backend.Http.respond;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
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
        server.createContext("/images/", exchange -> file(exchange, DATA.resolve("images"), "image/png"));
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

    public static void main(String[] args) throws IOException {
        PushBackend backend = new PushBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Push backend replacement at " + backend.url());
    }
}
