/*
 * Local replacement server: stands in for every backend the app and its SDKs call (app backend, config, streams,
 * search, subscriptions, video events, the SDK's web API), none of which can be had here. It is a proxy front on one
 * port: the JVM's http(s).proxyHost/Port settings point the app at it, plain HTTP requests arrive in absolute form and
 * HTTPS arrives as CONNECT tunnels, which it terminates with a self-signed certificate for the routed hosts (trusted
 * through javax.net.ssl.trustStore). Requests are then dispatched on Host and path to the backends named in BACKENDS,
 * each of which registers its routes and keeps its own state; their data files are in stubs/data.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class LocalServer {

    /** The backends, one class each: {@code public static void register(LocalServer server)}. Missing ones are skipped. */
    public static final String[] BACKENDS = {
            "localserver.ConfigBackend", "localserver.StreamBackend", "localserver.AppBackend",
            "localserver.ScreensBackend", "localserver.SdkBackend"};

    private static final String PASSWORD = "localserver";
    private static LocalServer instance;

    private final HttpServer http;
    private final ServerSocket front;
    private final List<Route> routes = new ArrayList<>();
    private SSLContext ssl;

    private static final class Route {
        final String host;
        final String prefix;
        final HttpHandler handler;

        Route(String host, String prefix, HttpHandler handler) {
            this.host = host;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    /** Starts the server once per JVM and points the JVM's proxy and trust settings at it. */
    public static synchronized LocalServer start() {
        if (instance == null) {
            try {
                instance = new LocalServer();
            } catch (Exception e) {
                throw new IllegalStateException("local server did not start", e);
            }
        }
        instance.applySettings();
        return instance;
    }

    private LocalServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "localserver-http")));
        http.start();
        for (String name : BACKENDS) {
            try {
                Class.forName(name).getMethod("register", LocalServer.class).invoke(null, this);
            } catch (ClassNotFoundException absent) {
                // that backend is not written
            }
        }
        ssl = sslFor(routedHosts());
        front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptLoop, "localserver-front").start();
    }

    public int port() {
        return front.getLocalPort();
    }

    /** The setting that points every HTTP(S) request of this JVM at the server. */
    private void applySettings() {
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("localserver.port", port);
    }

    /** Routes requests for {@code host} ("*" for any host) whose path starts with {@code pathPrefix}. */
    public synchronized void route(String host, String pathPrefix, HttpHandler handler) {
        routes.add(new Route(host.toLowerCase(), pathPrefix, handler));
        if (ssl != null && !host.equals("*") && !trustStore.toString().contains(Integer.toHexString(routedHosts().hashCode()))) {
            try {
                ssl = sslFor(routedHosts());
                applySettings();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private synchronized TreeSet<String> routedHosts() {
        TreeSet<String> hosts = new TreeSet<>();
        hosts.add("localhost");
        for (Route r : routes) {
            if (!r.host.equals("*")) {
                hosts.add(r.host);
            }
        }
        return hosts;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = ex.getRequestURI().getHost();
        }
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        Route best = null;
        synchronized (this) {
            for (Route r : routes) {
                if ((r.host.equals(host) || r.host.equals("*")) && path.startsWith(r.prefix)
                        && (best == null || r.prefix.length() > best.prefix.length()
                        || (r.prefix.length() == best.prefix.length() && best.host.equals("*")))) {
                    best = r;
                }
            }
        }
        try {
            if (best == null) {
                respond(ex, 404, "text/plain", ("no route for " + host + path).getBytes(StandardCharsets.UTF_8));
            } else {
                best.handler.handle(ex);
            }
        } catch (RuntimeException e) {
            respond(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- the proxy front -------------------------------------------------------------------------------------

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket s = front.accept();
                daemon(() -> serve(s), "localserver-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            byte[] head = readHead(in);
            if (head == null) {
                client.close();
                return;
            }
            String first = new String(head, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
            if (first.startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
                SSLContext context;
                synchronized (this) {
                    context = ssl;
                }
                SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(client, null, client.getPort(), true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                pipe(tls, tls.getInputStream(), null);
            } else {
                pipe(client, in, head);
            }
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
                // closed
            }
        }
    }

    /** Joins a client connection to the internal HTTP server, both ways. */
    private void pipe(Socket client, InputStream clientIn, byte[] already) throws IOException {
        Socket inner = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
        OutputStream innerOut = inner.getOutputStream();
        if (already != null) {
            innerOut.write(already);
            innerOut.flush();
        }
        Thread up = daemon(() -> copy(clientIn, innerOut, inner), "localserver-up");
        up.start();
        copy(inner.getInputStream(), client.getOutputStream(), client);
        inner.close();
    }

    private static void copy(InputStream in, OutputStream out, Socket closeAfter) {
        byte[] buf = new byte[16384];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the other side closed
        }
        try {
            closeAfter.close();
        } catch (IOException ignored) {
            // closed
        }
    }

    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        int state = 0;
        while ((c = in.read()) >= 0) {
            b.write(c);
            state = (c == '\r' && (state == 0 || state == 2)) ? state + 1 : (c == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
            if (state == 4) {
                return b.toByteArray();
            }
        }
        return null;
    }

    // ---- TLS -------------------------------------------------------------------------------------------------

    private Path trustStore;

    /** A self-signed certificate for the routed hosts, made with the JDK's keytool, and a trust store holding it. */
    private SSLContext sslFor(TreeSet<String> hosts) throws Exception {
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "localserver-tls-" + Integer.toHexString(hosts.hashCode()));
        Path keys = dir.resolve("server.p12");
        Path cert = dir.resolve("server.cer");
        trustStore = dir.resolve("trust.p12");
        if (!Files.exists(trustStore)) {
            Files.createDirectories(dir);
            Files.deleteIfExists(keys);
            StringBuilder san = new StringBuilder();
            for (String h : hosts) {
                san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(h);
            }
            san.append(",ip:127.0.0.1");
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localserver", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", keys.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "server", "-keystore", keys.toString(), "-storepass", PASSWORD, "-file", cert.toString());
            Path tmp = dir.resolve("trust.tmp");
            Files.deleteIfExists(tmp);
            keytool("-importcert", "-noprompt", "-alias", "localserver", "-file", cert.toString(), "-storetype", "PKCS12",
                    "-keystore", tmp.toString(), "-storepass", PASSWORD);
            Files.move(tmp, trustStore);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    // ---- helpers for the backends ----------------------------------------------------------------------------

    /** stubs/data/NAME: the backends' data files. */
    public static byte[] data(String name) {
        try {
            return Files.readAllBytes(dataDir().resolve(name));
        } catch (IOException e) {
            throw new IllegalArgumentException("no data file " + name, e);
        }
    }

    public static String dataString(String name) {
        return new String(data(name), StandardCharsets.UTF_8);
    }

    public static Path dataDir() {
        File dir = new File(System.getProperty("user.dir"));
        while (dir != null && !new File(dir, "stubs/data").isDirectory()) {
            dir = dir.getParentFile();
        }
        return dir == null ? Paths.get("stubs/data") : dir.toPath().resolve("stubs/data");
    }

    /** The decoded pairs of a query string or form body, each name with its values in order. */
    public static Map<String, List<String>> pairs(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return map;
    }

    /** The first value of a name in {@link #pairs}, or null. */
    public static String first(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void respond(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        if (ex.getResponseHeaders().getFirst("Date") == null) {
            ex.getResponseHeaders().set("Date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
        }
        boolean noBody = code == 204 || code == 304 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, noBody ? -1 : body.length);
        if (!noBody) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    public static void respond(HttpExchange ex, int code, String contentType, String body) throws IOException {
        respond(ex, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        // a failure of the server is not the app's crash: keep it away from the app's crash handler
        t.setUncaughtExceptionHandler((thread, e) -> System.err.println("localserver: " + e));
        return t;
    }
}
