/*
 * Local replacement for the app's own backend (host of the config's all/apiSslUrl), its user-profile service
 * (all/shepherdApiUrl) and the Amazon sign-in and Alexa skill endpoints the account linking calls, none of which
 * can be had. It keeps what the real services would: the accounts (registered here), their sessions and tokens, the
 * password resets asked for, the account-linking codes, and Amazon's consent codes and tokens. Stations, texts,
 * promo blocks and premium texts come from stubs/data/app; the track on air rotates through app/tracks.json by the
 * clock, so now playing, the station list and the recent tracks agree. Premium is never bought here: an account is
 * "inactive" until a test sets it.
 */
package localserver;

import static localserver.LocalServer.first;
import static localserver.LocalServer.pairs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AppBackend {

    public static final String HOST = "api.listen.example";
    public static final String PROFILE_HOST = "shepherd.listen.example";
    public static final String AMAZON_HOST = "api.amazon.com";
    public static final String AMAZON_WEB_HOST = "www.amazon.com";
    public static final String ALEXA_HOST = "api.eu.amazonalexa.com";
    public static final String APP_ID = "mgc_and";
    /** Lifetime of a session, in seconds. */
    public static final long SESSION_SECONDS = 30L * 24 * 3600;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A registered user. */
    public static final class Account {
        public final int id;
        public final String email;
        public final String fullname;
        public final String gender;
        public volatile String age;
        String password;
        public volatile String premiumState = "inactive";
        public volatile boolean trialUsed = false;
        public volatile String paymentSource;
        public volatile String expiresAt;

        Account(int id, String email, String fullname, String gender, String age, String password) {
            this.id = id;
            this.email = email;
            this.fullname = fullname;
            this.gender = gender;
            this.age = age;
            this.password = password;
        }
    }

    private static final class Session {
        final Account account;
        final long expiry;

        Session(Account account, long expiry) {
            this.account = account;
            this.expiry = expiry;
        }
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, Session> sessions = new LinkedHashMap<>();
    private static final Map<String, Account> linkCodes = new LinkedHashMap<>();
    private static final Map<String, String> amazonCodes = new LinkedHashMap<>();
    private static final Map<String, String> amazonTokens = new LinkedHashMap<>();
    private static final List<String> amazonRefreshTokens = new ArrayList<>();
    /** The e-mail addresses a password reset was sent to, oldest first. */
    public static final List<String> resets = Collections.synchronizedList(new ArrayList<>());
    /** The accounts whose Alexa skill is enabled, by e-mail. */
    public static final List<String> alexaEnabled = Collections.synchronizedList(new ArrayList<>());
    private static int nextId = 1000;
    /** While true the init call answers 503, as a backend that is down. */
    public static volatile boolean down = false;
    /** The init data served instead of app/init.xml while a test sets it (reset() keeps it, as startMain calls that). */
    public static volatile String initData;

    private AppBackend() {
    }

    public static void register(LocalServer server) {
        server.route(HOST, "/init/", AppBackend::init);
        server.route(HOST, "/register/", AppBackend::register);
        server.route(HOST, "/verify/", AppBackend::verify);
        server.route(HOST, "/login/", AppBackend::login);
        server.route(HOST, "/logout/", AppBackend::logout);
        server.route(HOST, "/reset/", AppBackend::reset);
        server.route(HOST, "/makeToken/", AppBackend::makeToken);
        server.route(HOST, "/premiumStatusForUser", AppBackend::premiumStatus);
        server.route(HOST, "/premium/app/", ex -> json(ex, 200, LocalServer.dataString("app/premium_info.json")));
        server.route(HOST, "/languages/", ex -> json(ex, 200, LocalServer.dataString("app/languages.json")));
        server.route(HOST, "/stationlist", AppBackend::stationList);
        server.route(HOST, "/nowplaying/", AppBackend::nowPlaying);
        server.route(HOST, "/playlist", AppBackend::playlist);
        server.route(HOST, "/nearbyStations/", AppBackend::nearbyStations);
        server.route(HOST, "/blocks/", AppBackend::blocks);
        server.route(HOST, "/authorizationCode", AppBackend::authorizationCode);
        server.route(PROFILE_HOST, "/users/", AppBackend::profile);
        server.route(AMAZON_WEB_HOST, "/ap/oa", AppBackend::amazonConsent);
        server.route(AMAZON_HOST, "/auth/o2/token", AppBackend::amazonToken);
        server.route(ALEXA_HOST, "/v1/users/~current/skills/", AppBackend::alexaEnable);
    }

    // ---- accounts and sessions -------------------------------------------------------------------

    /** Registers an account as the register call does (tests use it to start from a known user). */
    public static synchronized Account addAccount(String email, String password, String fullname) {
        Account account = new Account(nextId++, email.toLowerCase(), fullname, "", "", password);
        accounts.put(account.email, account);
        return account;
    }

    public static synchronized Account account(String email) {
        return accounts.get(email.toLowerCase());
    }

    /** A new session token for the account, as a sign-in gives. */
    public static synchronized String newSession(Account account) {
        String token = randomHex(20);
        sessions.put(token, new Session(account, System.currentTimeMillis() / 1000 + SESSION_SECONDS));
        return token;
    }

    /** The account whose live session this token is, or null (the other services' sign-in check). */
    public static synchronized Account accountFor(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s == null || s.expiry < System.currentTimeMillis() / 1000 ? null : s.account;
    }

    /** Forgets every account, session, code and record. */
    public static synchronized void reset() {
        accounts.clear();
        sessions.clear();
        linkCodes.clear();
        amazonCodes.clear();
        amazonTokens.clear();
        amazonRefreshTokens.clear();
        resets.clear();
        alexaEnabled.clear();
    }

    private static synchronized Session session(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        Session s = token == null ? null : sessions.get(token);
        if (s != null && s.expiry < System.currentTimeMillis() / 1000) {
            sessions.remove(token);
            s = null;
        }
        return s;
    }

    /** Every answer to a request with a live session carries the session on; without one, none. */
    private static void sendSession(HttpExchange ex, String token) {
        Session s;
        synchronized (AppBackend.class) {
            s = sessions.get(token);
        }
        if (s != null) {
            ex.getResponseHeaders().set("X-Authorization", token);
            ex.getResponseHeaders().set("X-Authorization-Expiry", String.valueOf(s.expiry));
        }
    }

    private static void keepSession(HttpExchange ex) {
        if (session(ex) != null) {
            sendSession(ex, ex.getRequestHeaders().getFirst("Authorization"));
        }
    }

    // ---- the app backend --------------------------------------------------------------------------

    /** init/{device}/{appId}/{location}/{userId}/{advertisingId}[/{fingerprint},{link}]/{carrier} */
    private static void init(HttpExchange ex) throws IOException {
        if (down) {
            LocalServer.respond(ex, 503, "text/plain", "down");
            return;
        }
        String[] p = segments(ex, "/init/");
        // An empty carrier (no network operator) leaves its segment empty.
        if (p.length < 5 || !APP_ID.equals(p[1])) {
            xml(ex, "<error message=\"This app is not known here.\"/>");
            return;
        }
        Session s = session(ex);
        keepSession(ex);
        String xml = initXml(s != null ? String.valueOf(s.account.id) : "-1", null);
        // the web link the app was opened with ({link}, up to the carrier): the answer names the app link it stands for
        String path = ex.getRequestURI().getRawPath();
        String appLink = ScreensBackend.appLink(path.substring(path.lastIndexOf(',') + 1, path.lastIndexOf('/')));
        if (appLink != null) {
            xml = xml.replace("<settings>", "<settings>\n        <deeplink>" + escape(appLink) + "</deeplink>");
        }
        xml(ex, xml);
    }

    /** The init data with the user's id, and the given message on the root element. */
    private static String initXml(String userId, String message) {
        String xml = initData != null ? initData : LocalServer.dataString("app/init.xml");
        int root = xml.indexOf("<init");
        int end = xml.indexOf('>', root);
        String open = message == null ? xml.substring(root, end) : "<init message=\"" + escape(message) + "\"";
        return xml.substring(0, root) + open + ">\n    <userID>" + userId + "</userID>" + xml.substring(end + 1);
    }

    private static void register(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String email = form.getOrDefault("email", "").trim().toLowerCase();
        String password = form.getOrDefault("password", "");
        String name = form.getOrDefault("fullname", "").trim();
        String error = null;
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error = "Please enter a valid email address.";
        } else if (password.length() < 6) {
            error = "Your password needs at least 6 characters.";
        } else if (name.isEmpty()) {
            error = "Please enter your name.";
        }
        Account account = null;
        synchronized (AppBackend.class) {
            if (error == null && accounts.containsKey(email)) {
                error = "There is already an account for " + email + ".";
            }
            if (error == null) {
                account = new Account(nextId++, email, name, form.getOrDefault("gender", ""), form.getOrDefault("age", ""), password);
                accounts.put(email, account);
            }
        }
        if (account == null) {
            xml(ex, "<error message=\"" + escape(error) + "\"/>");
            return;
        }
        sendSession(ex, newSession(account));
        xml(ex, "<init message=\"Welcome, " + escape(account.fullname) + "!\">\n    <userID>" + account.id + "</userID>\n</init>");
    }

    /** verify/{device}/{appId}/{email}: is there an account for the address */
    private static void verify(HttpExchange ex) throws IOException {
        String[] p = segments(ex, "/verify/");
        boolean exists = p.length >= 3 && account(p[2]) != null;
        keepSession(ex);
        xml(ex, "<verify exists=\"" + (exists ? "yes" : "no") + "\"/>");
    }

    private static void login(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        Account account = account(form.getOrDefault("email", ""));
        if (account == null || !account.password.equals(form.get("password"))) {
            xml(ex, "<error message=\"The email or password is not right.\"/>");
            return;
        }
        sendSession(ex, newSession(account));
        xml(ex, "<init message=\"Welcome back, " + escape(account.fullname) + "!\">\n    <userID>" + account.id + "</userID>\n</init>");
    }

    /** logout/{device}/{appId}/{sessionKey}: ends the session; the answer carries none */
    private static void logout(HttpExchange ex) throws IOException {
        String[] p = segments(ex, "/logout/");
        Session s = session(ex);
        if (s == null || p.length < 3) {
            xml(ex, "<error message=\"You are not logged in.\"/>");
            return;
        }
        synchronized (AppBackend.class) {
            sessions.remove(ex.getRequestHeaders().getFirst("Authorization"));
            sessions.remove(p[2]);
        }
        xml(ex, "<logout message=\"You are now logged out.\"/>");
    }

    /** reset/{device}/{appId}/{email}: sends a password reset link to the address */
    private static void reset(HttpExchange ex) throws IOException {
        String[] p = segments(ex, "/reset/");
        Account account = p.length >= 3 ? account(p[2]) : null;
        keepSession(ex);
        if (account == null) {
            xml(ex, "<error message=\"We could not find an account for that email address.\"/>");
            return;
        }
        resets.add(account.email);
        xml(ex, "<init message=\"We have sent a link to reset your password to " + escape(account.email) + ".\"/>");
    }

    /** makeToken/{sso}/{device}: a session of the web site signs the app in as the same user */
    private static void makeToken(HttpExchange ex) throws IOException {
        String[] p = segments(ex, "/makeToken/");
        Session web;
        synchronized (AppBackend.class) {
            web = p.length >= 1 ? sessions.get(p[0]) : null;
        }
        if (web == null || web.expiry < System.currentTimeMillis() / 1000) {
            json(ex, 200, "{\"success\":false,\"error\":\"This sign-in link is no longer valid.\"}");
            return;
        }
        sendSession(ex, newSession(web.account));
        json(ex, 200, "{\"success\":true,\"error\":null}");
    }

    private static void premiumStatus(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null) {
            json(ex, 401, "{\"error\":\"Not logged in\"}");
            return;
        }
        JsonObject status = new JsonObject();
        status.addProperty("state", s.account.premiumState);
        status.addProperty("trial_used", s.account.trialUsed);
        status.addProperty("payment_source", s.account.paymentSource);
        status.addProperty("expires_at", s.account.expiresAt);
        json(ex, 200, status.toString());
    }

    private static void authorizationCode(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null || !"POST".equals(ex.getRequestMethod())) {
            json(ex, 401, "{\"error\":\"Not logged in\"}");
            return;
        }
        String code = randomHex(12);
        synchronized (AppBackend.class) {
            linkCodes.put(code, s.account);
        }
        json(ex, 200, "{\"oAuth2AuthorizationCode\":\"" + code + "\"}");
    }

    /** users/{userId}: the profile, to its owner only */
    private static void profile(HttpExchange ex) throws IOException {
        String[] p = segments(ex, "/users/");
        Session s = session(ex);
        if (s == null || p.length < 1 || !p[0].equals(String.valueOf(s.account.id))) {
            json(ex, 401, "{\"status\":\"error\",\"code\":401,\"message\":\"Not allowed\"}");
            return;
        }
        Account a = s.account;
        JsonObject profile = new JsonObject();
        profile.addProperty("id", String.valueOf(a.id));
        profile.addProperty("email", a.email);
        profile.addProperty("firstName", a.fullname.split(" ")[0]);
        profile.addProperty("gender", a.gender);
        profile.addProperty("age", a.age);
        JsonObject misc = new JsonObject();
        misc.addProperty("premiumTrialUsed", a.trialUsed ? "1" : "0");
        misc.addProperty("premiumState", a.premiumState);
        misc.addProperty("hash", sha256(a.email));
        JsonObject body = new JsonObject();
        body.addProperty("status", "ok");
        body.addProperty("code", 0);
        body.addProperty("message", "");
        body.add("profile", profile);
        body.add("miscellaneous", misc);
        json(ex, 200, body.toString());
    }

    // ---- stations and what they play ------------------------------------------------------------

    private static JsonObject stationData() {
        return JsonParser.parseString(LocalServer.dataString("app/stations.json")).getAsJsonObject();
    }

    /**
     * stationlist[/{region}]?AppCode=..&StationType[]=..&StationCode=..&include=brand,stationRelated&_o=az: the
     * stations, each with what is on air and playing now and its brand (include=brand or not, as the app reads the
     * brand in every list).
     */
    private static void stationList(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = query(ex);
        JsonObject data = stationData();
        JsonObject brands = data.getAsJsonObject("brands");
        List<String> include = new ArrayList<>();
        for (String i : q.getOrDefault("include", Collections.emptyList())) {
            Collections.addAll(include, i.split(","));
        }
        String appCode = first(q, "AppCode");
        String code = first(q, "StationCode");
        List<String> types = q.get("StationType[]");
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("stations")) {
            JsonObject station = e.getAsJsonObject();
            if (appCode != null && !appCode.equals(str(station, "appCode"))) continue;
            if (code != null && !code.equals(str(station, "stationCode"))) continue;
            if (types != null && !types.contains(str(station, "stationType"))) continue;
            result.add(listed(station, brands, include.contains("stationRelated") ? data : null));
        }
        if ("az".equals(first(q, "_o"))) {
            result.sort((a, b) -> str(a, "stationName").compareToIgnoreCase(str(b, "stationName")));
        }
        JsonArray array = new JsonArray();
        result.forEach(array::add);
        json(ex, 200, array.toString());
    }

    /** A station as listed: server-only fields out, on air, now playing and brand in. */
    private static JsonObject listed(JsonObject station, JsonObject brands, JsonObject related) {
        JsonObject s = station.deepCopy();
        s.remove("appCode");
        s.remove("schedule");
        s.remove("relatedCodes");
        if (s.has("stationSplits")) {
            for (JsonElement split : s.getAsJsonArray("stationSplits")) {
                split.getAsJsonObject().remove("latitude");
                split.getAsJsonObject().remove("longitude");
            }
        }
        JsonObject onAir = onAir(station);
        if (onAir != null) s.add("stationOnAir", onAir);
        Track t = trackAt(station, System.currentTimeMillis());
        JsonObject np = new JsonObject();
        np.addProperty("nowPlayingTrack", t.title);
        np.addProperty("nowPlayingArtist", t.artist);
        np.addProperty("nowPlayingImage", t.image);
        np.addProperty("nowPlayingSmallImage", t.image);
        np.addProperty("nowPlayingTime", TIME.format(t.start));
        np.addProperty("nowPlayingDuration", t.duration);
        s.add("stationNowPlaying", np);
        if (brands.has(str(station, "stationBrandCode"))) {
            JsonObject b = new JsonObject();
            b.addProperty("brandCode", str(station, "stationBrandCode"));
            b.addProperty("brandName", brands.get(str(station, "stationBrandCode")).getAsString());
            s.add("brand", b);
        }
        if (related != null) {
            JsonArray list = new JsonArray();
            for (JsonElement codeElement : station.has("relatedCodes") ? station.getAsJsonArray("relatedCodes") : new JsonArray()) {
                for (JsonElement other : related.getAsJsonArray("stations")) {
                    if (codeElement.getAsString().equals(str(other.getAsJsonObject(), "stationCode"))) {
                        list.add(listed(other.getAsJsonObject(), brands, null));
                    }
                }
            }
            s.add("stationRelated", list);
        }
        return s;
    }

    /** The programme on air now, from the station's daily schedule ({title, image, startHour, hours}). */
    private static JsonObject onAir(JsonObject station) {
        if (!station.has("schedule")) return null;
        LocalDateTime now = LocalDateTime.now();
        for (JsonElement e : station.getAsJsonArray("schedule")) {
            JsonObject slot = e.getAsJsonObject();
            LocalDateTime start = LocalDate.now().atTime(LocalTime.of(slot.get("startHour").getAsInt(), 0));
            int hours = slot.get("hours").getAsInt();
            if (!now.isBefore(start) && now.isBefore(start.plusHours(hours))) {
                JsonObject onAir = new JsonObject();
                onAir.addProperty("episodeTitle", str(slot, "title"));
                onAir.addProperty("episodeImageUrl", str(slot, "image"));
                onAir.addProperty("episodeStart", TIME.format(start));
                onAir.addProperty("episodeDuration", hours * 3600);
                onAir.addProperty("episodeIsSkippable", false);
                return onAir;
            }
        }
        return null;
    }

    private static final class Track {
        int number;
        String title;
        String artist;
        String image;
        int duration;
        LocalDateTime start;
    }

    /**
     * Each station plays app/tracks.json round the clock, starting at its own offset in the list, so
     * the track at any moment follows from the time alone.
     */
    private static Track trackAt(JsonObject station, long epochMs) {
        JsonArray tracks = JsonParser.parseString(LocalServer.dataString("app/tracks.json")).getAsJsonArray();
        long cycle = 0;
        for (JsonElement t : tracks) cycle += t.getAsJsonObject().get("duration").getAsInt();
        int offset = station.has("trackOffset") ? station.get("trackOffset").getAsInt() : 0;
        long secs = epochMs / 1000;
        long inCycle = Math.floorMod(secs + offset * 60L, cycle);
        long cycleStart = secs - inCycle;
        long at = 0;
        for (int i = 0; i < tracks.size(); i++) {
            JsonObject t = tracks.get(i).getAsJsonObject();
            int d = t.get("duration").getAsInt();
            if (inCycle < at + d) {
                Track track = new Track();
                track.number = (int) ((cycleStart / cycle * tracks.size() + i) % 1000000) + 1;
                track.title = str(t, "title");
                track.artist = str(t, "artist");
                track.image = str(t, "image");
                track.duration = d;
                track.start = LocalDateTime.ofInstant(Instant.ofEpochSecond(cycleStart + at), ZoneId.systemDefault());
                return track;
            }
            at += d;
        }
        throw new IllegalStateException("no tracks");
    }

    private static JsonObject station(String code) {
        for (JsonElement e : stationData().getAsJsonArray("stations")) {
            JsonObject s = e.getAsJsonObject();
            if (code.equals(str(s, "stationCode"))) return s;
            if (s.has("stationSplits")) {
                for (JsonElement split : s.getAsJsonArray("stationSplits")) {
                    if (code.equals(str(split.getAsJsonObject(), "stationCode"))) return s;
                }
            }
        }
        return null;
    }

    /** nowplaying/{stationCode} */
    private static void nowPlaying(HttpExchange ex) throws IOException {
        String[] p = segments(ex, "/nowplaying/");
        JsonObject station = p.length > 0 ? station(p[0]) : null;
        if (station == null) {
            json(ex, 404, "{\"error\":\"No such station\"}");
            return;
        }
        Track t = trackAt(station, System.currentTimeMillis());
        JsonObject item = new JsonObject();
        item.addProperty("EventId", t.number);
        item.addProperty("TrackTitle", t.title);
        item.addProperty("ArtistName", t.artist);
        item.addProperty("ImageUrl", t.image);
        item.addProperty("ImageUrlSmall", t.image);
        item.addProperty("eventStart", TIME.format(t.start));
        item.addProperty("eventFinish", TIME.format(t.start.plusSeconds(t.duration)));
        json(ex, 200, item.toString());
    }

    /**
     * playlist?StationCode=..&from=yyyy-MM-dd: the tracks that finished since then, newest first;
     * playlist?ScheduleId=..: the tracks its station played during that listen-again episode
     */
    private static void playlist(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = query(ex);
        JsonArray list = new JsonArray();
        JsonObject episode = first(q, "ScheduleId") != null ? ScreensBackend.audible(first(q, "ScheduleId")) : null;
        String code = episode != null ? str(episode.getAsJsonObject("listenagain"), "scheduleStationCode") : first(q, "StationCode");
        JsonObject station = code != null ? station(code) : null;
        if (station != null) {
            String from = first(q, "from");
            long fromMs = (from != null ? LocalDate.parse(from.substring(0, 10)) : LocalDate.now()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long now = System.currentTimeMillis();
            if (episode != null) {
                fromMs = LocalDateTime.parse(str(episode, "published_at"), TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                now = Math.min(now, fromMs + episode.get("duration").getAsLong() * 1000);
            }
            Track t = trackAt(station, now);
            long start = t.start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            while (start > fromMs) {
                Track previous = trackAt(station, start - 1000);
                JsonObject item = new JsonObject();
                item.addProperty("nowPlayingTrackId", previous.number);
                item.addProperty("nowPlayingTrack", previous.title);
                item.addProperty("nowPlayingArtist", previous.artist);
                item.addProperty("nowPlayingSmallImage", previous.image);
                item.addProperty("nowPlayingTime", TIME.format(previous.start));
                item.addProperty("nowPlayingDuration", previous.duration);
                list.add(item);
                start = previous.start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
        }
        json(ex, 200, list.toString());
    }

    /**
     * nearbyStations/{stationCode}?coordinates[lat]=..&coordinates[lon]=.. : the station's regional variants
     * nearest first; by IP address (userIp=..) there is no position, so all of them by name.
     */
    private static void nearbyStations(HttpExchange ex) throws IOException {
        String[] p = segments(ex, "/nearbyStations/");
        Map<String, List<String>> q = query(ex);
        JsonObject station = p.length > 0 ? station(p[0]) : null;
        JsonArray result = new JsonArray();
        if (station != null && station.has("stationSplits")) {
            String lat = first(q, "coordinates[lat]");
            String lon = first(q, "coordinates[lon]");
            List<JsonObject> splits = new ArrayList<>();
            for (JsonElement e : station.getAsJsonArray("stationSplits")) {
                JsonObject split = e.getAsJsonObject();
                JsonObject near = new JsonObject();
                near.addProperty("stationCode", str(split, "stationCode"));
                near.addProperty("distance", lat == null || lon == null ? 0 : distanceKm(Double.parseDouble(lat), Double.parseDouble(lon),
                        split.get("latitude").getAsDouble(), split.get("longitude").getAsDouble()));
                near.addProperty("name", str(split, "stationName"));
                splits.add(near);
            }
            splits.sort((a, b) -> a.get("distance").getAsDouble() != b.get("distance").getAsDouble()
                    ? Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble())
                    : str(a, "name").compareTo(str(b, "name")));
            for (JsonObject near : splits) {
                near.remove("name");
                result.add(near);
            }
        }
        json(ex, 200, result.toString());
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 10) / 10.0;
    }

    /** blocks/{brandCode}/{appId}: the brand's promo blocks that are published and not expired */
    private static void blocks(HttpExchange ex) throws IOException {
        String[] p = segments(ex, "/blocks/");
        JsonObject data = JsonParser.parseString(LocalServer.dataString("app/blocks.json")).getAsJsonObject();
        JsonArray live = new JsonArray();
        String now = TIME.format(LocalDateTime.now());
        for (JsonElement e : data.getAsJsonArray("data")) {
            JsonObject block = e.getAsJsonObject();
            if (p.length > 0 && block.has("brand_code") && !p[0].equals(str(block, "brand_code"))) continue;
            if (block.has("published_at") && str(block, "published_at").compareTo(now) > 0) continue;
            if (block.has("expires_at") && str(block, "expires_at").compareTo(now) < 0) continue;
            live.add(block);
        }
        JsonObject body = new JsonObject();
        body.add("data", live);
        json(ex, 200, body.toString());
    }

    // ---- Amazon sign-in and the Alexa skill ----------------------------------------------------

    private static JsonObject alexaClient(String clientId) {
        for (JsonElement e : JsonParser.parseString(LocalServer.dataString("app/alexa_clients.json")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("clientId").getAsString().equals(clientId)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Amazon's consent page, with the user consenting: back to the redirect URI with a code and the state. */
    private static void amazonConsent(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = query(ex);
        JsonObject client = alexaClient(String.valueOf(first(q, "client_id")));
        String redirect = first(q, "redirect_uri");
        if (client == null || redirect == null || !redirect.equals(str(client, "redirectUri"))) {
            LocalServer.respond(ex, 400, "text/plain", "unknown client or redirect");
            return;
        }
        String code = randomHex(10);
        synchronized (AppBackend.class) {
            amazonCodes.put(code, str(client, "clientId"));
        }
        ex.getResponseHeaders().set("Location", redirect + "?code=" + code + "&scope=" + URLEncoder.encode("alexa::skills:account_linking", StandardCharsets.UTF_8)
                + "&state=" + first(q, "state"));
        LocalServer.respond(ex, 302, "text/plain", "");
    }

    /** Amazon's token endpoint: a consent code or a refresh token for tokens, for a known client with its secret. */
    private static void amazonToken(HttpExchange ex) throws IOException {
        JsonObject req = JsonParser.parseString(LocalServer.body(ex)).getAsJsonObject();
        JsonObject client = alexaClient(String.valueOf(str(req, "client_id")));
        if (client == null || !str(client, "clientSecret").equals(str(req, "client_secret"))) {
            json(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        boolean granted;
        synchronized (AppBackend.class) {
            if ("authorization_code".equals(str(req, "grant_type"))) {
                granted = str(client, "clientId").equals(amazonCodes.remove(String.valueOf(str(req, "code"))))
                        && str(client, "redirectUri").equals(str(req, "redirect_uri"));
            } else {
                granted = "refresh_token".equals(str(req, "grant_type")) && amazonRefreshTokens.remove(String.valueOf(str(req, "refresh_token")));
            }
        }
        if (!granted) {
            json(ex, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = "Atza|" + randomHex(16);
        String refresh = "Atzr|" + randomHex(16);
        synchronized (AppBackend.class) {
            amazonTokens.put(access, str(client, "skillId"));
            amazonRefreshTokens.add(refresh);
        }
        json(ex, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
    }

    /** v1/users/~current/skills/{skillId}/enablement: links the skill to the account the backend's code names */
    private static void alexaEnable(HttpExchange ex) throws IOException {
        String[] p = segments(ex, "/v1/users/~current/skills/");
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String skill;
        synchronized (AppBackend.class) {
            skill = auth.startsWith("Bearer ") ? amazonTokens.get(auth.substring(7)) : null;
        }
        if (skill == null || p.length < 2 || !skill.equals(p[0]) || !"enablement".equals(p[1])) {
            json(ex, 401, "{\"message\":\"Not authorised for this skill\"}");
            return;
        }
        JsonObject req = JsonParser.parseString(LocalServer.body(ex)).getAsJsonObject();
        JsonObject link = req.getAsJsonObject("accountLinkRequest");
        Account account;
        synchronized (AppBackend.class) {
            account = link == null ? null : linkCodes.remove(String.valueOf(str(link, "authCode")));
        }
        if (account == null) {
            json(ex, 400, "{\"message\":\"The account linking code is not valid\"}");
            return;
        }
        alexaEnabled.add(account.email);
        json(ex, 200, "{\"skill\":{\"stage\":\"" + str(req, "stage") + "\",\"id\":\"" + skill + "\"},\"status\":\"ENABLED\",\"accountLink\":{\"status\":\"LINKED\"}}");
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The decoded path segments after the prefix. */
    private static String[] segments(HttpExchange ex, String prefix) {
        String path = ex.getRequestURI().getRawPath().substring(prefix.length());
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        }
        return out.toArray(new String[0]);
    }

    private static Map<String, List<String>> query(HttpExchange ex) {
        return pairs(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        pairs(LocalServer.body(ex)).forEach((k, v) -> form.put(k, v.get(0)));
        return form;
    }



    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        LocalServer.respond(ex, 200, "text/xml; charset=utf-8", body);
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        LocalServer.respond(ex, code, "application/json; charset=utf-8", body);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
