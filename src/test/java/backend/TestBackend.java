package backend;

import android.provider.Settings;

import net.norlalix.plus.OsmandApplication;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import use.net.osmand.plus.OsmandSettings;

/** The backend stand-in as the app's tests and start command reach it: on this machine, through the app's server settings. */
public final class TestBackend {

    private TestBackend() {
    }

    /** Starts the stand-in on a copy of stubs/backend/data.json (with each pair of text replacements made) and points the app at it. */
    public static BackendServer start(File copy, String... dataEdits) throws IOException {
        String text = new String(Files.readAllBytes(new File("stubs/backend/data.json").toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < dataEdits.length; i += 2)
            text = text.replace(dataEdits[i], dataEdits[i + 1]);
        Files.write(copy.toPath(), text.getBytes(StandardCharsets.UTF_8));
        BackendServer server = BackendServer.start(0, copy);
        pointAt(String.valueOf(server.getPort()));
        return server;
    }

    /** The server settings point at localhost:port, database gnat; the device gets the id every device has (Robolectric's has none). */
    public static void pointAt(String port) {
        OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();
        OsmandSettings settings = app.getSettings();
        settings.CENTRALITY_URL_SERVICE.set("localhost");
        settings.CENTRALITY_PORT_SERVICE.set(port);
        settings.CENTRALITY_DB_SERVICE.set("gnat");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }
}
