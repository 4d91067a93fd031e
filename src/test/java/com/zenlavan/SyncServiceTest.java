package com.zenlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;

import com.zenlavan.activities.LoginActivity;
import com.zenlavan.activities.NewMainMenuActivity;
import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import use.net.osmand.plus.OsmandSettings;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /** Starts the backend stand-in on a copy of its data, points the app at it and logs in as jperez. */
    private OsmandApplication logIn() throws Exception {
        File data = tmp.newFile("data.json");
        Files.copy(new File("stubs/backend/data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = BackendServer.start(0, data);
        OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();
        OsmandSettings settings = app.getSettings();
        settings.CENTRALITY_URL_SERVICE.set("localhost");
        settings.CENTRALITY_PORT_SERVICE.set(String.valueOf(server.getPort()));
        settings.CENTRALITY_DB_SERVICE.set("gnat");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_edit_text)).setText("jperez");
        ((EditText) login.findViewById(R.id.pass_edit_text)).setText("jperez123");
        login.findViewById(R.id.btn_login_accept_b).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null
                && NewMainMenuActivity.class.getName().equals(next[0].getComponent().getClassName()));
        return app;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = SystemClock.uptimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static int count(String sql, String... args) {
        try {
            SQLiteDatabase db = GNATDbHelper.getInstance().getReadableDatabase();
            Cursor c = db.rawQuery(sql, args);
            c.moveToFirst();
            int n = c.getInt(0);
            c.close();
            return n;
        } catch (GNATDbHelper.GNATDbHelperException e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject backendTask(String businessId) throws Exception {
        synchronized (server.getData()) {
            JSONArray tasks = server.getData().root().getJSONObject("news").getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++)
                if (businessId.equals(tasks.getJSONObject(i).getString("business_id")))
                    return new JSONObject(tasks.getJSONObject(i).toString());
        }
        return null;
    }

    @Test
    public void fullSyncBringsTheNewsAndSendsTheTaskActivities() throws Exception {
        OsmandApplication app = logIn();
        // the first sync after login brought this user's task (not the other's), its form with the sub-form, and the message
        assertTrue(app.getTaskManager().existsTask("TK-1001"));
        assertEquals(0, count("SELECT COUNT(1) FROM task WHERE business_id = ?", "TK-2001"));
        assertEquals(1, count("SELECT COUNT(1) FROM form_def_field_form_def_relation r, form_def fd WHERE r.form_def_id = fd.id AND fd.name = ?", "material"));
        assertEquals(1, count("SELECT COUNT(1) FROM centrality_message"));
        // the assigned task was accepted on arrival; SyncService's run sends that activity and the backend holds it
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        waitFor(() -> {
            try {
                return "accepted".equals(backendTask("TK-1001").getString("state"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        waitFor(() -> count("SELECT COUNT(1) FROM pending_message") == 0);
    }
}
