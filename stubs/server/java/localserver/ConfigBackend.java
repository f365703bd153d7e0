/*
 * Local replacement for the framework's start-up servers, which can't be had: the config host (the app's XML
 * config, with Last-Modified / If-Modified-Since, and the crash report POST), the shared-settings file (served as
 * the same encrypted bytes the app bundles) and the adverts feed. The adverts' audio and tracking URLs point at
 * StreamBackend, which serves and records them. Requests and crash reports are recorded for tests to check.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConfigBackend {

    public static final String CONFIG_HOST = "apps1.config-host.example";
    public static final String CONFIG_PATH = "/startup/partner/stationapps/partner_app_android_config_9_0.xml";
    public static final String SHARED_SETTINGS_HOST = "config.example";
    public static final String SHARED_SETTINGS_PATH = "/startup/shared_settings_android.json.enc";
    public static final String ADS_HOST = "ads.listen.example";

    /** While true every route of this backend answers 503, as a server that is down. */
    public static volatile boolean down = false;
    /** Every request this backend answered: "METHOD host path?query -> code". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The crash reports received: their form fields. */
    public static final List<Map<String, String>> crashReports = Collections.synchronizedList(new ArrayList<>());

    private static volatile String config;
    private static volatile long configModified;

    private ConfigBackend() {
    }

    public static void register(LocalServer server) {
        setConfig(LocalServer.dataString("config/partner_app_android_config_9_0.xml"));
        server.route(CONFIG_HOST, CONFIG_PATH, ConfigBackend::config);
        server.route(CONFIG_HOST, "/crashreport", ConfigBackend::crashReport);
        server.route(SHARED_SETTINGS_HOST, SHARED_SETTINGS_PATH, ConfigBackend::sharedSettings);
        server.route(ADS_HOST, "/v1/adverts", ex -> serve(ex, "application/json", LocalServer.data("config/aim_adverts.json")));
    }

    /** Serves this config from now on, as newly modified (tests use it to serve other settings). */
    public static synchronized void setConfig(String xml) {
        config = xml;
        configModified = Math.max(configModified + 1000, Instant.now().getEpochSecond() * 1000);
    }

    /** Back to the served data file, the server up and nothing recorded. */
    public static void reset() {
        setConfig(LocalServer.dataString("config/partner_app_android_config_9_0.xml"));
        down = false;
        requests.clear();
        crashReports.clear();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + " " + ex.getRequestURI() + " -> " + code);
        LocalServer.respond(ex, code, type, body);
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean answerIfDown(HttpExchange ex) throws IOException {
        if (down) {
            reply(ex, 503, "text/plain", "down");
        }
        return down;
    }

    private static void serve(HttpExchange ex, String type, byte[] body) throws IOException {
        if (!answerIfDown(ex)) {
            reply(ex, 200, type, body);
        }
    }

    private static void config(HttpExchange ex) throws IOException {
        if (answerIfDown(ex)) {
            return;
        }
        long modified = configModified;
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                long sinceMs = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                if (modified <= sinceMs) {
                    reply(ex, 304, null, new byte[0]);
                    return;
                }
            } catch (RuntimeException ignored) {
                // not a date: send the config
            }
        }
        reply(ex, 200, "text/xml; charset=utf-8", config);
    }

    private static void sharedSettings(HttpExchange ex) throws IOException {
        if (answerIfDown(ex)) {
            return;
        }
        try {
            byte[] bundled = Files.readAllBytes(LocalServer.dataDir().resolve("../../src/main/res/raw/shared_settings_android_enc").normalize());
            reply(ex, 200, "application/octet-stream", bundled);
        } catch (IOException e) {
            reply(ex, 404, "text/plain", "no shared settings");
        }
    }

    private static void crashReport(HttpExchange ex) throws IOException {
        if (answerIfDown(ex)) {
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : LocalServer.body(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        crashReports.add(form);
        reply(ex, 200, "text/plain", "ok");
    }
}
