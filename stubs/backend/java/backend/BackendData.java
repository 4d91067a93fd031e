// Stand-in for the company backend, which can't be had: a small working replacement for tests and local runs.
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's data, kept in memory and loaded from a JSON file. The server runs every handler while
 * holding this object's lock, so handlers may read and change {@link #root()} freely.
 *
 * <p>File shape (stubs/backend/data.json): {@code database} (optional; if set, the only db accepted in
 * /backend/{db}/...), {@code login_data} (the login reply's data keys shared by all users), and
 * {@code users}: name → {@code {password, display_name, terminal_id, crew_members, login_data?}}; a user's
 * {@code login_data} is merged over the shared one (objects such as {@code configuration} key by key).
 */
public final class BackendData {

    private final File file;
    private final JSONObject root;

    private BackendData(File file, JSONObject root) {
        this.file = file;
        this.root = root;
    }

    public static BackendData load(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            JSONObject root = new JSONObject(text);
            return new BackendData(file, root);
        } catch (JSONException e) {
            throw new IOException("bad data file " + file + ": " + e.getMessage(), e);
        }
    }

    /** The whole data tree (handlers run under this object's lock). */
    public JSONObject root() {
        return root;
    }

    public File file() {
        return file;
    }

    /** The database name the data belongs to, or null when any db is accepted. */
    public synchronized String database() {
        return root.optString("database", null);
    }

    /** The user's record, or null if the name is unknown. */
    public synchronized JSONObject user(String name) {
        JSONObject users = root.optJSONObject("users");
        return name == null || users == null ? null : users.optJSONObject(name);
    }

    /** The user's record if the password matches, else null. */
    public synchronized JSONObject authenticate(String name, String password) {
        JSONObject user = user(name);
        if (user == null || password == null || !password.equals(user.optString("password", null))) return null;
        return user;
    }

    /** Writes the data back to the file it was loaded from. */
    public synchronized void save() throws IOException {
        saveTo(file);
    }

    /** Writes the data to a file (via a temporary file, so a reader never sees half of it). */
    public synchronized void saveTo(File target) throws IOException {
        File tmp = new File(target.getAbsoluteFile().getParentFile(), target.getName() + ".tmp");
        String text;
        try {
            text = root.toString(2) + "\n";
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** A deep copy of a JSON object. */
    public static JSONObject copy(JSONObject o) throws JSONException {
        return o == null ? new JSONObject() : new JSONObject(o.toString());
    }

    /** Merges {@code over} into {@code base} (nested objects key by key, anything else replaced); returns base. */
    public static JSONObject merge(JSONObject base, JSONObject over) throws JSONException {
        if (over == null) return base;
        for (Iterator<String> it = over.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = over.get(k);
            if (v instanceof JSONObject && base.opt(k) instanceof JSONObject)
                merge(base.getJSONObject(k), (JSONObject) v);
            else
                base.put(k, v instanceof JSONObject ? copy((JSONObject) v) : v);
        }
        return base;
    }
}
