/*
 * Robolectric tests of the main menu opened after a real login against a TestBackend. A test calls
 * logIn or tapLogin first, which fill the server and app fields, and then open, which builds the
 * menu from the started intent and keeps its controller in menuScreen for later pause and resume.
 * tap finds a drawer entry by its label, clicks it and returns the screen it started, while
 * latestDialog returns the dialog it showed. Shift events are compared as "event:reason" strings
 * taken from what the backend received plus the local rows not yet synced, polled until they
 * match. stopServer stops the backend and clears the database helper singleton after each test.
 */
package com.zenlavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.TableDef;
import com.zenlavan.TableDefField;
import com.zenlavan.TableManager;
import com.zenlavan.db.table.CentralityMessage;
import com.zenlavan.db.table.GlobalVariable;
import com.zenlavan.db.table.UserActivityLog;
import com.zenlavan.fragments.StartFragment;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.model.ItemMainNavigationDrawer;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.ContributionVersionActivity;
import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.activities.SettingsActivity;
import net.norlalix.plus.activities.search.SearchActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import backend.BackendServer;
import backend.TestBackend;

/** The main menu as the app opens it after a login against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewMainMenuActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    private OsmandApplication app;
    private ActivityController<NewMainMenuActivity> menuScreen;

    @After
    public void stopServer() throws Exception {
        if (server != null)
            server.stop();
        // The database helper is a process-wide singleton; each test's app starts with its own.
        java.lang.reflect.Field database = GNATDbHelper.class.getDeclaredField("localInstance");
        database.setAccessible(true);
        database.set(null, null);
    }

    private NewMainMenuActivity openMainMenu() throws Exception {
        // Login must come first: the menu is built from the intent the login started.
        return open(logIn());
    }

    /** Logs jperez in against the backend stand-in, whose login data may be edited first; returns the main menu the login starts. */
    private Intent logIn(String... loginDataEdits) throws Exception {
        // Callers that edit the login data pass a fragment of it followed by its replacement, such
        // as the wfm_version 5 text and then a version 4 text.
        tapLogin(loginDataEdits);
        Intent next = null;
        long end = SystemClock.uptimeMillis() + 20000;
        // getNextStartedActivity removes each intent it returns, so screens started before the
        // main menu are consumed and dropped here. The loop fails with "timed out" once
        // SystemClock.uptimeMillis passes 20000 ms beyond its start.
        while (next == null || next.getComponent() == null
                || !NewMainMenuActivity.class.getName().equals(next.getComponent().getClassName())) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    private LoginActivity tapLogin(String... loginDataEdits) throws Exception {
        // Storing the server in the field lets stopServer stop it after the test; app is taken
        // from Robolectric's application so later helpers can read its settings and started
        // intents.
        server = TestBackend.start(tmp.newFile("data.json"), loginDataEdits);
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_edit_text)).setText("jperez");
        ((EditText) login.findViewById(R.id.pass_edit_text)).setText("jperez123");
        login.findViewById(R.id.btn_login_accept_b).performClick();
        return login;
    }

    private NewMainMenuActivity open(Intent next) throws Exception {
        // The controller is kept so tests can pause and resume the menu later.
        menuScreen = Robolectric.buildActivity(NewMainMenuActivity.class, next).setup();
        NewMainMenuActivity menu = menuScreen.get();
        ShadowLooper.idleMainLooper();
        // Clearing the queue means the next getNextStartedActivity call sees only what a later tap
        // started.
        shadowOf(app).clearNextStartedActivities();
        return menu;
    }

    /** Taps the drawer entry with this label; returns the screen it started, if any. */
    private Intent tap(NewMainMenuActivity menu, int label) {
        return tap(menu, menu.getString(label));
    }

    private Intent tap(NewMainMenuActivity menu, String name) {
        ListView drawer = menu.findViewById(R.id.left_drawer);
        // Entries are matched by their shown name, so the label must equal the drawer text
        // exactly; no match fails with "no drawer entry".
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            ItemMainNavigationDrawer item = (ItemMainNavigationDrawer) drawer.getAdapter().getItem(i);
            if (name.equals(item.getName())) {
                // Resetting the dialogs first means latestDialog afterwards returns only a dialog
                // this tap opened.
                ShadowDialog.reset();
                drawer.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                // For entries that only show a dialog this returns null.
                return shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError("no drawer entry " + name);
    }

    private static String screen(Intent intent) {
        // Null intents and intents without a component, such as ACTION_VIEW ones, yield null
        // rather than a class name.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when no dialog was shown since the last reset, or when the latest one is already
        // closed.
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void eachDrawerEntryOpensItsScreenOrDialog() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        assertEquals(TasksActivity.class.getName(), screen(tap(menu, R.string.tasks)));
        assertEquals(MapActivity.class.getName(), screen(tap(menu, "Mapa"))); // btn_home::map
        assertEquals(RemoteFormActivity.class.getName(), screen(tap(menu, R.string.forms)));
        assertEquals(SearchActivity.class.getName(), screen(tap(menu, R.string.search)));
        assertEquals(CentralityMessageListActivity.class.getName(), screen(tap(menu, R.string.centrality_messages)));
        assertEquals(GlobalVariablesActivity.class.getName(), screen(tap(menu, R.string.global_variables_list_activity)));
        assertEquals(SettingsActivity.class.getName(), screen(tap(menu, R.string.settings)));
        assertEquals(ChangeUserPasswordActivity.class.getName(), screen(tap(menu, R.string.change_user_password_title)));
        assertEquals(UserActivityLogListActivity.class.getName(), screen(tap(menu, R.string.user_activity_log)));
        // The privacy policy opens a view intent with no component, so its action is checked
        // instead of a class name.
        assertEquals(Intent.ACTION_VIEW, tap(menu, R.string.privacy_policy).getAction());
        tap(menu, R.string.start_sync_service);
        // The sync entry starts a service rather than an activity, so it is read from the
        // started-service queue.
        assertEquals(com.zenlavan.SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        for (int dialogEntry : new int[] { R.string.start_shift, R.string.connection_info, R.string.maps_status,
                R.string.exit_Button, R.string.move_big_pending_message }) {
            tap(menu, dialogEntry);
            // Dismissing each dialog keeps it from staying open while the next entry is tapped.
            latestDialog().dismiss();
        }
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the shift's end day in the start dialog's date picker; its answer arrives before the next tap. */
    private static void pickEndDate(Dialog start, Calendar day) {
        click(start, R.id.endDate);
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the day passes
        // through unchanged.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the picker's result to the start dialog before the next tap reads it.
        ShadowLooper.idleMainLooper();
    }

    /** Picks the shift's end time in the start dialog's time picker; its answer arrives before the next tap. */
    private static void pickEndTime(Dialog start, int hour, int minute) {
        click(start, R.id.endHour);
        TimePickerDialog time = (TimePickerDialog) latestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Turns on the reason switch and picks the first reason the login configured. */
    private static void pickReason(Dialog dialog, int switchId) {
        ((android.widget.CompoundButton) dialog.findViewById(switchId)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.reasonSpinner)).setSelection(1);
        // Idling between choosing the spinner entry and confirming lets the posted selection
        // callbacks run first, so the confirm handler sees the chosen reason.
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aShiftStartedPausedResumedAndEndedLeavesItsFourEvents() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        tap(menu, R.string.start_shift);
        Dialog start = latestDialog();
        // The end date is set one day ahead so the shift's closing time lies in the future.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickEndDate(start, tomorrow);
        pickEndTime(start, 18, 0);
        // Confirming starts the shift, which sets the status to "active" and shows the shift
        // banner.
        click(start, R.id.btnYes);
        assertEquals("active", app.getSettings().SHIFT_STATUS.get());
        assertEquals(android.view.View.VISIBLE, menu.findViewById(R.id.shift_banner_layout).getVisibility());

        menu.findViewById(R.id.shiftPauseResume).performClick();
        // A pause needs a reason; confirming it with one moves the status to "paused".
        pickReason(latestDialog(), R.id.pauseShiftSwitch);
        assertEquals("paused", app.getSettings().SHIFT_STATUS.get());

        menu.findViewById(R.id.shiftPauseResume).performClick();
        // Resuming needs no reason; only the confirm button is tapped.
        click(latestDialog(), R.id.btnYes);
        assertEquals("active", app.getSettings().SHIFT_STATUS.get());

        menu.findViewById(R.id.btnShiftStop).performClick();
        pickReason(latestDialog(), R.id.reasonSwitch);
        assertEquals("stopped", app.getSettings().SHIFT_STATUS.get());

        // Each event syncs: the backend ends up holding the four, in order.
        assertShiftEvents(List.of("check-in:", "suspend:Almuerzo", "resume:", "check-out:Fin de jornada"));
    }

    private List<String> backendShiftEvents() throws Exception {
        List<String> events = new ArrayList<>();
        // The backend's data object is read while holding its lock, and the received events are
        // walked in the order the backend stored them.
        synchronized (server.getData()) {
            org.json.JSONObject received = server.getData().user("jperez").optJSONObject("received");
            // A user with no received object or no shift_events array yields an empty list.
            org.json.JSONArray sent = received == null ? null : received.optJSONArray("shift_events");
            for (int i = 0; sent != null && i < sent.length(); i++) {
                org.json.JSONObject e = sent.getJSONObject(i);
                org.json.JSONObject p = e.getJSONObject("event_parameters");
                // The suffix is the suspension reason, else the shift end reason, else
                // additional_hours as a double, else empty. For example, a check-out carrying
                // shift_end_reason "Fin de jornada" becomes "check-out:Fin de jornada", and an
                // event carrying additional_hours 2 becomes "add-hours:2.0". getDouble runs only
                // when has finds the key.
                events.add(e.getString("event_type") + ":" + p.optString("suspension_reason", p.optString("shift_end_reason", p.has("additional_hours") ? String.valueOf(p.getDouble("additional_hours")) : "")));
            }
        }
        return events;
    }

    /** The shift events, as "event:reason": those the sync already took to the backend, then those it has not taken yet. */
    private List<String> shiftEvents() throws Exception {
        List<String> events = backendShiftEvents();
        // Only rows not yet synchronized are added, in insertion order by rowid, so an event
        // counts once whether it is already on the backend or still pending here.
        try (Cursor c = GNATDbHelper.getInstance().getReadableDatabase().rawQuery("SELECT event, reason, hours FROM shift_event WHERE was_synchronized = 0 ORDER BY rowid", null)) {
            while (c.moveToNext())
                events.add(c.getString(0) + ":" + (c.getString(0).equals("add-hours") ? String.valueOf(c.getDouble(2)) : c.isNull(1) ? "" : c.getString(1)));
        }
        return events;
    }

    /** Waits while an event is on its way to the backend (neither pending here nor held there yet). */
    private void assertShiftEvents(List<String> expected) throws Exception {
        long end = SystemClock.uptimeMillis() + 20000;
        // The loop stops at a match or at the deadline, and the final assertEquals then reports
        // both lists if they still differ.
        while (!expected.equals(shiftEvents()) && SystemClock.uptimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(expected, shiftEvents());
    }

    /** The session's close completes once its news are sent: the stored password is cleared. */
    private void assertSessionEnds() throws Exception {
        long end = SystemClock.uptimeMillis() + 20000;
        // An empty stored password is what marks the session as ended; the loop fails once
        // SystemClock.uptimeMillis passes the 20000 ms deadline.
        while (!app.getSettings().CENTRALITY_PASSWORD.get().isEmpty()) {
            assertTrue("the session did not end", SystemClock.uptimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void exitWithAnOpenShiftAsksFirstAndEndsTheShift() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        app.getSettings().SHIFT_STATUS.set("paused"); // as a paused shift leaves it
        tap(menu, R.string.exit_Button);
        Dialog ask = latestDialog();
        // The exit dialog's text is the active-shift warning, not the plain exit question.
        assertEquals(menu.getString(R.string.msg_close_app_with_active_shift), shadowOf((android.app.AlertDialog) ask).getMessage().toString());
        // No event is written while the question is open.
        assertEquals(List.of(), shiftEvents());
        click(ask, R.id.btnYes);
        assertEquals("stopped", app.getSettings().SHIFT_STATUS.get());
        assertSessionEnds();
        // The forced check-out carries no reason.
        assertShiftEvents(List.of("check-out:"));
    }

    @Test
    public void saveLogcatWritesItsFileToTheDownloadFolder() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        // The log is expected under Download/gnatmobile on external storage.
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Download/gnatmobile");
        folder.getParentFile().mkdirs(); // a device has its Download folder
        tap(menu, R.string.save_logcat);
        long end = SystemClock.uptimeMillis() + 5000;
        File[] saved;
        // listFiles returns null while the folder does not exist, which the loop treats like an
        // empty folder. A file counts only if its name is logcat_ plus 14 digits plus .txt and it
        // is not empty; the loop fails once SystemClock.uptimeMillis passes 5000 ms beyond its
        // start.
        while ((saved = folder.listFiles((dir, name) -> name.matches("logcat_\\d{14}\\.txt") && new File(dir, name).length() > 0)) == null || saved.length == 0) {
            assertTrue("no logcat file in " + folder, SystemClock.uptimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void exportingTheMovedPendingMessagesWritesTheBackupAndClearsThem() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        File sd = android.os.Environment.getExternalStorageDirectory();
        sd.mkdirs(); // a device has its external storage, mounted, with room
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The storage reports 1 << 20 = 1048576 blocks in all, with 1 << 19 = 524288 of them free
        // and available.
        ShadowStatFs.registerStats(sd, 1 << 20, 1 << 19, 1 << 19);
        // Exactly one row is inserted, so the backup must hold a count of 1 and the local table 0
        // afterwards.
        GNATDbHelper.getInstance().getWritableDatabase().execSQL("INSERT INTO pending_message_big (message) VALUES ('{}')"); // as a move leaves it
        tap(menu, R.string.move_big_pending_message);
        ((android.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Flags 0 opens the backup read-write at gnatmobile/gnat.bkup on external storage.
        try (Cursor c = android.database.sqlite.SQLiteDatabase.openDatabase(new File(sd, "gnatmobile/gnat.bkup").getPath(), null, 0)
                .rawQuery("SELECT count(*) FROM pending_message_big", null)) {
            assertTrue(c.moveToFirst() && c.getInt(0) == 1);
        }
        try (Cursor c = GNATDbHelper.getInstance().getReadableDatabase().rawQuery("SELECT count(*) FROM pending_message_big", null)) {
            assertTrue(c.moveToFirst() && c.getInt(0) == 0);
        }
    }

    /** Replaces a data table as the sync does: drop, create, rows. */
    private void syncTable(String name, String rows, String... fields) {
        // Every field is declared as text. In the rows passed here each tuple carries one more
        // value, ahead of the listed fields.
        TableManager tables = new TableManager(app);
        ArrayList<TableDefField> defs = new ArrayList<>();
        for (String field : fields)
            defs.add(new TableDefField(field, "text"));
        tables.dropTable(name);
        tables.createTable(new TableDef(name, "1", defs));
        tables.insertMassiveRows(name, rows);
    }

    @Test
    public void aCrewAppliedWritesTheCrewFormAndAsksForTheRestartLogin() throws Exception {
        // The tables and the crew name are set after the login but before open, so the menu reads
        // them when it starts.
        Intent next = logIn();
        syncTable("wfm_dt_crew", "(1,'C-01','Cuadrilla 1'),(2,'C-02','Cuadrilla 2')", "name", "description");
        syncTable("wfm_dt_crew_member", "(1,'1','jperez','Juan'),(2,'2','lrodriguez','Luis')", "id", "name", "description");
        syncTable("wfm_dt_vehicle", "(1,'V-1','Camioneta')", "business_id", "name");
        // The current crew is C-01, the first crew row, whose member row has the id column '1'.
        app.getSettings().CENTRALITY_CREW_NAME.set("C-01");
        NewMainMenuActivity menu = open(next);

        Intent crewScreen = tap(menu, R.string.crew);
        // The crew entry only returns an intent; the dialog activity is built from it by hand.
        CrewDialogActivity crew = Robolectric.buildActivity(CrewDialogActivity.class, crewScreen).setup().get();
        ((EditText) crew.findViewById(R.id.crewField)).setText("C-02");
        ((EditText) crew.findViewById(R.id.vehicleField)).setText("Camioneta");
        // Applying a change of crew closes the dialog and sets the restart-login flag.
        crew.findViewById(R.id.btnApply).performClick();
        assertTrue(crew.isFinishing());
        assertTrue(app.getSettings().CENTRALITY_USE_RESTART_LOGIN.get());

        Map<String, String> form = new HashMap<>();
        // The query walks remote_form to form, form_def, form_data and form_def_field, keeping
        // only completed forms of the crew configuration definition, and maps each field name to
        // its value.
        try (Cursor c = GNATDbHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT fdf.field_name, fd.value FROM remote_form rf JOIN form f ON f.id = rf.form_id JOIN form_def d ON d.id = f.form_def_id"
                + " JOIN form_data fd ON fd.form_id = f.id JOIN form_def_field fdf ON fdf.id = fd.form_def_field_id"
                + " WHERE d.name = ? AND rf.status = 'completed'", new String[] { "wfm_mobile_crew_configuration" })) {
            while (c.moveToNext())
                form.put(c.getString(0), c.getString(1));
        }
        assertEquals("C-02", form.get("crew"));
        // The members are the logged-in user and the member row whose id column is '2', the id of
        // crew C-02, joined with "-&&-".
        assertEquals("jperez-&&-lrodriguez", form.get("members"));
        assertEquals("Camioneta", form.get("vehicle"));

        menuScreen.pause().resume(); // back on the main menu: the session ends to log in again
        ShadowLooper.idleMainLooper();
        assertSessionEnds();
    }

    @Test
    public void aHighMessageCannotBeClosedBeforeItsBoxIsChecked() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        // The high message carries a page path; the normal one carries an empty path.
        CentralityMessage high = new CentralityMessage("high", null, Calendar.getInstance(), "Despacho", "Corte programado", "avisos/corte");
        CentralityMessage normal = new CentralityMessage("normal", null, Calendar.getInstance(), "Despacho", "Buenos días", "");
        app.getCentralityMessageManager().insert(high); // as the sync stores them
        app.getCentralityMessageManager().insert(normal);

        CentralityMessageListActivity list = Robolectric.buildActivity(CentralityMessageListActivity.class,
                tap(menu, R.string.centrality_messages)).setup().get();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++)
            listed.add(((CentralityMessage) list.getListAdapter().getItem(i)).getMessage());
        assertTrue(listed.toString(), listed.contains("Buenos días")); // the synced one too
        // Only messages without a page are listed; the one with a page is left out.
        assertFalse(listed.contains("Corte programado")); // one with a page opens that page instead

        // The sync shows new messages one at a time
        Intent show = new Intent(app, MessagesActivity.class).putExtra("messages", new android.os.Parcelable[] { high, normal });
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, show).setup().get();
        Dialog first = latestDialog();
        assertEquals(android.view.View.VISIBLE, first.findViewById(R.id.checkBox).getVisibility());
        // A high message's accept button stays disabled until its checkbox is ticked.
        assertFalse(first.findViewById(R.id.btn_accept).isEnabled());
        ((android.widget.CheckBox) first.findViewById(R.id.checkBox)).setChecked(true);
        click(first, R.id.btn_accept);
        assertFalse(first.isShowing());
        // Accepting a message with a page opens NoticeAndServiceActivity with that page passed as
        // message_page.
        Intent page = shadowOf(messages).getNextStartedActivity();
        assertEquals(NoticeAndServiceActivity.class.getName(), screen(page));
        assertEquals("avisos/corte", page.getStringExtra("message_page"));

        Dialog second = latestDialog(); // a normal one closes at once
        assertTrue(second.findViewById(R.id.btn_accept).isEnabled());
        click(second, R.id.btn_accept);
        // Closing the last message finishes the activity.
        assertTrue(messages.isFinishing());
    }

    private static Dialog tapRow(android.app.ListActivity list, int position) {
        ShadowDialog.reset();
        // The position is also passed as the row id.
        list.getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        return latestDialog();
    }

    @Test
    public void editingAGlobalVariableThatMayNotBeEditedIsRefused() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        // Inserted as editable, so this row can be changed later.
        app.getGlobalVariablesManager().insert(new GlobalVariable("gv.km", "10", true)); // as the sync adds one
        GlobalVariablesActivity variables = Robolectric.buildActivity(GlobalVariablesActivity.class,
                tap(menu, R.string.global_variables_list_activity)).setup().get();
        // Row 2 is the display name the login stored; row 0 is the variable inserted above.
        assertEquals("user_display_name", ((GlobalVariable) variables.getListAdapter().getItem(2)).getName());

        Dialog refused = tapRow(variables, 2); // stored by the login as not editable
        // A refused edit shows only a message, with no input field.
        assertEquals(null, refused.findViewById(R.id.input));
        assertEquals("Esta variable no es editable.", shadowOf((android.app.AlertDialog) refused).getMessage().toString());
        click(refused, R.id.btn_accept);
        // The stored value is unchanged after the refusal.
        assertEquals("Juan Pérez", app.getGlobalVariablesManager().getGlobalVariable("user_display_name").getValue());

        Dialog edit = tapRow(variables, 0);
        ((EditText) edit.findViewById(R.id.input)).setText("12");
        click(edit, R.id.btnYes);
        assertEquals("12", app.getGlobalVariablesManager().getGlobalVariable("gv.km").getValue());
    }

    @Test
    public void theHomePageShowsTheConfiguredHtmlAndItsBridgeOpensScreens() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        android.webkit.WebView page = menu.findViewById(R.id.webViewCompanyData);
        // The page was loaded as Base64 data, so it is decoded as UTF-8 before it is compared.
        String html = new String(android.util.Base64.decode(shadowOf(page).getLastLoadData().data, android.util.Base64.DEFAULT), "UTF-8");
        assertEquals("<h2>Hola jperez</h2><p>Tareas: 1</p>", html); // the task the login's sync brought

        // The page's JavaScript reaches the app through the object registered as "GNATMobile";
        // each of its methods below starts one screen.
        StartFragment.WebAppInterface bridge = (StartFragment.WebAppInterface) shadowOf(page).getJavascriptInterface("GNATMobile");
        bridge.goToTasksActivity();
        assertEquals(TasksActivity.class.getName(), screen(shadowOf(app).getNextStartedActivity()));
        bridge.goToMapActivity();
        assertEquals(MapActivity.class.getName(), screen(shadowOf(app).getNextStartedActivity()));
        bridge.goToNoticeAndSurveyActivity();
        assertEquals(NoticeAndServiceActivity.class.getName(), screen(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void sendLogcatMailsTheExceptionLogAndTheLogcatThroughTheFileProvider() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        // The permission is granted first, so the send entry goes on to build the mail.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        new File(android.os.Environment.getExternalStorageDirectory(), "Download").mkdirs();
        // An exception log is written so the mail has a first attachment to carry.
        Files.write(app.getAppPath("exception.log").toPath(), "boom".getBytes());
        Intent mail = tap(menu, R.string.send_logcat);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("soporte@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<android.net.Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // There are two attachments: the exception log through the file provider's app_files path,
        // then the newly written logcat through its download_gnatmobile path.
        assertEquals(2, files.size());
        assertEquals("content://com.zenlavan.gnatmobile5.fileprovider/app_files/exception.log", files.get(0).toString());
        assertTrue(files.get(1).toString(), files.get(1).getPath().matches("/download_gnatmobile/logcat_\\d{14}\\.txt"));
    }

    @Test
    public void aServerBelowWfm5EndsTheSession() throws Exception {
        // The login data's wfm_version 5 is replaced by 4, below the version the menu requires.
        NewMainMenuActivity menu = open(logIn("\"wfm_version\": 5", "\"wfm_version\": 4"));
        android.app.AlertDialog incompatible = (android.app.AlertDialog) latestDialog();
        // The message is built from the app name and 5, the lowest version the menu accepts.
        assertEquals(menu.getString(R.string.dialog_wfm_incompatible_message, menu.getString(R.string.app_name), 5),
                shadowOf(incompatible).getMessage().toString());
        incompatible.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertSessionEnds();
    }

    @Test
    public void aPasswordChangeAskedByTheServerOpensThePasswordScreen() throws Exception {
        // The login data gains a need_change_password message.
        open(logIn("\"wfm_version\": 5", "\"wfm_version\": 5, \"need_change_password\": \"Debe cambiar su clave\""));
        menuScreen.pause().resume(); // asked on each return to the menu
        assertEquals(ChangeUserPasswordActivity.class.getName(), screen(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void aTapInTheUserActivityLogOpensTheObjectData() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        app.getUserActivityLogManager().insert(new UserActivityLog("T-100", Calendar.getInstance(), "T-100: started")); // as a task change logs it
        UserActivityLogListActivity log = Robolectric.buildActivity(UserActivityLogListActivity.class,
                tap(menu, R.string.user_activity_log)).setup().get();
        int row = 0;
        // The row is searched for because other log entries may come before it; a missing row
        // would run past the adapter's end.
        while (!"T-100".equals(((UserActivityLog) log.getListAdapter().getItem(row)).getBusinessId()))
            row++;
        log.getListView().performItemClick(null, row, 0);
        Intent objectData = shadowOf(log).getNextStartedActivity();
        assertEquals(ObjectDataActivity.class.getName(), screen(objectData));
        // The row's business id is passed to ObjectDataActivity as BUSINESS_ID.
        assertEquals("T-100", objectData.getStringExtra("BUSINESS_ID"));
    }

    @Test
    public void aMoveToANewPackageEndsTheSessionAndOffersTheNewOne() throws Exception {
        // The login data gains a google_play_update object that names a new package.
        open(logIn("\"wfm_version\": 5", "\"wfm_version\": 5, \"google_play_update\": {\"new_package\": \"com.zenlavan.gnatmobile6\","
                + " \"old_package\": \"com.zenlavan.gnatmobile5\", \"invalid_message\": \"Instale la nueva versión\"}"));
        // The session ends before the move dialog is checked.
        assertSessionEnds();
        android.app.AlertDialog move = (android.app.AlertDialog) latestDialog();
        assertEquals("Instale la nueva versión", shadowOf(move).getMessage().toString());
        click(move, R.id.btn_accept);
        // Accepting opens the store's details URI for the new package.
        assertEquals("market://details?id=com.zenlavan.gnatmobile6", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theDiagnosticDialogsShowTheTerminalAndItsMaps() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        tap(menu, R.string.connection_info);
        String info = shadowOf((android.app.AlertDialog) latestDialog()).getMessage().toString();
        // The connection dialog must contain the terminal name and the host each on its own line,
        // and must end with the service path.
        assertTrue(info, info.contains(": Movil 01\n") && info.contains(": localhost\n") && info.endsWith(": gnat"));
        tap(menu, R.string.maps_status);
        String maps = shadowOf((android.app.AlertDialog) latestDialog()).getMessage().toString();
        // The maps dialog must list the map and report that no activities are pending.
        assertTrue(maps, maps.contains("Calles") && maps.contains("No hay actividades pendientes"));
    }

    @Test
    public void aForcedLogoutShowsTheServersMessageAndNeverOpensTheMenu() throws Exception {
        // Only the login is tapped; no wait for the main menu, since a forced logout must never
        // start it.
        tapLogin("\"wfm_version\": 5", "\"wfm_version\": 5, \"force_logout\": true, \"show_message\": \"Sesión cerrada\"");
        long end = SystemClock.uptimeMillis() + 20000;
        // Polls until a dialog is showing with the server's message, failing once
        // SystemClock.uptimeMillis passes the deadline.
        while (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || !"Sesión cerrada".equals(String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage()))) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(app.getSettings().CENTRALITY_FORCE_LOGOUT.get());
        click(ShadowDialog.getLatestDialog(), R.id.btn_accept);
        Intent started;
        // getNextStartedActivity removes what it returns, so this loop drains every started screen
        // and ends at null.
        while ((started = shadowOf(app).getNextStartedActivity()) != null)
            assertFalse(NewMainMenuActivity.class.getName().equals(screen(started)));
    }

    @Test
    public void extraHoursOnAnOpenShiftWriteTheirEvent() throws Exception {
        Intent next = logIn();
        // The status is set before open, so the menu starts with an open shift.
        app.getSettings().SHIFT_STATUS.set("active"); // as a started shift leaves it
        NewMainMenuActivity menu = open(next);
        tap(menu, R.string.additional_hours);
        android.app.AlertDialog hours = (android.app.AlertDialog) latestDialog();
        // The confirm button stays disabled until the switch is turned on.
        assertFalse(hours.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((android.widget.CompoundButton) hours.findViewById(R.id.additionalHoursSwitch)).setChecked(true);
        ((Spinner) hours.findViewById(R.id.hoursSpinner)).setSelection(2);
        hours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Spinner position 2 gives a two-hour event, "add-hours:2.0".
        assertShiftEvents(List.of("add-hours:2.0"));
    }

    @Test
    public void aShiftEndTimePickedBeforeItsDateEndsOnThatDayAndKeepsHalfAnExtraHour() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        tap(menu, R.string.start_shift);
        Dialog start = latestDialog();
        // Here the time is picked before the date, the reverse of the earlier shift test.
        pickEndTime(start, 18, 0);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickEndDate(start, tomorrow);
        click(start, R.id.btnYes);
        assertEquals("active", app.getSettings().SHIFT_STATUS.get());
        Calendar end = app.getShiftWorkManager().getCurrentShift().getClosingTime();
        // The closing time keeps the picked day and hour: tomorrow at 18:00.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), end.get(Calendar.DAY_OF_YEAR));
        assertEquals(18, end.get(Calendar.HOUR_OF_DAY));

        tap(menu, R.string.additional_hours);
        android.app.AlertDialog hours = (android.app.AlertDialog) latestDialog();
        ((android.widget.CompoundButton) hours.findViewById(R.id.additionalHoursSwitch)).setChecked(true);
        ((Spinner) hours.findViewById(R.id.hoursSpinner)).setSelection(0);
        hours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Spinner position 0 adds 0.5 hours to the current shift.
        assertEquals(0.5, app.getShiftWorkManager().getCurrentShift().getAdditionalHours(), 0);
    }

    @Test
    public void anAuthenticationErrorShowsTheBannerThatAsksForThePasswordAgain() throws Exception {
        Intent next = logIn();
        // The flag is set before open, so the menu shows the banner as it starts.
        app.getSettings().CENTRALITY_AUTHENTICATION_ERROR.set(true); // as the sync sets it
        NewMainMenuActivity menu = open(next);
        android.view.View banner = menu.findViewById(R.id.banner_layout);
        assertEquals(android.view.View.VISIBLE, banner.getVisibility());
        ShadowDialog.reset();
        menu.findViewById(R.id.BtnReEnterPassword).performClick();
        Dialog confirm = latestDialog();
        // Accept stays disabled until a password is typed.
        assertFalse(confirm.findViewById(R.id.btnAccept).isEnabled());
        ((EditText) confirm.findViewById(R.id.inputConfirmPassword)).setText("jperez123");
        click(confirm, R.id.btnAccept);
        assertFalse(confirm.isShowing());

        // the sync tells when the password was accepted
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(NewMainMenuActivity.ACTION_PASSWORD_CHANGED).addCategory(NewMainMenuActivity.CATEGORY_CLOSE_INCORRECT_PASSWORD_BANNER));
        ShadowLooper.idleMainLooper();
        assertEquals(android.view.View.GONE, banner.getVisibility());
    }

    @Test
    public void theShiftEndsByItselfAtItsClosingTime() throws Exception {
        Intent next = logIn();
        app.getSettings().SHIFT_STATUS.set("active");
        NewMainMenuActivity menu = open(next);
        Calendar closing = Calendar.getInstance();
        closing.add(Calendar.SECOND, 2);
        // The monitor is given a closing time two seconds ahead.
        menu.monitorCalendarUntilMatch(menu, closing); // as the start dialog sets it
        ShadowLooper.idleMainLooper();
        // Before the closing time the shift is still open.
        assertEquals("active", app.getSettings().SHIFT_STATUS.get());
        // A real 2.1 s sleep, followed by advancing the main looper 3 s, runs the monitor's checks
        // past the closing time.
        Thread.sleep(2100);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("stopped", app.getSettings().SHIFT_STATUS.get());
        assertShiftEvents(List.of("check-out:"));
    }

    @Test
    public void theSettingsScreenShowsAndEditsTheServerConnection() throws Exception {
        NewMainMenuActivity menu = openMainMenu();
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, tap(menu, R.string.settings)).setup().get();
        List<EditText> fields = new ArrayList<>();
        // The settings form is the first child of the content view's first child; its EditTexts
        // are collected in layout order: host, port, then service path.
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) settingsScreen.findViewById(android.R.id.content)).getChildAt(0);
        form = (android.view.ViewGroup) form.getChildAt(0);
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof EditText)
                fields.add((EditText) form.getChildAt(i));
        assertEquals("localhost", fields.get(0).getText().toString());
        assertEquals("gnat", fields.get(2).getText().toString());
        fields.get(1).setText("9443");
        // The form's last child is the save control; tapping it stores the new port and finishes
        // the screen.
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertEquals("9443", app.getSettings().CENTRALITY_PORT_SERVICE.get());
        assertTrue(settingsScreen.isFinishing());
    }
}
