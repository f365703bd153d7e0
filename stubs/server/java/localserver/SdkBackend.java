/*
 * Local replacement for the location SDK's web API (host of app.webapi.WebApiClient.BASE_URL, paths
 * /mobile/api/v1.0/...), which can't be had here. It keeps the state the real service would: the client accounts
 * (stubs/data/sdk_clients.json), each registered framework with its password and token, and every upload
 * (analytics, consumptions, journeys, windows of opportunity, profile data) per framework. It serves the config
 * (sdk_config.json), classification tiles (sdk_classification.json), public and client points (sdk_pois.json,
 * sdk_client_pois.json) and profile definitions (sdk_profiles.json), placing points in the requested tiles itself.
 */
package localserver;

import static localserver.LocalServer.first;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SdkBackend {

    public static final String HOST = "api.context-sdk.example";
    private static final String API = "/mobile/api/v1.0/";
    /** Lifetime of an authentication token, in seconds. */
    public static final long TOKEN_SECONDS = 3600;

    /** A registered framework (one app installation) and what it uploaded. */
    public static final class Framework {
        public final String id;
        public final String clientId;
        final String password;
        public String token;
        long tokenExpiry;
        public String cloudToken;
        /** How many times the framework fetched its config. */
        public volatile int configFetches;
        /** Uploads by kind: analytics, consumptions, journeys, woos, profiles, actions, action_errors. */
        public final Map<String, List<JsonElement>> uploads = new HashMap<>();

        Framework(String id, String clientId, String password) {
            this.id = id;
            this.clientId = clientId;
            this.password = password;
        }

        public synchronized List<JsonElement> uploads(String kind) {
            return new ArrayList<>(uploads.getOrDefault(kind, new ArrayList<>()));
        }

        synchronized void add(String kind, JsonElement element) {
            if (element != null && !element.isJsonNull()) {
                uploads.computeIfAbsent(kind, k -> new ArrayList<>()).add(element);
            }
        }

        synchronized void addAll(String kind, JsonElement array) {
            if (array != null && array.isJsonArray()) {
                for (JsonElement e : array.getAsJsonArray()) {
                    add(kind, e);
                }
            }
        }
    }

    private static final Map<String, Framework> frameworks = new LinkedHashMap<>();
    /** Exports made, by export id: the framework's uploads at the time of the request. */
    private static final Map<String, JsonObject> exports = new LinkedHashMap<>();
    private static final Gson gson = new Gson();

    private SdkBackend() {
    }

    public static void register(LocalServer server) {
        server.route(HOST, API, SdkBackend::handle);
    }

    public static synchronized List<Framework> frameworks() {
        return new ArrayList<>(frameworks.values());
    }

    public static synchronized Framework framework(String id) {
        return frameworks.get(id);
    }

    public static synchronized JsonObject export(String exportId) {
        return exports.get(exportId);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(API.length());
        String method = ex.getRequestMethod();
        Map<String, List<String>> query = LocalServer.pairs(ex.getRequestURI().getRawQuery());
        JsonObject body = "POST".equals(method) ? parse(LocalServer.body(ex)) : new JsonObject();
        if (body == null) {
            json(ex, 400, error("body is not a JSON object"));
            return;
        }
        if ("POST".equals(method) && path.equals("fwm/register")) {
            registerFramework(ex, body);
            return;
        }
        if ("POST".equals(method) && path.equals("fwm/get_auth_token")) {
            authenticate(ex, body);
            return;
        }
        Framework fw = authorised(ex, body, query);
        if (fw == null) {
            return;
        }
        switch (method + " " + path) {
            case "POST fwm/config":
                fw.configFetches++;
                JsonObject config = parse(LocalServer.dataString("sdk_config.json"));
                JsonObject verification = new JsonObject();
                verification.addProperty("client_id", fw.clientId);
                verification.addProperty("framework_id", fw.id);
                config.add("verification", verification);
                json(ex, 200, config);
                break;
            case "POST fwm/analytics":
                fw.addAll("analytics", body.get("analytics"));
                json(ex, 200, new JsonObject());
                break;
            case "POST core/windows_of_opportunity":
                fw.addAll("woos", body.get("woos"));
                json(ex, 200, new JsonObject());
                break;
            case "POST core/consumption_data":
                JsonObject consumptions = body.getAsJsonObject("data_consumptions");
                if (consumptions == null) {
                    json(ex, 400, error("data_consumptions missing"));
                    break;
                }
                fw.addAll("consumptions", consumptions.get("consumption_entities"));
                fw.addAll("activities", consumptions.get("activities"));
                fw.addAll("battery", consumptions.get("battery"));
                fw.addAll("connectivity", consumptions.get("connectivity_status"));
                json(ex, 200, new JsonObject());
                break;
            case "POST core/contextual_journeys":
                fw.addAll("journeys", body.get("bimbles"));
                json(ex, 200, new JsonObject());
                break;
            case "POST profile/profile_data":
                JsonObject data = body.getAsJsonObject("profile_data");
                if (data == null) {
                    json(ex, 400, error("profile_data missing"));
                    break;
                }
                fw.addAll("profiles", data.get("profiles_received"));
                fw.addAll("actions", data.get("profile_actions"));
                fw.addAll("action_errors", data.get("profile_errors"));
                if (body.has("cloud_token")) {
                    fw.cloudToken = body.get("cloud_token").getAsString();
                }
                json(ex, 200, new JsonObject());
                break;
            case "GET fwm/get_ralderen_codes":
                json(ex, 200, classificationTiles(first(query, "classification"), query.get("tile_id")));
                break;
            case "GET fwm/get_geo_points":
                json(ex, 200, publicPoints(query.get("tile_id")));
                break;
            case "GET fwm/get_geo_points_for_client":
                json(ex, 200, clientPoints(fw.clientId, first(query, "set_id"), query.get("tile_id")));
                break;
            case "GET profile/get_definitions":
                json(ex, 200, profiles(first(query, "cvcql_version")));
                break;
            case "GET fwm/framework_data":
                JsonObject export = new JsonObject();
                export.addProperty("framework_id", fw.id);
                synchronized (fw) {
                    export.add("uploads", gson.toJsonTree(fw.uploads));
                }
                String exportId = UUID.randomUUID().toString();
                synchronized (SdkBackend.class) {
                    exports.put(exportId, export);
                }
                JsonObject exported = new JsonObject();
                exported.addProperty("status", "exported");
                exported.addProperty("export_id", exportId);
                json(ex, 200, exported);
                break;
            case "DELETE fwm/framework_data":
                synchronized (SdkBackend.class) {
                    frameworks.remove(fw.id);
                }
                JsonObject deleted = new JsonObject();
                deleted.addProperty("status", "deleted");
                json(ex, 200, deleted);
                break;
            default:
                json(ex, 404, error("no endpoint " + method + " " + path));
        }
    }

    /** A known client with the right secret gets a new framework, unless it has used up its frameworks (418). */
    private static void registerFramework(HttpExchange ex, JsonObject body) throws IOException {
        JsonObject client = client(string(body, "client_id"));
        if (client == null || !string(client, "client_secret").equals(string(body, "client_secret"))) {
            json(ex, 401, error("unknown client or wrong secret"));
            return;
        }
        JsonObject answer = new JsonObject();
        synchronized (SdkBackend.class) {
            long used = frameworks.values().stream().filter(f -> f.clientId.equals(string(body, "client_id"))).count();
            if (used >= client.get("max_frameworks").getAsLong()) {
                json(ex, 418, error("client has no frameworks left"));
                return;
            }
            Framework fw = new Framework(UUID.randomUUID().toString(), string(body, "client_id"), UUID.randomUUID().toString());
            frameworks.put(fw.id, fw);
            answer.addProperty("framework_id", fw.id);
            answer.addProperty("framework_password", fw.password);
        }
        json(ex, 200, answer);
    }

    private static void authenticate(HttpExchange ex, JsonObject body) throws IOException {
        Framework fw = framework(string(body, "framework_id"));
        if (fw == null || !fw.clientId.equals(string(body, "client_id")) || !fw.password.equals(string(body, "password"))) {
            json(ex, 401, error("wrong framework credentials"));
            return;
        }
        synchronized (fw) {
            fw.token = UUID.randomUUID().toString();
            fw.tokenExpiry = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("auth_token", fw.token);
        answer.addProperty("expires_in", TOKEN_SECONDS);
        json(ex, 200, answer);
    }

    /** The framework whose live token the request carries; its client and framework ids must match the token's. */
    private static Framework authorised(HttpExchange ex, JsonObject body, Map<String, List<String>> query) throws IOException {
        String token = ex.getRequestHeaders().getFirst("Authentication-Token");
        Framework found = null;
        synchronized (SdkBackend.class) {
            for (Framework fw : frameworks.values()) {
                if (token != null && token.equals(fw.token) && System.currentTimeMillis() < fw.tokenExpiry) {
                    found = fw;
                }
            }
        }
        if (found == null) {
            json(ex, 401, error("missing, unknown or expired token"));
            return null;
        }
        String clientId = body.has("client_id") ? string(body, "client_id") : first(query, "client_id");
        String frameworkId = body.has("framework_id") ? string(body, "framework_id") : first(query, "framework_id");
        if ((clientId != null && !clientId.equals(found.clientId)) || (frameworkId != null && !frameworkId.equals(found.id))) {
            json(ex, 403, error("token belongs to another framework"));
            return null;
        }
        return found;
    }

    private static JsonObject client(String clientId) {
        for (JsonElement e : parse(LocalServer.dataString("sdk_clients.json")).getAsJsonArray("clients")) {
            if (string(e.getAsJsonObject(), "client_id").equals(clientId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The postcodes of the classification that lie in each requested tile; a tile with none has an empty list. */
    private static JsonObject classificationTiles(String classification, List<String> tileIds) {
        JsonArray postcodes = parse(LocalServer.dataString("sdk_classification.json")).getAsJsonArray(classification);
        JsonArray tiles = new JsonArray();
        for (String tileId : tileIds == null ? new ArrayList<String>() : tileIds) {
            JsonArray inside = new JsonArray();
            for (JsonElement e : postcodes == null ? new JsonArray() : postcodes) {
                JsonObject p = e.getAsJsonObject();
                if (quadKey(p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble(), tileId.length()).equals(tileId)) {
                    JsonObject copy = p.deepCopy();
                    copy.remove("latitude");
                    copy.remove("longitude");
                    inside.add(copy);
                }
            }
            JsonObject tile = new JsonObject();
            tile.addProperty("tile_id", tileId);
            tile.add("postcodes", inside);
            tiles.add(tile);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("classification", classification);
        answer.add("tiles", tiles);
        return answer;
    }

    /** The client's points of one set, per requested tile. */
    private static JsonObject clientPoints(String clientId, String setId, List<String> tileIds) {
        JsonObject sets = parse(LocalServer.dataString("sdk_client_pois.json")).getAsJsonObject(clientId);
        JsonArray points = sets == null || setId == null ? null : sets.getAsJsonArray(setId);
        JsonArray tiles = new JsonArray();
        for (String tileId : tileIds == null ? new ArrayList<String>() : tileIds) {
            JsonArray inside = new JsonArray();
            for (JsonElement e : points == null ? new JsonArray() : points) {
                JsonObject p = e.getAsJsonObject();
                double lat = p.get("latitude").getAsDouble();
                double lng = p.get("longitude").getAsDouble();
                if (quadKey(lat, lng, tileId.length()).equals(tileId)) {
                    JsonObject point = new JsonObject();
                    point.addProperty("name", string(p, "name"));
                    point.addProperty("poi_id", string(p, "poi_id"));
                    JsonObject coordinate = new JsonObject();
                    coordinate.addProperty("latitude", lat);
                    coordinate.addProperty("longitude", lng);
                    point.add("coordinate", coordinate);
                    inside.add(point);
                }
            }
            JsonObject tile = new JsonObject();
            tile.addProperty("tile_id", tileId);
            tile.add("points", inside);
            tiles.add(tile);
        }
        JsonObject answer = new JsonObject();
        answer.add("tiles", tiles);
        return answer;
    }

    /** The public points in the requested tiles, each with its geohash. */
    private static JsonObject publicPoints(List<String> tileIds) {
        JsonArray pois = new JsonArray();
        for (JsonElement e : parse(LocalServer.dataString("sdk_pois.json")).getAsJsonArray("pois")) {
            JsonObject p = e.getAsJsonObject();
            double lat = p.get("latitude").getAsDouble();
            double lng = p.get("longitude").getAsDouble();
            for (String tileId : tileIds == null ? new ArrayList<String>() : tileIds) {
                if (quadKey(lat, lng, tileId.length()).equals(tileId)) {
                    JsonObject poi = new JsonObject();
                    poi.addProperty("type", string(p, "type"));
                    poi.addProperty("geohash", geohash(lat, lng, 12));
                    poi.addProperty("poi_id", string(p, "poi_id"));
                    poi.add("mode", p.get("mode"));
                    poi.addProperty("name", string(p, "name"));
                    pois.add(poi);
                    break;
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("pois", pois);
        return answer;
    }

    /** The profile definitions written in the requested CVCQL version. */
    private static JsonObject profiles(String cvcqlVersion) {
        JsonArray matching = new JsonArray();
        for (JsonElement e : parse(LocalServer.dataString("sdk_profiles.json")).getAsJsonArray("profiles")) {
            JsonObject metadata = e.getAsJsonObject().getAsJsonObject("profile").getAsJsonObject("metadata");
            if (cvcqlVersion == null || cvcqlVersion.equals(string(metadata, "cvcql_version"))) {
                matching.add(e);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("profiles", matching);
        return answer;
    }

    /** The Web Mercator tile of a point at a zoom level, as a quadkey of that many digits. */
    static String quadKey(double lat, double lng, int zoom) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        double x = (lng + 180) / 360;
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        long size = 1L << zoom;
        long tx = Math.min(size - 1, Math.max(0, (long) Math.floor(x * size)));
        long ty = Math.min(size - 1, Math.max(0, (long) Math.floor(y * size)));
        StringBuilder key = new StringBuilder();
        for (int i = zoom; i > 0; i--) {
            long mask = 1L << (i - 1);
            key.append((char) ('0' + ((tx & mask) != 0 ? 1 : 0) + ((ty & mask) != 0 ? 2 : 0)));
        }
        return key.toString();
    }

    static String geohash(double lat, double lng, int precision) {
        String base32 = "0123456789bcdefghjkmnpqrstuvwxyz";
        double[] latRange = {-90, 90};
        double[] lngRange = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bit = 0;
        int ch = 0;
        while (hash.length() < precision) {
            double[] range = even ? lngRange : latRange;
            double value = even ? lng : lat;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                hash.append(base32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }



    private static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("message", message);
        return o;
    }

    private static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
        LocalServer.respond(ex, code, "application/json", gson.toJson(body));
    }
}
