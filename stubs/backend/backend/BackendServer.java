package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the SDK's HTTP back end, which can't be had here. It listens on loopback, accepts
 * only the API user and key it was started with, speaks the SDK's protocol (POST /ws/tracker with
 * JSON operations, form posts to /ws/&lt;operation&gt;), keeps what it is sent and answers from
 * that state. GET /backend/state, or {@link #state()}, reads back what it recorded.
 *
 * <p>Run by itself: {@code BackendServer [port [apiUser apiKey]]}; port 0 picks a free one.
 */
public final class BackendServer implements AutoCloseable {

    /** Keys of a user update that describe the device or the request rather than the user. */
    private static final Set<String> DEVICE_KEYS = new HashSet<>(Arrays.asList(
            "device", "os_version", "os_build", "app_version", "emma_build", "emma_accept_language",
            "emma_device_id", "emma_carrier", "emma_connection", "emma_timezone_name", "latitude",
            "longitude", "emma_city", "emma_state", "emma_country", "emma_geolocation"));
    private static final Set<String> IN_APP_TYPES = new HashSet<>(Arrays.asList("startview", "banner", "strip", "adball"));
    private static final Set<String> REQUEST_KEYS = new HashSet<>(Arrays.asList(
            "udid", "udid_type", "emma_timestamp", "eid", "emma_retrieve", "customerid", "email", "os",
            "token", "token_type"));

    private final HttpServer server;
    private final String apiUser;
    private final String apiKey;
    private final Gson gson = new Gson();
    private final JsonObject users = new JsonObject();
    private final JsonArray events = new JsonArray();
    private final JsonArray requests = new JsonArray();
    private final JsonObject inApp = new JsonObject();
    private final JsonObject nativeAds = new JsonObject();
    private final JsonObject coupons = new JsonObject();
    private final JsonObject rules = new JsonObject();
    private final JsonObject shortLinks = new JsonObject();
    private JsonArray screenEvents = new JsonArray();
    private final JsonObject orders = new JsonObject();
    private int nextEid = 1;

    private BackendServer(int port, String apiUser, String apiKey) throws IOException {
        this.apiUser = apiUser;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port, String apiUser, String apiKey) throws IOException {
        return new BackendServer(port, apiUser, apiKey);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String user = args.length > 2 ? args[1] : "exampleUser";
        String key = args.length > 2 ? args[2] : "123456789";
        BackendServer backend = start(port, user, key);
        System.out.println("Back end for API user " + user + " at " + backend.baseUrl());
    }

    /**
     * The base URL to configure the SDK with.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/";
    }

    /**
     * A copy of what was recorded: users by udid, events, and every request with its outcome.
     */
    public synchronized JsonObject state() {
        JsonObject state = new JsonObject();
        state.add("users", users.deepCopy());
        state.add("events", events.deepCopy());
        state.add("requests", requests.deepCopy());
        state.add("orders", orders.deepCopy());
        return state;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            if (path.equals("/backend/state")) {
                respond(exchange, 200, gson.toJson(state()));
            } else if (path.startsWith("/images/")) {
                respond(exchange, 200, "image/png", placeholder(path));
            } else if (path.equals("/ws/tracker")) {
                tracker(exchange, body);
            } else if (path.startsWith("/ws/")) {
                form(exchange, path.substring("/ws/".length()), body);
            } else {
                respond(exchange, 404, "404");
            }
        } catch (RuntimeException e) {
            respond(exchange, 500, "500");
        }
    }

    private synchronized void tracker(HttpExchange exchange, String body) throws IOException {
        boolean allowed = apiUser.equals(exchange.getRequestHeaders().getFirst("apiUser"))
                && apiKey.equals(exchange.getRequestHeaders().getFirst("apiKey"));
        JsonArray operations = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("operations");
        for (JsonElement element : operations) {
            JsonObject operation = element.getAsJsonObject();
            log("tracker", operation.get("type").getAsString() + "/" + operation.get("action").getAsString(), allowed, operation);
        }
        if (!allowed) {
            respond(exchange, 401, "{\"status\":401}");
            return;
        }
        JsonArray answers = new JsonArray();
        for (JsonElement element : operations) {
            JsonObject operation = element.getAsJsonObject();
            JsonObject answer = new JsonObject();
            answer.add("id", operation.get("id"));
            answer.add("type", operation.get("type"));
            answer.add("action", operation.get("action"));
            answer.add("response", operation(operation.get("type").getAsString(), operation.get("action").getAsString(), operation.getAsJsonObject("params")));
            answers.add(answer);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        reply.add("operations", answers);
        respond(exchange, 200, gson.toJson(reply));
    }

    /**
     * The answer to one tracker operation.
     */
    private JsonObject operation(String type, String action, JsonObject params) {
        JsonObject response = new JsonObject();
        if (type.equals("event")) {
            JsonObject user = user(params.get("udid").getAsString());
            JsonObject event = new JsonObject();
            event.add("name", params.get("eventName"));
            event.add("attributes", params.has("attributes") ? params.get("attributes") : new JsonObject());
            event.add("udid", params.get("udid"));
            event.add("eid", user.get("eid"));
            event.add("customerid", params.get("customerid"));
            event.add("timestamp", params.get("emma_timestamp"));
            events.add(event);
            response.addProperty("status", "200");
            if (params.get("eventName").getAsString().equals("emma_start_session") && screenEvents.size() > 0) {
                JsonObject config = new JsonObject();
                config.add("events", screenEvents);
                response.add("config", config);
            }
            if (rules.has(params.get("eventName").getAsString())) {
                response.add("rule", rules.get(params.get("eventName").getAsString()));
            }
        } else if (inApp.has(type) && action.equals("check")) {
            JsonObject campaign = inApp.getAsJsonObject(type).deepCopy();
            campaign.addProperty("type", type);
            campaign.addProperty("action", action);
            response.addProperty("status", "200");
            response.add("response", campaign);
        } else if (type.equals("native_ad")) {
            String template = params.get("template_id").getAsString();
            JsonArray ads = nativeAds.has(template) ? nativeAds.getAsJsonArray(template) : new JsonArray();
            response.addProperty("status", "200");
            if (ads.size() > 0) {
                response.add(params.has("batch") ? "native_ads" : "native_ad", params.has("batch") ? ads : ads.get(0));
            }
        } else if (type.equals("coupon")) {
            coupon(action, params, response);
        } else if (type.equals("stu") && action.equals("resolve") && shortLinks.has(params.get("id").getAsString())) {
            JsonObject data = new JsonObject();
            data.add("url", shortLinks.get(params.get("id").getAsString()));
            response.addProperty("status", "200");
            response.add("data", data);
        } else if (type.equals("attribution") && action.equals("add")) {
            JsonObject referral = new JsonObject();
            referral.add("type", params.get("type"));
            referral.add("data", params.get("attribution_data"));
            user(params.get("udid").getAsString()).add("referral", referral);
            response.addProperty("status", "200");
        } else if (type.equals("user") && action.equals("reset")) {
            JsonObject user = user(params.get("udid").getAsString());
            user.remove("customerid");
            user.remove("email");
            user.add("tags", new JsonObject());
            response.addProperty("status", "200");
        } else if (type.equals("user") && action.equals("attribution_info")) {
            JsonObject user = user(params.get("udid").getAsString());
            JsonObject data = new JsonObject();
            data.add("attributionInfo", user.has("attribution") ? user.get("attribution") : organic());
            response.addProperty("status", "200");
            response.add("data", data);
        } else if (IN_APP_TYPES.contains(type)) {
            response.addProperty("status", "200");
        } else {
            response.addProperty("status", "501");
        }
        return response;
    }

    /**
     * Lists a customer's coupons, redeems one (status 211 when a redeem was left), cancels a redeem,
     * or tells how many redeems are left.
     */
    private void coupon(String action, JsonObject params, JsonObject response) {
        String customer = params.has("customerid") ? params.get("customerid").getAsString() : "";
        JsonArray list = coupons.has(customer) ? coupons.getAsJsonArray(customer) : new JsonArray();
        JsonObject coupon = null;
        for (JsonElement element : list) {
            if (params.has("emma_coupon_id") && element.getAsJsonObject().get("ID").getAsString().equals(params.get("emma_coupon_id").getAsString())) {
                coupon = element.getAsJsonObject();
            }
        }
        int redeemed = coupon == null ? 0 : coupon.get("CURRENT_REDEEMS").getAsInt();
        int max = coupon == null ? 0 : coupon.get("MAX_REDEEM").getAsInt();
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "coupon");
        reply.addProperty("action", action);
        response.add("response", reply);
        String status = "200";
        if (action.equals("check")) {
            response.add("response", list);
        } else if (action.equals("redeem") && redeemed < max) {
            coupon.addProperty("CURRENT_REDEEMS", redeemed + 1);
            status = "211";
        } else if (action.equals("cancel")) {
            if (redeemed > 0) {
                coupon.addProperty("CURRENT_REDEEMS", redeemed - 1);
            } else {
                status = "409";
            }
        } else if (action.equals("validredeems")) {
            response.addProperty("response", max - redeemed);
        }
        response.addProperty("status", status);
    }
    private synchronized void form(HttpExchange exchange, String operation, String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        boolean allowed = apiUser.equals(form.get("apiUser")) && apiKey.equals(form.get("apiKey"));
        JsonObject json = form.containsKey("json") ? JsonParser.parseString(form.get("json")).getAsJsonObject() : new JsonObject();
        log("form", operation.isEmpty() ? "error" : operation, allowed, form.containsKey("json") ? json : gson.toJsonTree(form));
        if (!allowed) {
            respond(exchange, 401, "401");
            return;
        }
        switch (operation) {
            case "updateuser":
                respond(exchange, 200, updateUser(json));
                break;
            case "firstlogin":
            case "newregister":
                JsonObject user = user(json.get("udid").getAsString());
                user.add("customerid", json.get("customerid"));
                if (json.has("email")) {
                    user.add("email", json.get("email"));
                }
                JsonObject login = new JsonObject();
                login.addProperty("operation", operation);
                login.add("customerid", json.get("customerid"));
                login.add("email", json.get("email"));
                login.add("attributes", json.get("attributes"));
                user.getAsJsonArray("logins").add(login);
                respond(exchange, 200, "200");
                break;
            case "addpurchase":
                JsonObject order = new JsonObject();
                for (String key : new String[]{"orderid", "customerid", "price", "emma_currency_code", "cupon", "extras", "attributes", "pushId", "udid"}) {
                    if (json.has(key)) {
                        order.add(key, json.get(key));
                    }
                }
                order.add("products", json.has("products") ? json.get("products") : new JsonArray());
                order.addProperty("cancelled", false);
                orders.add(json.get("orderid").getAsString(), order);
                respond(exchange, 200, "200");
                break;
            case "updatepurchase":
                boolean known = orders.has(json.get("orderid").getAsString());
                if (known && "1".equals(json.get("estado").getAsString())) {
                    orders.getAsJsonObject(json.get("orderid").getAsString()).addProperty("cancelled", true);
                }
                respond(exchange, 200, known ? "200" : "404");
                break;
            case "deletetoken":
                for (Map.Entry<String, JsonElement> entry : users.entrySet()) {
                    JsonObject owner = entry.getValue().getAsJsonObject();
                    if (owner.has("token") && owner.get("token").equals(json.get("token"))) {
                        owner.remove("token");
                        owner.remove("token_type");
                    }
                }
                respond(exchange, 200, "200");
                break;
            case "setviewed":
                JsonObject open = new JsonObject();
                open.add("pushId", json.get("pushId"));
                open.add("actionId", json.get("actionId"));
                user(json.get("udid").getAsString()).getAsJsonArray("pushOpens").add(open);
                respond(exchange, 200, "200");
                break;
            case "":
                respond(exchange, 200, "200");
                break;
            default:
                respond(exchange, 404, "404");
        }
    }

    /**
     * Stores the device, the customer and the tags of a user update; answers with the internal
     * id when the SDK asks for it.
     */
    private String updateUser(JsonObject json) {
        JsonObject user = user(json.get("udid").getAsString());
        user.add("udid_type", json.get("udid_type"));
        JsonObject device = user.getAsJsonObject("device");
        JsonObject tags = user.getAsJsonObject("tags");
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (DEVICE_KEYS.contains(entry.getKey())) {
                device.add(entry.getKey(), entry.getValue());
            } else if (!REQUEST_KEYS.contains(entry.getKey())) {
                tags.add(entry.getKey(), entry.getValue());
            }
        }
        if (json.has("customerid")) {
            user.add("customerid", json.get("customerid"));
        }
        if (json.has("token")) {
            user.add("token", json.get("token"));
            user.add("token_type", json.get("token_type"));
        }
        if (!json.has("emma_retrieve")) {
            return "200";
        }
        JsonObject info = new JsonObject();
        info.add("created_at", user.get("created_at"));
        JsonObject response = new JsonObject();
        response.add("ideMMaUser", user.get("eid"));
        response.add("info", info);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        reply.addProperty("error", "0");
        reply.add("response", response);
        return gson.toJson(reply);
    }

    /**
     * Gives a device's user an install attribution to a campaign, as the attribution service
     * would.
     */
    public synchronized void attribute(String udid, JsonObject campaign) {
        JsonObject attribution = new JsonObject();
        attribution.addProperty("status", "campaign");
        attribution.add("campaign", campaign);
        user(udid).add("attribution", attribution);
    }

    /**
     * The in-app campaign of a type (startview, banner, strip, adball) that checks answer with.
     */
    public synchronized void setInApp(String type, JsonObject campaign) {
        inApp.add(type, campaign);
    }

    public synchronized void setNativeAds(String templateId, JsonArray ads) {
        nativeAds.add(templateId, ads);
    }

    /**
     * A customer's coupons, each with its ID, MAX_REDEEM and CURRENT_REDEEMS.
     */
    public synchronized void setCoupons(String customerId, JsonArray customerCoupons) {
        coupons.add(customerId, customerCoupons);
    }

    public synchronized JsonArray coupons(String customerId) {
        return coupons.getAsJsonArray(customerId).deepCopy();
    }

    /**
     * The rule an event of this name answers with.
     */
    public synchronized void setRule(String eventName, JsonObject rule) {
        rules.add(eventName, rule);
    }

    /**
     * The events defined in the dashboard (id, token, name, category, active), sent to the SDK as
     * the configuration when a session starts.
     */
    public synchronized void setScreenEvents(JsonArray events) {
        screenEvents = events;
    }

    /**
     * The full link that the short link with this id resolves to.
     */
    public synchronized void setShortLink(String id, String url) {
        shortLinks.addProperty(id, url);
    }

    /**
     * The URL of a placeholder image that this back end serves.
     */
    public String imageUrl(String name) {
        return baseUrl().replace("/ws/", "/images/") + name + ".png";
    }

    /**
     * A plain square PNG in a colour taken from the image's name.
     */
    private static byte[] placeholder(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(path.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static JsonObject organic() {
        JsonObject attribution = new JsonObject();
        attribution.addProperty("status", "organic");
        return attribution;
    }

    /**
     * The user of a device, created with a new internal id the first time the device is seen.
     */
    private JsonObject user(String udid) {
        if (!users.has(udid)) {
            JsonObject user = new JsonObject();
            user.addProperty("udid", udid);
            user.addProperty("eid", nextEid++);
            user.addProperty("created_at", java.time.Instant.now().toString());
            user.add("device", new JsonObject());
            user.add("tags", new JsonObject());
            user.add("logins", new JsonArray());
            user.add("pushOpens", new JsonArray());
            users.add(udid, user);
        }
        return users.getAsJsonObject(udid);
    }

    private void log(String kind, String name, boolean allowed, JsonElement content) {
        JsonObject request = new JsonObject();
        request.addProperty("kind", kind);
        request.addProperty("name", name);
        request.addProperty("allowed", allowed);
        request.add("content", content);
        requests.add(request);
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        respond(exchange, status, body.startsWith("{") ? "application/json" : "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
