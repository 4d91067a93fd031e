/*
 * Robolectric tests that drive the app's sync, login and file download against a BackendServer on
 * this machine, and then check the app's SQLite tables, its settings, the intents it started and
 * what the server holds. Most tests start the server through startBackend or logIn, edit the
 * server's data under its lock before the step that should see the change, and trigger a sync, a
 * service or a screen. waitFor is the one way of waiting: it idles the main looper and sleeps
 * until a condition holds or 30 seconds of wall-clock time pass. The teardown stops whatever a
 * test started and drops the static database helpers, so each test begins on a new database.
 */
package com.zenlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.EditText;

import com.zenlavan.activities.ChangeTimeNotificationActivity;
import com.zenlavan.activities.ChangeUserPasswordActivity;
import com.zenlavan.activities.LoginActivity;
import com.zenlavan.activities.MessagesActivity;
import com.zenlavan.activities.NewMainMenuActivity;
import com.zenlavan.activities.OldVersionNotificationActivity;
import com.zenlavan.activities.ProgressDialogActivity;
import com.zenlavan.db.table.CentralityMessage;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * Holds the copy of the backend data file and the download files of a test; the rule deletes
     * them after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Stays null in tests that never start a server, which is why the teardown checks it.
     */
    private BackendServer server;
    /**
     * The service a test built. The teardown destroys it before it stops the server.
     */
    private ServiceController<?> service;

    @After
    public void stop() throws Exception {
        if (service != null)
            service.destroy();
        if (server != null)
            server.stop();
        // The helpers are static singletons that outlive the test's application: the next test starts on a fresh database.
        for (Class<?> helper : new Class<?>[]{GNATDbHelper.class, GNATTempDbHelper.class}) {
            // Read by reflection: the field name has to match the static field of both helpers, or
            // every teardown fails with NoSuchFieldException.
            java.lang.reflect.Field instance = helper.getDeclaredField("localInstance");
            instance.setAccessible(true);
            ((android.database.sqlite.SQLiteOpenHelper) instance.get(null)).close();
            // With the field cleared, the next getInstance builds a new helper and so opens a new
            // database.
            instance.set(null, null);
        }
    }

    /** Starts the backend stand-in on a copy of its data and points the app at it. */
    private OsmandApplication startBackend() throws Exception {
        // No text replacements are passed, so the server runs on stubs/backend/data.json as it is.
        // TestBackend also points the app's settings at this server.
        server = TestBackend.start(tmp.newFile("data.json"));
        return (OsmandApplication) RuntimeEnvironment.getApplication();
    }

    /** Logs in as jperez and waits for the given screen to be started. */
    private static void logIn(OsmandApplication app, Class<?> next) {
        // setup() takes the screen through create, start and resume, which is enough for its
        // fields and its button. jperez/jperez123 have to be a user and password in the stub data.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_edit_text)).setText("jperez");
        ((EditText) login.findViewById(R.id.pass_edit_text)).setText("jperez123");
        login.findViewById(R.id.btn_login_accept_b).performClick();
        // The click alone only starts the login. The wait ends once the app starts the screen that
        // was asked for.
        waitForStart(app, next);
    }

    /** Waits for the app to start the given screen. */
    private static void waitForStart(OsmandApplication app, Class<?> screen) {
        // A one-element array, so the lambda can keep the intent it took. Each poll takes one
        // started activity off the queue and throws away any that is not the wanted screen.
        // Example: if the login starts A and then NewMainMenuActivity, the first poll takes A and
        // returns false, and the next poll takes the menu and returns true.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null && started[0].getComponent() != null
                && screen.getName().equals(started[0].getComponent().getClassName()));
    }

    /**
     * The usual start of a test: default data, log in, wait for the main menu.
     */
    private OsmandApplication logIn() throws Exception {
        OsmandApplication app = startBackend();
        logIn(app, NewMainMenuActivity.class);
        return app;
    }

    /**
     * The condition is checked before any idling, so a condition that already holds returns at
     * once. Otherwise each round fails the test with "timed out" once the deadline has passed,
     * runs what the main looper has queued, and sleeps 50 ms so that work on other threads can
     * move on.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** A sync as the menu starts it (on the main thread, so it runs on its own thread); waits for its end. */
    private static void syncNow(OsmandApplication app) throws Exception {
        // Gives the sync the same arguments as the menu does. The wait that follows ends when the
        // parser no longer reports a sync in progress.
        app.getTaskJSONParser().sync("full_sync", null, false, false);
        waitFor(() -> !app.getTaskJSONParser().itsSynchronizing());
    }

    /**
     * Reads the first column of the first row as an int, so the SQL has to return one row, such as
     * a COUNT. The checked helper exception is wrapped so that waitFor lambdas can call this.
     */
    static int count(String sql, String... args) {
        try {
            // The helper's database is left open, because the teardown closes the helper.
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
        // Uses the lock that every test takes around the server's data.
        synchronized (server.getData()) {
            JSONArray tasks = server.getData().root().getJSONObject("news").getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++)
                if (businessId.equals(tasks.getJSONObject(i).getString("business_id")))
                    return new JSONObject(tasks.getJSONObject(i).toString());
        }
        // Returned when no task in news has that business_id.
        return null;
    }

    @Test
    public void fullSyncBringsTheNewsAndSendsTheTaskActivities() throws Exception {
        OsmandApplication app = logIn();
        // the first sync after login brought this user's task (not the other's), its form with the sub-form, and the message
        assertTrue(app.getTaskManager().existsTask("TK-1001"));
        // TK-2001 is in the same data file but belongs to another user, so the sync must not store
        // it.
        assertEquals(0, count("SELECT COUNT(1) FROM task WHERE business_id = ?", "TK-2001"));
        // The sub-form relation of material is stored as exactly one row.
        assertEquals(1, count("SELECT COUNT(1) FROM form_def_field_form_def_relation r, form_def fd WHERE r.form_def_id = fd.id AND fd.name = ?", "material"));
        assertEquals(1, count("SELECT COUNT(1) FROM centrality_message"));
        // the assigned task was accepted on arrival; the SyncService the login started sends that activity and the backend holds it
        // the login starts it right after it opens the main menu
        Intent[] started = new Intent[1];
        // Takes started services one by one and waits for SyncService's. Its intent is kept so the
        // service gets the extras the login put in it.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && SyncService.class.getName().equals(started[0].getComponent().getClassName()));
        Intent syncIntent = started[0];
        // Robolectric does not run started services by itself. The service is built from the
        // login's intent, created and given one start command with flags 0 and start id 1.
        service = Robolectric.buildService(SyncService.class, syncIntent).create().startCommand(0, 1);
        waitFor(() -> {
            try {
                // The backend's task state only becomes accepted once the activity sent by the
                // service has reached it.
                return "accepted".equals(backendTask("TK-1001").getString("state"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The app's pending_message rows are expected to empty once the backend holds what they
        // carried.
        waitFor(() -> count("SELECT COUNT(1) FROM pending_message") == 0);
    }

    @Test
    public void forceSyncTablesAfterLoginCreatesAndFillsTheDataTablePageByPage() throws Exception {
        OsmandApplication app = startBackend();
        synchronized (server.getData()) {
            // Set before the login, so the login answer carries the flag.
            server.getData().root().getJSONObject("login_data").put("sync_tables_on_login", true);
            // A page size of 1 makes the two vehicles arrive one page at a time, so more than one
            // page is fetched.
            server.getData().root().put("table_page_size", 1);
        }
        logIn(app, NewMainMenuActivity.class);
        service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // The app clears this setting once the tables sync has finished.
        waitFor(() -> !app.getSettings().CENTRALITY_SYNC_TABLES_ON_LOGIN.get());
        assertEquals(2, count("SELECT COUNT(1) FROM wfm_dt_vehicle WHERE business_id IN (?, ?)", "AB123CD", "AC456EF"));
        // The table-definition token the app stores must equal "2", as the data copy gives it.
        assertEquals("2", app.getTerminalHelper().getTokenTableDef());
    }

    @Test
    public void aLocationFixIsStoredAndTheNextSyncUploadsAndClearsIt() throws Exception {
        OsmandApplication app = logIn();
        // Permissions are granted before the location service is created.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        service = Robolectric.buildService(LocationService.class).create();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-34.6);
        fix.setLongitude(-58.4);
        fix.setTime(System.currentTimeMillis());
        // Hands the fix to the location listeners registered with the shadow LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // A stored fix shows up as at least one row of location data.
        waitFor(() -> app.getLocationGPSManager().getSizeOfLocationData() > 0);
        syncNow(app);
        // After the upload the app's store of fixes is empty.
        assertEquals(0, app.getLocationGPSManager().getSizeOfLocationData());
        synchronized (server.getData()) {
            JSONArray sent = server.getData().user("jperez").getJSONObject("received").getJSONArray("location_data");
            // The last location the server received is this fix: its latitude matches to within
            // 1e-9.
            assertEquals(-34.6, sent.getJSONObject(sent.length() - 1).getDouble("latitude"), 1e-9);
        }
    }

    @Test
    public void aDeviceClockFarFromTheServersOpensTheChangeTimeScreen() throws Exception {
        OsmandApplication app = startBackend();
        synchronized (server.getData()) {
            // 7200 seconds puts the server's clock two hours away from the device's, so the login
            // opens the change-time screen instead of the main menu.
            server.getData().root().put("server_clock_offset_seconds", 7200);
        }
        logIn(app, ChangeTimeNotificationActivity.class);
        // The app clears this setting when it does not go on to the main screen.
        waitFor(() -> !app.getSettings().CENTRALITY_GO_TO_MAIN_SCREEN.get());
    }

    @Test
    public void aPasswordChangeIsRefusedWithTheBackendsMessageWhenThePresentPasswordIsWrong() throws Exception {
        OsmandApplication app = logIn();
        synchronized (server.getData()) {
            // The backend's password now differs from jperez123, the password the app holds and
            // the user will type as the present one.
            server.getData().user("jperez").put("password", "changedElsewhere");
        }
        // A message in this setting makes the change mandatory, which the check after the pause
        // and resume relies on.
        app.getSettings().CENTRALITY_NEED_CHANGE_PASSWORD_MESSAGE.set("Debe cambiar su clave");
        ActivityController<ChangeUserPasswordActivity> screen = Robolectric.buildActivity(ChangeUserPasswordActivity.class).setup();
        // setup() opened the dialog, so the latest dialog is the screen's own.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputPresentPassword)).setText("jperez123");
        ((EditText) dialog.findViewById(R.id.inputNewPassword)).setText("nueva1");
        ((EditText) dialog.findViewById(R.id.inputConfirmPassword)).setText("nueva1");
        dialog.findViewById(R.id.btnAccept).performClick();
        TextView error = dialog.findViewById(R.id.errorDetails);
        // The error shown is the backend's refusal text.
        waitFor(() -> error.getText().toString().contains("actual no es correcta"));
        // A refused change leaves the stored password and the backend's password as they were.
        assertEquals("jperez123", app.getSettings().CENTRALITY_PASSWORD.get());
        synchronized (server.getData()) {
            assertEquals("changedElsewhere", server.getData().user("jperez").getString("password"));
        }
        screen.pause().resume(); // the change asked for stays mandatory: no Cancel
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).getVisibility());
    }

    @Test
    public void theBootReceiverRestartsTheServiceOnlyWhenTheSettingsSaySo() {
        OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();
        // No server is needed: the receiver reads these preferences directly. commit() writes them
        // at once, so the receiver sees the new values.
        SharedPreferences prefs = app.getSharedPreferences("net.norlalix.settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("centrality_sync_service", false).putBoolean("centrality_continue_sync", false).commit();
        new SyncBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With both flags false the boot broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        // Only continue_sync changes, and centrality_sync_service stays false.
        prefs.edit().putBoolean("centrality_continue_sync", true).commit();
        new SyncBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        // The start intent tells the service that it comes from a boot.
        assertEquals(EventsReceivers.EVENT_BOOT_COMPLETED, started.getStringExtra("action"));
    }

    @Test
    public void aPendingFileIsDownloadedAndItsBadMd5TwinRefused() throws Exception {
        OsmandApplication app = startBackend();
        File files = tmp.newFolder("files");
        // Both files hold the same bytes. The two entries differ in the md5 given and in the extra
        // keys, so only the checksum check decides which download is kept.
        Files.write(new File(files, "zona.bin").toPath(), "hola".getBytes());
        Files.write(new File(files, "mala.bin").toPath(), "hola".getBytes());
        synchronized (server.getData()) {
            server.getData().root().put("files_dir", files.getPath()).put("pending_activities", new JSONArray()
                    .put(new JSONObject().put("token", 1).put("file_name", "files/zona.bin").put("md5", "4d186321c1a7f0f354b297e8914ab240")
                            .put("location", "descargas").put("send_credentials", true).put("download_date", "2020-01-01 00:00:00Z")
                            .put("backup_file_name", "zona.bin"))
                    .put(new JSONObject().put("token", 1).put("file_name", "files/mala.bin").put("md5", "00000000000000000000000000000000")
                            .put("location", "descargas").put("download_date", "2020-01-01 00:00:00Z")));
        }
        logIn(app, NewMainMenuActivity.class);
        // START_NOW is an extra that the service receives in its start intent.
        service = Robolectric.buildService(PendingActivityService.class, new Intent().putExtra("START_NOW", true)).create().startCommand(0, 1);
        // The pending row of zona.bin is deleted once its download is done.
        waitFor(() -> count("SELECT COUNT(1) FROM pending_activity WHERE file_name = ?", "files/zona.bin") == 0);
        assertEquals("hola", new String(Files.readAllBytes(app.getAppPath("descargas/zona.bin").toPath())));
        assertFalse(app.getAppPath("descargas/mala.bin").exists());
        // mala.bin is not written, and its pending row stays.
        assertEquals(1, count("SELECT COUNT(1) FROM pending_activity WHERE file_name = ?", "files/mala.bin"));
        // The file named for backup goes to Download/gnatmobile through MediaStore and is renamed with the backup suffix.
        waitFor(() -> shadowOf(app.getContentResolver()).getUpdateStatements().stream()
                .anyMatch(u -> "zona.bin.svg".equals(u.getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME))));
        // The first MediaStore insert puts the file under Download/gnatmobile/.
        assertEquals("Download/gnatmobile/", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
    }

    @Test
    public void aSyncRefusedForBadCredentialsFlagsThemAndTheNextOneSendsWhatWasBuilt() throws Exception {
        OsmandApplication app = logIn();
        // A location stored straight in the app's store before the refused sync, so that it waits
        // in the app to be sent.
        app.getLocationGPSManager().insertLocationData("{\"gps_enabled\":true,\"provider\":\"gps\",\"latitude\":-31.4,\"longitude\":-64.2,\"timestamp\":\"2026-01-10 10:00:00-03\"}", "1");
        synchronized (server.getData()) {
            server.getData().user("jperez").put("password", "changedElsewhere");
        }
        syncNow(app);
        // The refusal for bad credentials is recorded in this setting.
        assertTrue(app.getSettings().CENTRALITY_AUTHENTICATION_ERROR.get());
        synchronized (server.getData()) {
            // With the password put back, the next sync is accepted.
            server.getData().user("jperez").put("password", "jperez123");
        }
        syncNow(app);
        assertFalse(app.getSettings().CENTRALITY_AUTHENTICATION_ERROR.get());
        synchronized (server.getData()) {
            JSONArray sent = server.getData().user("jperez").getJSONObject("received").getJSONArray("location_data");
            // The location stored before the refusal arrives with the accepted sync.
            assertEquals(-31.4, sent.getJSONObject(sent.length() - 1).getDouble("latitude"), 1e-9);
        }
    }

    @Test
    public void endingTheSessionSendsTheNewsThenOpensTheLoginWithoutThePassword() throws Exception {
        OsmandApplication app = logIn();
        app.getUserActivityLogManager().insert(new com.zenlavan.db.table.UserActivityLog(null, java.util.Calendar.getInstance(), "cierre"));
        // With this flag set, a send-only sync ends the session after sending: the login screen
        // opens and the stored password is emptied.
        app.getSettings().CENTRALITY_PREPARING_TO_CLOSE_APP.set(true);
        app.getTaskJSONParser().sync("send_news", null, false, false);
        waitForStart(app, LoginActivity.class);
        assertEquals("", app.getSettings().CENTRALITY_PASSWORD.get());
        synchronized (server.getData()) {
            // The log entry inserted before the sync is the first user_activity_log entry the
            // server received.
            assertEquals("cierre", server.getData().user("jperez").getJSONObject("received").getJSONArray("user_activity_log").getJSONObject(0).getString("description"));
        }
    }

    @Test
    public void aPasswordConfirmedByTheBackendBecomesTheStoredOneAndClearsTheError() throws Exception {
        OsmandApplication app = logIn();
        synchronized (server.getData()) {
            server.getData().user("jperez").put("password", "changedElsewhere");
        }
        // The error flag is set by hand, and the confirmation has to clear it.
        app.getSettings().CENTRALITY_AUTHENTICATION_ERROR.set(true);
        // Passes the password that the backend now holds, so the backend confirms it.
        app.getTaskJSONParser().confirmPasswordInBackend("changedElsewhere", null);
        waitFor(() -> !app.getSettings().CENTRALITY_AUTHENTICATION_ERROR.get());
        // The confirmed password replaces the stored one.
        assertEquals("changedElsewhere", app.getSettings().CENTRALITY_PASSWORD.get());
    }

    @Test
    public void anErrorLoggedRemotelyReachesTheBackendWithTheNextSync() throws Exception {
        OsmandApplication app = logIn();
        // Stores the error as a terminal_event row. The sync sends the row and then deletes it.
        RemoteLog.error(app, "sin espacio en disco");
        syncNow(app);
        assertEquals(0, count("SELECT COUNT(1) FROM terminal_event"));
        synchronized (server.getData()) {
            JSONObject event = server.getData().user("jperez").getJSONObject("received").getJSONArray("terminal_events").getJSONObject(0);
            assertEquals(EventsReceivers.EVENT_ERROR, event.getString("event"));
            assertEquals("sin espacio en disco", event.getString("description"));
        }
    }

    @Test
    public void aFormDefinitionSentAgainReplacesTheOneHeldAndKeepsTheTasksData() throws Exception {
        OsmandApplication app = logIn();
        synchronized (server.getData()) {
            // Index 1 is the form named visita, the name the counts below query.
            JSONObject visita = server.getData().root().getJSONObject("news").getJSONArray("form_definitions").getJSONObject(1);
            // The token is raised to 100 and field 0, the field holding the task's observaciones
            // value, gets a new display name.
            visita.put("token", 100).getJSONArray("fields").getJSONObject(0).put("display_name", "Notas");
            // Field 1 is renamed from resultado to estado.
            visita.getJSONArray("fields").getJSONObject(1).put("field_name", "estado");
        }
        syncNow(app);
        String field = "SELECT COUNT(1) FROM form_def_field fdf, form_def fd WHERE fdf.form_def_id = fd.id AND fd.name = ? AND fdf.field_name = ?";
        assertEquals(1, count(field, "visita", "estado"));
        assertEquals(0, count(field, "visita", "resultado"));
        // The sub-form relation of material is still there after visita is replaced.
        assertEquals(1, count("SELECT COUNT(1) FROM form_def_field_form_def_relation r, form_def fd WHERE r.form_def_id = fd.id AND fd.name = ?", "material"));
        FormData notes = app.getFormManager().getFormRecord(app.getTaskManager().getRecordId("TK-1001")).getColumns().get("observaciones");
        assertEquals("Cliente ausente la vez anterior", notes.getValue());
        // The task keeps its stored value, and its field now carries the new display name.
        assertEquals("Notas", notes.getField().getDisplayName());
    }

    @Test
    public void aSyncWithNothingNewKeepsTheVariablesTaskTypesAndMapObjects() throws Exception {
        OsmandApplication app = startBackend();
        synchronized (server.getData()) {
            // Added before the login, so the first sync brings the map object.
            server.getData().root().getJSONObject("news").put("map_objects", new JSONArray().put(new JSONObject().put("token", 1)
                    .put("business_id", "POSTE-7").put("latitude", -34.6).put("longitude", -58.4).put("type", "poste")));
        }
        logIn(app, NewMainMenuActivity.class);
        // This second sync brings nothing new, and the stored rows must still be there afterwards.
        syncNow(app);
        assertEquals(1, count("SELECT COUNT(1) FROM global_variable WHERE name = ?", "zona"));
        assertEquals(1, count("SELECT COUNT(1) FROM remote_task_type_def"));
        // No html_info was given in the data, so the marker's is NULL.
        assertEquals(1, count("SELECT COUNT(1) FROM marker_on_map WHERE business_id = ? AND html_info IS NULL", "POSTE-7"));
    }

    @Test
    public void newsThatArriveDuringASendOnlySyncComeWithTheNextSync() throws Exception {
        OsmandApplication app = logIn();
        // A renamed copy of TK-1001 with token 3 goes into news as a new task.
        JSONObject task = backendTask("TK-1001").put("business_id", "TK-1002").put("token", 3);
        synchronized (server.getData()) {
            server.getData().root().getJSONObject("news").getJSONArray("tasks").put(task);
        }
        app.getTaskJSONParser().sync("send_news", null, false, false);
        waitFor(() -> !app.getTaskJSONParser().itsSynchronizing());
        // A send_news sync only sends, so the new task is not fetched yet.
        assertFalse(app.getTaskManager().existsTask("TK-1002"));
        syncNow(app);
        // The following full_sync fetches it.
        assertTrue(app.getTaskManager().existsTask("TK-1002"));
    }

    @Test
    public void aMessageTheSyncBringsIsShownAtOnce() throws Exception {
        OsmandApplication app = logIn();
        synchronized (server.getData()) {
            server.getData().root().getJSONObject("news").getJSONArray("messages").put(new JSONObject().put("token", 3)
                    .put("importance", "normal").put("date", "2026-01-10 09:00:00-03").put("sender", "Despacho").put("message", "Reunión 14 h"));
        }
        // Clears the activities the login started, so the next one read is the sync's.
        shadowOf(app).clearNextStartedActivities();
        syncNow(app);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), shown.getComponent().getClassName());
        // The message reaches MessagesActivity in its messages parcelable array.
        assertEquals("Reunión 14 h", ((CentralityMessage) shown.getParcelableArrayExtra("messages")[0]).getMessage());
    }

    /** Syncs with the backend's old_version set; returns the notice the sync opened, or null. */
    private ActivityController<OldVersionNotificationActivity> syncOnAnOldVersion(OsmandApplication app, String oldVersion) throws Exception {
        synchronized (server.getData()) {
            // The old_version value is set under the lock before the sync that reads it.
            server.getData().root().put("old_version", oldVersion);
        }
        shadowOf(app).clearNextStartedActivities();
        syncNow(app);
        Intent notice = shadowOf(app).getNextStartedActivity();
        // The notice is built from the sync's intent, so its extras reach the screen. null means
        // the sync opened no screen.
        return notice == null ? null : Robolectric.buildActivity(OldVersionNotificationActivity.class, notice).setup();
    }

    @Test
    public void anAcceptedOldVersionWarningIsNotShownAgainTheSameDay() throws Exception {
        OsmandApplication app = logIn();
        OldVersionNotificationActivity notice = syncOnAnOldVersion(app, OldVersionNotificationActivity.OLD_VERSION_WARNING).get();
        // Accepting the warning finishes the notice.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        assertTrue(notice.isFinishing());
        // A second sync with the same warning opens nothing.
        assertNull(syncOnAnOldVersion(app, OldVersionNotificationActivity.OLD_VERSION_WARNING));
    }

    @Test
    public void anOldVersionThatMayNotWorkEndsTheSessionOnceItsNewsAreSent() throws Exception {
        OsmandApplication app = logIn();
        ActivityController<OldVersionNotificationActivity> notice = syncOnAnOldVersion(app, OldVersionNotificationActivity.OLD_VERSION_EXIT);
        // After the pause, stop and resume, the dialog must still be showing.
        notice.pause().stop().restart().start().resume(); // the user leaves the app and comes back
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        shown.findViewById(R.id.btn_accept).performClick();
        // Accepting an OLD_VERSION_EXIT notice ends the session: the login opens and the stored
        // password is emptied.
        waitForStart(app, LoginActivity.class);
        assertEquals("", app.getSettings().CENTRALITY_PASSWORD.get());
    }

    @Test
    public void theSyncsProgressScreenClosesWhenTheSyncEndsWhileItIsStopped() throws Exception {
        // No server is needed: the screen is only opened in sync_tables mode and stopped.
        ActivityController<ProgressDialogActivity> progress = Robolectric.buildActivity(ProgressDialogActivity.class,
                new Intent().putExtra("mode", "sync_tables")).setup();
        progress.pause().stop(); // the user left the app
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(progress.get())
                .sendBroadcast(new Intent(ProgressDialogActivity.ACTION_CLOSE_DIALOG));
        // Delivers the local broadcast to the stopped screen.
        ShadowLooper.idleMainLooper();
        // The screen finishes even though it was stopped when the broadcast came.
        assertTrue(progress.get().isFinishing());
    }

    @Test
    public void theBorderWarnsOfAnOverdueSyncWhileTheServiceRunsAndClearsAfterAGoodSync() throws Exception {
        OsmandApplication app = logIn();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SyncService.class);
        // ActivityManager now lists SyncService as running, which is the condition of the warning.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        Calendar dayAgo = Calendar.getInstance();
        dayAgo.add(Calendar.DAY_OF_MONTH, -1);
        // Sets the terminal's last_sync to one day ago, in the app's own date-time format.
        GNATDbHelper.getInstance().getWritableDatabase().execSQL("UPDATE terminal SET last_sync = ?", new Object[]{GNATUtils.calendarDateTimeToString(dayAgo)});
        NewMainMenuActivity menu = Robolectric.buildActivity(NewMainMenuActivity.class).setup().get();
        // Idles one second of the main looper, so the menu's scheduled check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The warning shows as a border view whose background is not a plain ColorDrawable.
        waitFor(() -> menu.getWindow().findViewById(GNATUtils.BORDER_VIEW_ID) != null
                && !(menu.getWindow().findViewById(GNATUtils.BORDER_VIEW_ID).getBackground() instanceof ColorDrawable));
        syncNow(app);
        // Idles 30 seconds of the main looper after the good sync, so the menu checks again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The border's background goes back to a ColorDrawable.
        waitFor(() -> menu.getWindow().findViewById(GNATUtils.BORDER_VIEW_ID).getBackground() instanceof ColorDrawable);
    }
}
