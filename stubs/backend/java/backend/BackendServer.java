// Stand-in for the company backend, which can't be had: a small working replacement for tests and local runs.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPS server answering POST /backend/{db}/{page} (any page) with form-encoded UTF-8 pairs and a JSON reply
 * {success, msg, data}, dispatched on the {@code action} parameter to an {@link ActionHandler}. Listens on the
 * loopback address only.
 *
 * <p>Key: a PKCS12 key store made at build time (pom.xml, stubs/backend/keys.xml), by default
 * target/backend-keys/backend.p12 with password "changeit"; system properties {@code backend.keystore} and
 * {@code backend.keystorePassword} override them.
 */
public final class BackendServer {

    public static final String DEFAULT_KEYSTORE = "target/backend-keys/backend.p12";
    public static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";

    private final BackendData data;
    private final Map<String, ActionHandler> handlers = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final ExecutorService executor;

    private BackendServer(int port, BackendData data, SSLContext ssl) throws IOException {
        this.data = data;
        handlers.put("login", new LoginHandler());
        handlers.put("sync", new SyncHandler());
        handlers.put("sync_tables", new SyncTablesHandler());
        handlers.put("change_password", new ChangePasswordHandler());
        handlers.put("confirm_password", new ConfirmPasswordHandler());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        PageHandler pages = new PageHandler(data);
        server.createContext("/backend/", ex -> { if (!pages.serve(ex)) exchange(ex); });
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
    }

    /** Loads the data file and starts listening on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port, File dataFile) throws IOException {
        BackendServer s = new BackendServer(port, BackendData.load(dataFile), sslContext());
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public BackendData getData() {
        return data;
    }

    /** Adds or replaces the handler of an action. */
    public void register(String action, ActionHandler handler) {
        handlers.put(action, handler);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static JSONObject ok(JSONObject data) {
        return reply(true, "", data);
    }

    public static JSONObject fail(String msg) {
        return reply(false, msg, null);
    }

    private static JSONObject reply(boolean success, String msg, JSONObject data) {
        try {
            JSONObject r = new JSONObject().put("success", success).put("msg", msg);
            return data == null ? r : r.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers one request as the app would see it (no HTTP involved); used by the server and by tests. */
    public JSONObject handle(BackendRequest request) {
        String expectedDb = data.database();
        if (expectedDb != null && !expectedDb.equals(request.db))
            return fail("Base de datos desconocida: " + request.db);
        String action = request.param("action");
        ActionHandler handler = action == null ? null : handlers.get(action);
        if (handler == null) return fail("unknown action");
        try {
            synchronized (data) {
                JSONObject reply = handler.handle(request, data);
                data.save(); // the data file keeps what the app sent
                return reply;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return fail("Error interno del servidor: " + e);
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            // path: /backend/{db}/{page...}; the page may be empty or hold more slashes
            String[] parts = ex.getRequestURI().getPath().substring("/backend/".length()).split("/", 2);
            if (parts[0].isEmpty()) {
                reply(ex, 404, fail("not found"));
            } else if ("GET".equals(ex.getRequestMethod()) && parts.length > 1 && parts[1].startsWith("files/")) {
                FileHandler.serve(ex, data, parts[1]);
            } else if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, fail("POST only"));
            } else {
                Map<String, String> params = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                BackendRequest req = new BackendRequest(parts[0], parts.length > 1 ? parts[1] : "", params);
                reply(ex, 200, handle(req));
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Parses "a=1&b=x+y" (URLEncoder style, UTF-8); a repeated name keeps its last value. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        if (body.isEmpty()) return out;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("backend.keystore", DEFAULT_KEYSTORE);
        char[] pass = System.getProperty("backend.keystorePassword", DEFAULT_KEYSTORE_PASSWORD).toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw new IOException("backend key store " + new File(path).getAbsolutePath()
                    + " not readable (made by mvn generate-test-resources): " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IOException("backend key store " + path + ": " + e, e);
        }
    }

    /** Standalone: {@code BackendServer [port [dataFile]]}, defaults 8443 and stubs/backend/data.json. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/backend/data.json");
        BackendServer s = start(port, dataFile);
        System.out.println("backend stub: https://localhost:" + s.getPort() + "/backend/{db}/{page} (data "
                + dataFile + "); Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
