// Stand-in for the company backend, which can't be had: a small working replacement for tests and local runs.
package backend;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web pages and files of the backend, listed in stubs/backend/pages.json (system property {@code backend.pages}
 * overrides the path): {@code pages} maps a page path (after /backend/{db}/) to an HTML template, in which
 * {@code {name}} is replaced by the query or form parameter of that name (HTML-escaped); {@code files} maps a file
 * path to {content_type, text}. A page is answered to the web views' form POST of usrname/usrpwd, a file to a GET
 * carrying them in the query; a wrong pair gets 403. Any other path is left to the JSON actions.
 */
final class PageHandler {

    private final BackendData data;
    private final JSONObject pages;
    private final JSONObject files;

    PageHandler(BackendData data) throws IOException {
        this.data = data;
        File file = new File(System.getProperty("backend.pages", "stubs/backend/pages.json"));
        try {
            JSONObject root = file.exists() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
            pages = root.optJSONObject("pages") != null ? root.getJSONObject("pages") : new JSONObject();
            files = root.optJSONObject("files") != null ? root.getJSONObject("files") : new JSONObject();
        } catch (JSONException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    /** Returns false, touching nothing, when the path is no page or file of the list. */
    boolean serve(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring("/backend/".length()).split("/", 2);
        String path = parts.length > 1 ? parts[1] : "";
        boolean page = "POST".equals(ex.getRequestMethod()) && pages.has(path);
        boolean file = "GET".equals(ex.getRequestMethod()) && files.has(path);
        if (!page && !file) return false;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) params.putAll(BackendServer.parseForm(query));
            if (page) params.putAll(BackendServer.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            boolean known;
            synchronized (data) {
                known = data.authenticate(params.get("usrname"), params.get("usrpwd")) != null;
            }
            if (!known) {
                send(ex, 403, "text/html; charset=utf-8", "<html><body>Acceso denegado</body></html>", null);
            } else if (page) {
                String html = pages.getString(path);
                for (Map.Entry<String, String> p : params.entrySet())
                    if (!p.getKey().equals("usrpwd")) html = html.replace("{" + p.getKey() + "}", escape(p.getValue()));
                send(ex, 200, "text/html; charset=utf-8", html, null);
            } else {
                JSONObject f = files.getJSONObject(path);
                send(ex, 200, f.getString("content_type"), f.getString("text"), path.substring(path.lastIndexOf('/') + 1));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
        return true;
    }

    private static void send(HttpExchange ex, int status, String type, String body, String fileName) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (fileName != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
