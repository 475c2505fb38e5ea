package backend.theme;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Replacement for the theme store backend, which can't be had here: plain JDK HTTP on this
 * machine. It answers the app's POST endpoints (get-partners, get-store-items-paged,
 * get-theme-details, give-rating, report-purchase, ...) from stubs/server/theme/catalogue.json,
 * keeping purchases, ratings and Samsung theme store redirects in memory. Lists are paged by item
 * id (lastItemId, count), "purchased" reflects the asking userDeviceId, and relative image urls
 * are made absolute against this server, which serves the images under images/ and each theme's
 * zip under themes/&lt;id&gt;.zip. {@link #purchase} records a purchase without going through the
 * app.
 */
public class ThemeBackend {
    private static final Path DATA = Paths.get("stubs/server/theme");
    private static final String[] STORE_ITEM = {"id", "name", "type", "partnerId", "homeScreenImageUrl",
            "bannerImageUrl", "rating", "purchased", "currency", "price"};
    private static final String[] THEME_DETAILS = {"id", "name", "description", "copyright",
            "homeScreenWallpaperImageUrl", "lockScreenImageUrl", "homeScreenImageUrl", "iconPackImageUrl",
            "logoImageUrl", "currency", "googleIabSku", "samsungThemePackage", "samsungContentId", "partnerId",
            "numberOfDownloads", "numberOfRatings", "userRating", "averageRating", "price", "purchased",
            "useSamsungThemeStore", "type"};

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final JsonObject catalogue;
    private final TreeMap<Long, JsonObject> items = new TreeMap<>();
    private final Map<String, Set<Long>> purchases = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, Integer>> ratings = new ConcurrentHashMap<>();
    private final List<Long> redirects = new CopyOnWriteArrayList<>();

    public ThemeBackend(int port) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(
                Files.newInputStream(DATA.resolve("catalogue.json")), StandardCharsets.UTF_8)) {
            catalogue = gson.fromJson(reader, JsonObject.class);
        }
        for (JsonElement element : catalogue.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            long id = item.get("id").getAsLong();
            items.put(id, item);
            Map<String, Integer> seed = new ConcurrentHashMap<>();
            if (item.has("ratings")) {
                item.getAsJsonObject("ratings").entrySet().forEach(e -> seed.put(e.getKey(), e.getValue().getAsInt()));
            }
            ratings.put(id, seed);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        post("get-partners", form -> absolute(catalogue.getAsJsonArray("partners").deepCopy()));
        post("get-purchased-store-items", this::purchased);
        post("get-download-url", this::downloadUrl);
        post("get-store-items-from-partner", form -> {
            long partnerId = number(form, "partnerId");
            return page(form, item -> item.get("partnerId").getAsLong() == partnerId);
        });
        post("get-store-items-paged", form -> {
            long categoryId = number(form, "categoryId");
            return page(form, item -> item.get("categoryId").getAsLong() == categoryId);
        });
        post("get-theme-details", this::details);
        post("get-store-items-featured-and-categories", this::featuredAndCategories);
        post("give-rating", this::giveRating);
        post("report-purchase", form -> {
            purchase(required(form, "userDeviceId"), number(form, "storeItemId"));
            return new JsonObject();
        });
        post("report-samsung-theme-store-redirect", form -> {
            redirects.add(number(form, "storeItemId"));
            return new JsonObject();
        });
        server.createContext("/themes/", exchange -> file(exchange, DATA.resolve("themes"), "application/zip"));
        server.createContext("/images/", exchange -> file(exchange, DATA.resolve("images"), "image/png"));
        server.start();
    }

    /** The base url the app's theme store backend url setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Records that the user purchased the store item, as report-purchase does. */
    public void purchase(String userDeviceId, long storeItemId) {
        purchases.computeIfAbsent(userDeviceId, user -> ConcurrentHashMap.newKeySet()).add(storeItemId);
    }

    public boolean hasPurchased(String userDeviceId, long storeItemId) {
        return userDeviceId != null && purchases.getOrDefault(userDeviceId, Set.of()).contains(storeItemId);
    }

    /** The storeItemIds reported with report-samsung-theme-store-redirect, oldest first. */
    public List<Long> redirects() {
        return new ArrayList<>(redirects);
    }

    private JsonElement purchased(Map<String, String> form) {
        String user = required(form, "userDeviceId");
        return page(form, item -> hasPurchased(user, item.get("id").getAsLong()));
    }

    private JsonElement downloadUrl(Map<String, String> form) {
        JsonObject item = item(form);
        long id = item.get("id").getAsLong();
        if (!hasPurchased(form.get("userDeviceId"), id) && item.get("price").getAsInt() != 0) {
            throw new Failure(403, "store item " + id + " not purchased");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("downloadUrl", url() + "themes/" + id + ".zip");
        return answer;
    }

    private JsonElement details(Map<String, String> form) {
        JsonObject item = item(form);
        long id = item.get("id").getAsLong();
        String user = form.get("userDeviceId");
        JsonObject details = pick(item, THEME_DETAILS);
        Map<String, Integer> given = ratings.get(id);
        details.addProperty("numberOfRatings", given.size());
        details.addProperty("userRating", user == null ? 0 : given.getOrDefault(user, 0));
        details.addProperty("averageRating", average(id));
        details.addProperty("purchased", hasPurchased(user, id) || item.get("price").getAsInt() == 0);
        return absolute(details);
    }

    private JsonElement featuredAndCategories(Map<String, String> form) {
        String user = form.get("userDeviceId");
        JsonObject answer = new JsonObject();
        answer.add("firstBanner", absolute(catalogue.getAsJsonObject("firstBanner").deepCopy()));
        JsonObject banner = catalogue.getAsJsonObject("secondBanner");
        JsonObject secondBanner = new JsonObject();
        secondBanner.add("id", banner.get("id"));
        secondBanner.add("storeItem", storeItem(items.get(banner.get("storeItemId").getAsLong()), user));
        answer.add("secondBanner", secondBanner);
        JsonArray categories = new JsonArray();
        for (JsonElement element : catalogue.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject().deepCopy();
            long id = category.get("id").getAsLong();
            category.add("items", page(items.values(), item -> item.get("categoryId").getAsLong() == id, 15, user));
            categories.add(category);
        }
        answer.add("categories", categories);
        JsonArray featured = new JsonArray();
        for (JsonElement id : catalogue.getAsJsonArray("featured")) featured.add(storeItem(items.get(id.getAsLong()), user));
        answer.add("featured", featured);
        return answer;
    }

    private JsonElement giveRating(Map<String, String> form) {
        String user = required(form, "userDeviceId");
        long id = item(form).get("id").getAsLong();
        long rating = number(form, "rating");
        if (rating < 1 || rating > 5) throw new Failure(400, "rating must be 1 to 5");
        ratings.get(id).put(user, (int) rating);
        JsonObject answer = new JsonObject();
        answer.addProperty("ratingCount", ratings.get(id).size());
        answer.addProperty("averageRating", average(id));
        return answer;
    }

    /** The items after lastItemId that pass the filter, at most count of them, as StoreItems. */
    private JsonArray page(Map<String, String> form, Predicate<JsonObject> filter) {
        long after = form.containsKey("lastItemId") ? number(form, "lastItemId") : Long.MIN_VALUE;
        return page(items.tailMap(after, false).values(), filter, number(form, "count"), form.get("userDeviceId"));
    }

    private JsonArray page(Iterable<JsonObject> candidates, Predicate<JsonObject> filter, long count, String user) {
        JsonArray page = new JsonArray();
        for (JsonObject item : candidates) {
            if (page.size() >= count) break;
            if (filter.test(item)) page.add(storeItem(item, user));
        }
        return page;
    }

    private JsonObject storeItem(JsonObject item, String user) {
        JsonObject storeItem = pick(item, STORE_ITEM);
        long id = item.get("id").getAsLong();
        storeItem.addProperty("rating", average(id));
        storeItem.addProperty("purchased", hasPurchased(user, id));
        return absolute(storeItem);
    }

    private float average(long storeItemId) {
        Map<String, Integer> given = ratings.get(storeItemId);
        return given.isEmpty() ? 0f : (float) given.values().stream().mapToInt(Integer::intValue).average().getAsDouble();
    }

    /** The named fields of the catalogue item, in that order (absent ones left out of the JSON). */
    private static JsonObject pick(JsonObject item, String[] fields) {
        JsonObject picked = new JsonObject();
        for (String field : fields) picked.add(field, item.has(field) ? item.get(field).deepCopy() : JsonNull.INSTANCE);
        return picked;
    }

    /** Makes the relative image urls (fields named ...ImageUrl or imageUrl) absolute against this server. */
    private <T extends JsonElement> T absolute(T json) {
        if (json.isJsonArray()) json.getAsJsonArray().forEach(this::absolute);
        if (!json.isJsonObject()) return json;
        for (Map.Entry<String, JsonElement> field : json.getAsJsonObject().entrySet()) {
            if (field.getKey().toLowerCase().endsWith("imageurl") && field.getValue().isJsonPrimitive()
                    && !field.getValue().getAsString().contains("://")) {
                field.setValue(new JsonPrimitive(url() + field.getValue().getAsString()));
            }
        }
        return json;
    }

    private JsonObject item(Map<String, String> form) {
        JsonObject item = items.get(number(form, "storeItemId"));
        if (item == null) throw new Failure(404, "unknown store item " + form.get("storeItemId"));
        return item;
    }

    private static String required(Map<String, String> form, String field) {
        if (empty(form.get(field))) throw new Failure(400, field + " is required");
        return form.get(field);
    }

    private static long number(Map<String, String> form, String field) {
        try {
            return Long.parseLong(required(form, field));
        } catch (NumberFormatException e) {
            throw new Failure(400, field + " must be a number");
        }
    }

    /** Serves a POST endpoint at exactly /path, answering its JSON or {"error":...} on a Failure. */
    private void post(String path, Endpoint endpoint) {
        server.createContext("/" + path, exchange -> {
            Map<String, String> form = form(exchange);
            if (!exchange.getRequestURI().getPath().equals("/" + path)) {
                respond(exchange, 404, error("not found"));
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, error("POST only"));
            } else {
                try {
                    respond(exchange, 200, gson.toJson(endpoint.answer(form)));
                } catch (Failure failure) {
                    respond(exchange, failure.status, error(failure.getMessage()));
                }
            }
        });
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }

    private interface Endpoint {
        JsonElement answer(Map<String, String> form);
    }

    /** Ends a request with an HTTP error status and {"error": message}. */
    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        ThemeBackend backend = new ThemeBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("Theme backend replacement at " + backend.url());
    }
}
