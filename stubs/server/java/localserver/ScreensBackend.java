/*
 * Local replacement for the app's content services behind its screens, none of which can be had: the shows and
 * episodes ("audibles") of the app backend, the search service, the subscriptions service (followed shows,
 * bookmarks and listening progress, kept here per signed-in account) and the video events service. Shows come from
 * stubs/data/screens/shows.json; each show's episodes are made from its "episodes" entry, dated back from today so
 * that listen-again expiry, paging and seasons behave as on a live service. A show made for one split of a
 * regional station is listed under that split (its "splitCode" as the show's stationCode), as a regional app keeps
 * the shows of its split and falls back to the station's own shows when its split has none; its episodes keep the
 * station's own code. Episode audio and video streams point at StreamBackend's
 * host. Stations for search come from AppBackend's data.
 */
package localserver;

import static localserver.LocalServer.first;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ScreensBackend {

    public static final String SEARCH_HOST = "search.listen.example";
    public static final String SUBSCRIPTIONS_HOST = "subscriptions.listen.example";
    public static final String SUBSCRIPTIONS_PATH = "/v1/subscriptions";
    public static final String VIDEO_HOST = "video.listen.example";
    public static final String VIDEO_PATH = "/v1/events";
    /** Episodes a page, unless the request asks for another size (_pp). */
    public static final int PAGE_SIZE = 20;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String STREAM = "https://" + StreamBackend.HOST;
    private static final String IMAGES = "https://images.listen.example";

    /** The subscription records of each account (by account id), in the order they were made. */
    private static final Map<Integer, List<JsonObject>> records = new LinkedHashMap<>();
    private static int nextRecordId = 1;

    private ScreensBackend() {
    }

    public static void register(LocalServer server) {
        server.route(AppBackend.HOST, "/shows", ScreensBackend::shows);
        server.route(AppBackend.HOST, "/audibles", ScreensBackend::audibles);
        server.route(SEARCH_HOST, "/", ScreensBackend::search);
        server.route(SUBSCRIPTIONS_HOST, SUBSCRIPTIONS_PATH, ScreensBackend::subscriptions);
        server.route(VIDEO_HOST, VIDEO_PATH, ScreensBackend::videoEvents);
        // the artwork of shows, episodes and stations: one plain placeholder (8x8 blue-grey PNG) for every path
        server.route(IMAGES.substring("https://".length()), "/", ex -> LocalServer.respond(ex, 200, "image/png",
                java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGOI7t2BFTEMLQkAi+BoAUIcHjMAAAAASUVORK5CYII=")));
    }

    /** Forgets every account's subscriptions, bookmarks and progress. */
    public static synchronized void reset() {
        records.clear();
    }

    // ---- the catalogue ---------------------------------------------------------------------------

    /** A show as the data file has it, with its episodes made. */
    private static final class Show {
        JsonObject data;
        int id;
        List<JsonObject> episodes = new ArrayList<>();
    }

    private static List<Show> catalogue() {
        List<Show> shows = new ArrayList<>();
        LocalDateTime anchor = LocalDate.now().atTime(6, 0);
        for (JsonElement e : JsonParser.parseString(LocalServer.dataString("screens/shows.json")).getAsJsonArray()) {
            Show show = new Show();
            show.data = e.getAsJsonObject();
            show.id = Integer.parseInt(str(show.data, "id"));
            JsonObject spec = show.data.getAsJsonObject("episodes");
            int count = spec.get("count").getAsInt();
            int seasons = spec.get("seasons").getAsInt();
            int perSeason = seasons > 0 ? (count + seasons - 1) / seasons : count;
            if (spec.has("trailer") && spec.get("trailer").getAsBoolean()) {
                show.episodes.add(episode(show, spec, 0, 0, 0, anchor.minusDays(30), "Trailer"));
            }
            JsonArray topics = spec.getAsJsonArray("topics");
            for (int n = 1; n <= count; n++) {
                int every = spec.get("everyDays").getAsInt();
                LocalDateTime published = every > 0 ? anchor.minusDays((long) (count - n) * every) : anchor.minusDays(30);
                show.episodes.add(episode(show, spec, n, seasons > 0 ? (n - 1) / perSeason + 1 : 0,
                        seasons > 0 ? (n - 1) % perSeason + 1 : n, published, topics.get((n - 1) % topics.size()).getAsString()));
            }
            boolean serial = show.data.has("podcastChannel") && show.data.getAsJsonObject("podcastChannel").get("podcastChannelSerial").getAsInt() == 1;
            Comparator<JsonObject> byDate = Comparator.comparing(a -> str(a, "published_at"));
            show.episodes.sort(serial ? byDate.thenComparing(a -> Integer.parseInt(str(a, "id")))
                    : byDate.reversed().thenComparing(a -> -Integer.parseInt(str(a, "id"))));
            shows.add(show);
        }
        return shows;
    }

    /** One episode: the audible record with the payload of the show's type. */
    private static JsonObject episode(Show show, JsonObject spec, int n, int season, int number, LocalDateTime published, String topic) {
        String type = str(show.data, "type");
        int id = show.id * 100 + n;
        String title = str(show.data, "title") + (n == 0 ? ": " + topic : " " + (season > 0 ? "S" + season + " " : "") + "#" + number + ": " + topic);
        String description = "Episode " + number + " of " + str(show.data, "title") + ": " + topic + ".";
        int duration = spec.get("duration").getAsInt();
        String image = IMAGES + "/shows/" + show.id + ".png";
        String wide = IMAGES + "/shows/" + show.id + "-wide.png";
        String media = STREAM + "/ondemand/episode" + id + ".wav?secs=" + duration;
        String noExpiry = "0000-00-00 00:00:00";
        JsonObject a = new JsonObject();
        a.addProperty("id", String.valueOf(id));
        a.addProperty("title", title);
        a.addProperty("show", str(show.data, "title"));
        a.addProperty("published_at", TIME.format(published));
        a.addProperty("is_downloadable", true);
        a.addProperty("is_premium_only", spec.has("premiumOnly") && spec.get("premiumOnly").getAsBoolean());
        a.addProperty("shuttle_url", "https://listen.example/a/" + id);
        a.addProperty("duration", duration);
        JsonObject p = new JsonObject();
        if ("podcast".equals(type)) {
            a.addProperty("type", "podcast_episode");
            p.addProperty("podcastId", id);
            p.addProperty("podcastChannelId", show.id);
            p.addProperty("podcastImageUrl", image);
            p.addProperty("podcastWideImageUrl", wide);
            p.addProperty("podcastDescription", description);
            p.addProperty("podcastExtMediaUrl", media);
            p.addProperty("podcastExpiry", noExpiry);
            p.addProperty("podcastStationCode", str(show.data, "stationCode"));
            p.addProperty("podcastSeasonNumber", season);
            p.addProperty("podcastEpisodeNumber", number);
            a.add("podcast_episode", p);
        } else if ("boxset".equals(type)) {
            a.addProperty("type", "boxset_episode");
            p.addProperty("boxSetEpisodeId", id);
            p.addProperty("boxSetId", show.id);
            p.addProperty("boxSetEpisodeImageThumbnailUrl", image);
            p.addProperty("boxSetEpisodeWideImageUrl", wide);
            p.addProperty("boxSetEpisodeDescription", description);
            p.addProperty("boxSetEpisodeMediaUrl", media);
            p.addProperty("boxSetEpisodeExpiryDate", noExpiry);
            p.addProperty("boxSetEpisodeStationCode", str(show.data, "stationCode"));
            p.addProperty("boxSetEpisodeType", n == 0 ? "trailer" : "episode");
            a.add("boxset_episode", p);
        } else {
            a.addProperty("type", "listenagain");
            p.addProperty("scheduleId", id);
            p.addProperty("showId", show.id);
            p.addProperty("scheduleImageUrl", image);
            p.addProperty("scheduleWideImageUrl", wide);
            p.addProperty("scheduleDescription", description);
            p.addProperty("mediaUrl", media);
            p.addProperty("scheduleExpiresAt", TIME.format(published.plusDays(spec.get("expiresDays").getAsInt())));
            p.addProperty("scheduleStationCode", str(show.data, "stationCode"));
            a.add("listenagain", p);
        }
        return a;
    }

    /** The show as the shows list sends it: the server's own fields out, its split as station, counts, links in. */
    private static JsonObject listed(Show show) {
        JsonObject s = show.data.deepCopy();
        s.remove("episodes");
        s.remove("appCode");
        s.remove("brandCode");
        if (s.has("splitCode")) s.add("stationCode", s.remove("splitCode"));
        s.addProperty("imageUrl", IMAGES + "/shows/" + show.id + ".png");
        s.addProperty("highlightedImageUrl", IMAGES + "/shows/" + show.id + "-highlighted.png");
        s.addProperty("appUrl", "radioapp://" + ("listenagain_show".equals(str(s, "type")) ? "listenagain" : str(s, "type")) + "/" + show.id);
        s.addProperty("shuttleUrl", "https://listen.example/s/" + show.id);
        s.addProperty("numAudibles", show.episodes.size());
        String latest = null;
        for (JsonObject a : show.episodes) {
            if (latest == null || str(a, "published_at").compareTo(latest) > 0) latest = str(a, "published_at");
        }
        s.addProperty("lastEpisodePublishedAt", latest);
        return s;
    }

    /** The app link of the show a shared web link (its path, as in the show's shuttleUrl) stands for, or null. */
    static String appLink(String linkId) {
        for (Show show : catalogue()) {
            JsonObject s = listed(show);
            if (URI.create(str(s, "shuttleUrl")).getPath().equals(linkId)) return str(s, "appUrl");
        }
        return null;
    }

    private static boolean premiumOnly(Show show) {
        return show.data.has("isPremiumOnly") && show.data.get("isPremiumOnly").getAsBoolean();
    }

    /** shows?AppCode=.. | shows?RegionCode=..&latest=true | shows?BrandCode=..; premium=1 lists premium-only shows too */
    private static void shows(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = query(ex);
        String app = first(q, "AppCode");
        String brand = first(q, "BrandCode");
        boolean premium = "1".equals(first(q, "premium"));
        List<JsonObject> list = new ArrayList<>();
        for (Show show : catalogue()) {
            if (app != null && !app.equals(str(show.data, "appCode"))) continue;
            if (brand != null && !brand.equals(str(show.data, "brandCode"))) continue;
            if (!premium && premiumOnly(show)) continue;
            list.add(listed(show));
        }
        if ("true".equals(first(q, "latest"))) {
            list.sort(Comparator.comparing((JsonObject s) -> str(s, "lastEpisodePublishedAt")).reversed());
        }
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        json(ex, 200, array.toString());
    }

    /**
     * audibles?type=..&{listenagain.ShowId|boxset_episode.BoxSetId|podcast_episode.PodcastChannelId}=id&_p=page, the
     * same keys with [] for several shows at once (newest first), or type=listenagain&ForceAppCode=.. for all of an
     * app's listen-again episodes: {"data":[audible..],"meta":{"page":{current,total_pages,total_results,size}}}
     */
    private static void audibles(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = query(ex);
        List<Integer> ids = new ArrayList<>();
        for (String key : new String[]{"listenagain.ShowId", "boxset_episode.BoxSetId", "podcast_episode.PodcastChannelId"}) {
            for (String k : new String[]{key, key + "[]"}) {
                for (String v : q.getOrDefault(k, Collections.emptyList())) ids.add(Integer.parseInt(v));
            }
        }
        boolean several = q.keySet().stream().anyMatch(k -> k.endsWith("[]"));
        String type = first(q, "type");
        String app = first(q, "ForceAppCode");
        boolean premium = "1".equals(first(q, "premium"));
        List<JsonObject> found = new ArrayList<>();
        for (Show show : catalogue()) {
            boolean wanted = ids.isEmpty() ? "listenagain".equals(type) && "listenagain_show".equals(str(show.data, "type"))
                    && (app == null || app.equals(str(show.data, "appCode"))) : ids.contains(show.id);
            if (!wanted || (!premium && premiumOnly(show))) continue;
            for (JsonObject a : show.episodes) {
                if (type == null || type.equals(str(a, "type"))) found.add(a);
            }
        }
        if (several || ids.isEmpty()) {
            found.sort(Comparator.comparing((JsonObject a) -> str(a, "published_at")).reversed());
        }
        json(ex, 200, page(found, q, "data").toString());
    }

    /** The episode with the id, or null. */
    static JsonObject audible(String id) {
        for (Show show : catalogue()) {
            for (JsonObject a : show.episodes) {
                if (id.equals(str(a, "id"))) return a;
            }
        }
        return null;
    }

    /** One page of the list (_p from 1, _pp items) under the key, with the page meta. */
    private static JsonObject page(List<JsonObject> all, Map<String, List<String>> q, String key) {
        int size = first(q, "_pp") != null ? Math.max(1, Integer.parseInt(first(q, "_pp"))) : PAGE_SIZE;
        int current = first(q, "_p") != null ? Math.max(1, Integer.parseInt(first(q, "_p"))) : 1;
        int pages = Math.max(1, (all.size() + size - 1) / size);
        JsonArray data = new JsonArray();
        for (int i = (current - 1) * size; i < Math.min(all.size(), current * size); i++) data.add(all.get(i));
        JsonObject page = new JsonObject();
        page.addProperty("current", current);
        page.addProperty("total_pages", pages);
        page.addProperty("total_results", all.size());
        page.addProperty("size", size);
        JsonObject meta = new JsonObject();
        meta.add("page", page);
        JsonObject body = new JsonObject();
        body.add(key, data);
        body.add("meta", meta);
        return body;
    }

    // ---- search ----------------------------------------------------------------------------------

    /**
     * {region}?entity_type=..(&entity_type=..)&query=..&premium=0|1[&app_code=..]&_pp=..: the stations, shows or
     * episodes whose name or description hold every word of the query.
     */
    private static void search(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = query(ex);
        List<String> types = q.getOrDefault("entity_type", Collections.emptyList());
        String[] words = String.valueOf(first(q, "query")).toLowerCase(Locale.ROOT).trim().split("\\s+");
        boolean premium = "1".equals(first(q, "premium"));
        String app = first(q, "app_code");
        List<JsonObject> results = new ArrayList<>();
        if (types.contains("station")) {
            for (JsonElement e : JsonParser.parseString(LocalServer.dataString("app/stations.json")).getAsJsonObject().getAsJsonArray("stations")) {
                JsonObject s = e.getAsJsonObject();
                if (!premium && s.has("premiumOnlyStation") && s.get("premiumOnlyStation").getAsInt() == 1) continue;
                if (matches(words, str(s, "stationName"), str(s, "stationStrapline"))) {
                    results.add(result("station", s.get("stationId").getAsString(), str(s, "stationName"), str(s, "stationCode"), null));
                }
            }
        }
        for (Show show : catalogue()) {
            if ((app != null && !app.equals(str(show.data, "appCode"))) || (!premium && premiumOnly(show))) continue;
            String code = str(show.data, "stationCode");
            if (types.contains(str(show.data, "type")) && matches(words, str(show.data, "title"), str(show.data, "description"))) {
                results.add(result(str(show.data, "type"), String.valueOf(show.id), str(show.data, "title"), code, null));
            }
            for (JsonObject a : show.episodes) {
                JsonObject payload = a.getAsJsonObject(str(a, "type"));
                String description = payload.has("podcastDescription") ? str(payload, "podcastDescription")
                        : payload.has("boxSetEpisodeDescription") ? str(payload, "boxSetEpisodeDescription") : str(payload, "scheduleDescription");
                if (types.contains(str(a, "type")) && matches(words, str(a, "title"), description)) {
                    results.add(result(str(a, "type"), str(a, "id"), str(a, "title"), code, a));
                }
            }
        }
        JsonObject body = page(results, q, "results");
        body.getAsJsonObject("meta").addProperty("request_id", Long.toHexString(System.nanoTime()));
        json(ex, 200, body.toString());
    }

    private static boolean matches(String[] words, String name, String description) {
        String text = (name + " " + description).toLowerCase(Locale.ROOT);
        for (String w : words) {
            if (!text.contains(w)) return false;
        }
        return true;
    }

    private static JsonObject result(String type, String id, String name, String stationCode, JsonObject resource) {
        JsonObject r = new JsonObject();
        r.addProperty("entity_id", id);
        r.addProperty("entity_type", type);
        r.addProperty("id", type + "-" + id);
        r.addProperty("name", name);
        JsonArray codes = new JsonArray();
        if (stationCode != null) codes.add(stationCode);
        r.add("station_codes", codes);
        if (resource != null) r.add("resource", resource);
        return r;
    }

    // ---- subscriptions ---------------------------------------------------------------------------

    /**
     * The signed-in user's followed shows ("subscribe"), bookmarks ("bookmark") and progress ("listened_until",
     * value = seconds). GET ?region_code&source&type lists them newest first; POST adds one (again for the same
     * entity: updates its value and time); DELETE ?type&id removes one.
     */
    private static void subscriptions(HttpExchange ex) throws IOException {
        AppBackend.Account account = AppBackend.accountFor(ex.getRequestHeaders().getFirst("Authorization"));
        if (account == null) {
            json(ex, 401, "{\"error\":\"Sign in to see your list.\"}");
            return;
        }
        Map<String, List<String>> q = query(ex);
        switch (ex.getRequestMethod()) {
            case "GET":
                listRecords(ex, account, q);
                break;
            case "POST":
                addRecord(ex, account);
                break;
            case "DELETE":
                deleteRecord(ex, account, q);
                break;
            default:
                json(ex, 405, "{\"error\":\"method not allowed\"}");
        }
    }

    private static void listRecords(HttpExchange ex, AppBackend.Account account, Map<String, List<String>> q) throws IOException {
        JsonArray data = new JsonArray();
        synchronized (ScreensBackend.class) {
            List<JsonObject> list = new ArrayList<>(records.getOrDefault(account.id, Collections.emptyList()));
            list.sort(Comparator.comparing((JsonObject r) -> str(r, "updated_at")).reversed());
            for (JsonObject r : list) {
                if (same(r, "type", first(q, "type")) && same(r, "region_code", first(q, "region_code")) && same(r, "source", first(q, "source"))) {
                    data.add(r.deepCopy());
                }
            }
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        json(ex, 200, body.toString());
    }

    private static boolean same(JsonObject r, String key, String wanted) {
        return wanted == null || wanted.equals(str(r, key));
    }

    private static void addRecord(HttpExchange ex, AppBackend.Account account) throws IOException {
        JsonObject req;
        try {
            req = JsonParser.parseString(LocalServer.body(ex)).getAsJsonObject();
        } catch (RuntimeException e) {
            json(ex, 400, "{\"error\":\"The body is not a JSON object.\"}");
            return;
        }
        String type = str(req, "type");
        JsonArray metadata = req.getAsJsonArray("entity_metadata");
        JsonObject entity = metadata != null && metadata.size() > 0 ? metadata.get(0).getAsJsonObject() : null;
        if (!"subscribe".equals(type) && !"bookmark".equals(type) && !"listened_until".equals(type) || entity == null) {
            json(ex, 422, "{\"error\":\"A type and an entity are needed.\"}");
            return;
        }
        String entityType = str(entity, "entity_type");
        int entityId = entity.get("entity_id").getAsInt();
        JsonObject data = null;
        boolean known = false;
        for (Show show : catalogue()) {
            if ("subscribe".equals(type)) {
                known |= show.id == entityId && str(show.data, "type").equals(entityType);
            } else {
                for (JsonObject a : show.episodes) {
                    if (str(a, "id").equals(String.valueOf(entityId)) && str(a, "type").equals(entityType)) data = a;
                }
            }
        }
        if (!known && data == null) {
            json(ex, 422, "{\"error\":\"No " + entityType + " " + entityId + ".\"}");
            return;
        }
        String now = ISO.format(Instant.now().truncatedTo(ChronoUnit.MILLIS));
        JsonObject record;
        boolean created = false;
        synchronized (ScreensBackend.class) {
            List<JsonObject> list = records.computeIfAbsent(account.id, k -> new ArrayList<>());
            record = null;
            for (JsonObject r : list) {
                JsonObject e = r.getAsJsonArray("entity_metadata").get(0).getAsJsonObject();
                if (type.equals(str(r, "type")) && entityType.equals(str(e, "entity_type")) && e.get("entity_id").getAsInt() == entityId) record = r;
            }
            if (record == null) {
                created = true;
                record = new JsonObject();
                record.addProperty("id", nextRecordId++);
                record.addProperty("type", type);
                record.addProperty("region_code", str(req, "region_code"));
                record.addProperty("source", str(req, "source"));
                record.addProperty("created_at", now);
                JsonObject e = new JsonObject();
                e.addProperty("entity_type", entityType);
                e.addProperty("entity_id", entityId);
                e.addProperty("entity_region_code", str(entity, "entity_region_code"));
                if (data != null) e.add("data", data);
                JsonArray es = new JsonArray();
                es.add(e);
                record.add("entity_metadata", es);
                list.add(record);
            }
            if (req.has("value")) record.addProperty("value", str(req, "value"));
            record.addProperty("updated_at", now);
            record.getAsJsonArray("entity_metadata").get(0).getAsJsonObject().addProperty("updatedAt", now);
            record = record.deepCopy();
        }
        json(ex, created ? 201 : 200, record.toString());
    }

    private static void deleteRecord(HttpExchange ex, AppBackend.Account account, Map<String, List<String>> q) throws IOException {
        String id = first(q, "id");
        boolean removed;
        synchronized (ScreensBackend.class) {
            removed = records.getOrDefault(account.id, new ArrayList<>())
                    .removeIf(r -> str(r, "id").equals(id) && same(r, "type", first(q, "type")));
        }
        if (!removed) {
            json(ex, 404, "{\"error\":\"No such item in your list.\"}");
            return;
        }
        json(ex, 200, "{\"id\":" + Integer.parseInt(id) + ",\"deleted\":true}");
    }

    // ---- video events ----------------------------------------------------------------------------

    /**
     * ?appCode=..&_o=upcoming&_pp=..: the app's events, soonest live first, their times set from now by the data's
     * minute offsets; streams are StreamBackend's HLS streams.
     */
    private static void videoEvents(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = query(ex);
        String app = first(q, "appCode");
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(LocalServer.dataString("screens/video_events.json")).getAsJsonArray()) {
            JsonObject data = e.getAsJsonObject();
            boolean forApp = false;
            for (JsonElement code : data.getAsJsonArray("appCodes")) forApp |= code.getAsString().equals(app);
            if (app != null && !forApp) continue;
            JsonObject item = data.deepCopy();
            for (String key : new String[]{"startAt", "liveStartAt", "liveEndAt", "endAt"}) {
                String minutes = key.replace("At", "Minutes");
                item.addProperty(key, ISO.format(now.plus(item.get(minutes).getAsLong(), ChronoUnit.MINUTES)));
                item.remove(minutes);
            }
            item.addProperty("createdAt", str(item, "startAt"));
            item.addProperty("updatedAt", str(item, "startAt"));
            JsonArray livestreams = new JsonArray();
            if (item.has("stream")) {
                JsonObject assets = new JsonObject();
                assets.addProperty("hls", STREAM + "/live/video-" + str(item, "stream") + ".m3u8");
                JsonObject livestream = new JsonObject();
                livestream.add("assets", assets);
                livestreams.add(livestream);
                item.remove("stream");
            }
            item.add("eventsLivestreams", livestreams);
            for (JsonElement v : item.getAsJsonArray("videos")) {
                JsonObject video = v.getAsJsonObject();
                video.addProperty("videoUrl", STREAM + "/live/video-" + str(video, "stream") + ".m3u8");
                video.remove("stream");
            }
            item.remove("appCodes");
            items.add(item);
        }
        if ("upcoming".equals(first(q, "_o"))) items.sort(Comparator.comparing(i -> str(i, "liveStartAt")));
        int max = first(q, "_pp") != null ? Integer.parseInt(first(q, "_pp")) : items.size();
        JsonArray array = new JsonArray();
        items.stream().limit(max).forEach(array::add);
        JsonObject body = new JsonObject();
        body.add("items", array);
        json(ex, 200, body.toString());
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private static Map<String, List<String>> query(HttpExchange ex) {
        return LocalServer.pairs(ex.getRequestURI().getRawQuery());
    }


    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        LocalServer.respond(ex, code, "application/json; charset=utf-8", body);
    }
}
