// Stand-in for the company backend, which can't be had: a small working replacement for tests and local runs.
package backend;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * GET /backend/{db}/files/{path}: the pending-activity files, read from the data file's {@code files_dir}
 * (default stubs/backend/files). When the query carries usrname/usrpwd they must be right.
 */
public final class FileHandler {

    private FileHandler() {
    }

    static void serve(HttpExchange ex, BackendData data, String page) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> params = BackendServer.parseForm(query == null ? "" : query);
        File dir;
        synchronized (data) {
            if (params.containsKey("usrname") && data.authenticate(params.get("usrname"), params.get("usrpwd")) == null) {
                ex.sendResponseHeaders(403, -1);
                return;
            }
            dir = new File(data.root().optString("files_dir", "stubs/backend/files"));
        }
        File file = new File(dir, page.substring("files/".length()));
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
