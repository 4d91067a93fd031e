/*
 * Runs FormDataActivity end to end under Robolectric against the app's database, which keeps rows
 * between tests. Each test seeds a form definition and a started task through FormManager and
 * TaskManager, then opens the task's form and presses Edit. It drives the controls, dialogs and
 * result intents, then checks stored values, task_activity rows, local variables and settings.
 * seedTask reads initExpression and saveExpression and sets taskId, so a test sets the expressions
 * before seeding and reads taskId after. control() indexes the taskExtraData layout, where plain
 * fields put their input at 1, 3, 5 and so on, and a button field takes a single slot that shifts
 * later inputs by one.
 */
package com.zenlavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavan.FormData;
import com.zenlavan.FormDefFieldFormDefRelation;
import com.zenlavan.FormManager;
import com.zenlavan.GNATDbHelper;
import com.zenlavan.TaskPoint;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.views.BooleanCheckBox;
import com.zenlavan.views.ClearableEditText;
import com.zenlavan.views.ClearableEditTextCoordinates;
import com.zenlavan.views.ClearableEditTextPicture;
import com.zenlavan.views.ClearableEditTextSignature;
import com.zenlavan.views.FormList;

import net.norlalix.plus.OsmandApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class FormDataActivityTest {

    /**
     * Task id that insertTask returned during the last seedTask. The activity is opened with the
     * form id instead, and the two can differ.
     */
    private long taskId;
    /**
     * Both stay null unless a test assigns them before seeding; seedTask passes them into the new
     * definition.
     */
    private String initExpression, saveExpression;

    private OsmandApplication app() {
        return (OsmandApplication) RuntimeEnvironment.getApplication();
    }

    /** Seeds a form definition and a task through the writers the sync calls; returns the task's form id. */
    private long seedTask(String[][] fields) throws Exception {
        // The same as the two-argument overload with no integrity rules.
        return seedTask(fields, new String[0][]);
    }

    /** rules: predicate, message, "warning" or not. */
    private long seedTask(String[][] fields, String[][] rules) throws Exception {
        // The database outlives a test: each test has its own definition.
        String name = "visit" + System.nanoTime();
        // The init and save expressions come from the fields, so they apply only to this
        // definition.
        FormManager.FormCreation def = app().getFormManager().createFormDef(name, "Visit", initExpression, saveExpression, null, null);
        // A rule is a warning only when its third entry equals "warning"; any other value, such as
        // "error", makes it block the save.
        for (String[] rule : rules)
            def.addValidation(rule[0], rule[1], rule[2].equals("warning"));
        LinkedHashMap<String, FormData> values = new LinkedHashMap<>();
        // Entries past f[1] are optional and default when absent. Map selection turns on when a
        // ninth entry exists at all, whatever its value.
        for (String[] f : fields) {
            // name, type, regex, attribute spec, action expression, cardinality, additional info, barcode types, map selection
            def.addField(f[0], f[1], f[0].toUpperCase(), f.length > 3 ? f[3] : "", null, f.length > 2 ? f[2] : null, null,
                    null, null, null, f.length > 6 ? f[6] : null, f.length > 7 ? f[7] : null, null, null, false, f.length > 5 ? f[5] : "1", null,
                    true, true, f.length > 8, f.length > 4 ? f[4] : null);
            // Every field gets an empty value, so the task's form holds one form_data row per
            // field for the save to update.
            values.put(f[0], new FormData(0, "", Calendar.getInstance(), null, null, null));
        }
        TaskPoint task = new TaskPoint();
        task.setBusinessId("T-100");
        task.setTaskType("visit");
        task.setTaskTypeDisplayName("Visit");
        task.setState("started");
        task.setPriority("normal");
        task.setSummary("Check meter");
        task.setAddress("Main St 1");
        task.setDueTime(Calendar.getInstance());
        task.setScheduledBegin(Calendar.getInstance());
        // Inserts under the unique definition name with the empty values. insertTask fills in the
        // task's record, whose id is returned as the form id.
        taskId = app().getTaskManager().insertTask(name, task, values, false);
        return task.getRecord().getId();
    }

    /** Opens the task's form as TasksActivity does and presses Edit. */
    private FormDataActivity openForEdit(long formId) {
        Intent intent = new Intent(app(), FormDataActivity.class);
        Bundle b = new Bundle();
        b.putString("access_from", "task");
        b.putLong("ID", formId);
        intent.putExtras(b);
        // setup() takes the activity through create, start and resume, so the form is showing in
        // view mode before Edit is pressed.
        FormDataActivity form = Robolectric.buildActivity(FormDataActivity.class, intent).setup().get();
        form.findViewById(R.id.btnEdit).performClick();
        // Runs anything Edit posted to the main looper before the caller touches the controls.
        ShadowLooper.idleMainLooper();
        return form;
    }

    /** The GPS's last fix, taken now at -33.45, -70.66. */
    private void fixAtSantiago() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.45);
        here.setLongitude(-70.66);
        here.setTime(System.currentTimeMillis());
        // Robolectric's LocationManager shadow returns this fix as the last known GPS location. It
        // is stamped with the current time.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static <T> T control(FormDataActivity form, int index) {
        LinearLayout layout = form.findViewById(R.id.taskExtraData);
        // Unchecked cast to whatever type the caller assigns, so a wrong index shows up as a
        // ClassCastException at the call site.
        return (T) layout.getChildAt(index);
    }

    /** The value the form holds in this field. */
    private static String stored(long formId, String field) throws Exception {
        // Looks the field up by name because the test never learns the seeded field ids; returns
        // null when no row matches.
        return query("SELECT d.value FROM form_data d JOIN form_def_field f ON f.id = d.form_def_field_id"
                + " WHERE d.form_id = ? AND f.field_name = ?", String.valueOf(formId), field);
    }

    private static String query(String sql, String... args) throws Exception {
        SQLiteDatabase db = GNATDbHelper.getInstance().getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            // Returns the first column of the first row, or null for an empty result.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void taskFormIsFilledInAndSaved() throws Exception {
        // Five plain fields put their inputs at 1, 3, 5, 7 and 9. kind passes Gas|Water in the
        // regex slot, and picking item 1 below yields Water.
        long formId = seedTask(new String[][]{{"notes", "text"}, {"qty", "number"}, {"day", "date"},
                {"kind", "list_single_choice", "Gas|Water"}, {"done", "boolean"}});
        FormDataActivity form = openForEdit(formId);
        ((ClearableEditText) control(form, 1)).setText("all fine");
        ((ClearableEditText) control(form, 3)).setText("7");
        ((ClearableEditText) control(form, 5)).getEditText().performClick();
        ShadowLooper.idleMainLooper();
        // Clicking the date input opens a DatePickerDialog. Setting a date and pressing OK writes
        // it into the field.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, Calendar.DECEMBER, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((ClearableEditText) control(form, 7)).getEditText().performClick();
        // Item 1 is the second choice, Water.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((BooleanCheckBox) control(form, 9)).performClick();
        // One save writes all five values and logs exactly one task_update activity.
        form.findViewById(R.id.btnSaveEdit).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("all fine", stored(formId, "notes"));
        assertEquals("7", stored(formId, "qty"));
        assertEquals("Water", stored(formId, "kind"));
        assertEquals("1", stored(formId, "done"));
        // Only the date prefix is checked, since the stored value may carry more after it.
        assertTrue(stored(formId, "day").startsWith("2026-12-17"));
        assertEquals("1", query("SELECT count(*) FROM task_activity WHERE action = 'task_update' AND task_id = ?", String.valueOf(taskId)));
    }

    @Test
    public void initExpressionRunsOnOpenAndSaveExpressionOnSave() throws Exception {
        // Expressions concatenate text with || and read fields as {name}. The result is a command,
        // so this init yields set_value[qty](5) when the form opens.
        initExpression = "'set_value[qty](5)'";
        // With qty at 21 on save, this evaluates to set_value[total](42).
        saveExpression = "'set_value[total](' || ({qty} * 2) || ')'";
        long formId = seedTask(new String[][]{{"qty", "number"}, {"total", "number"}});
        FormDataActivity form = openForEdit(formId);
        ClearableEditText qty = control(form, 1);
        // The init command has already filled qty before any input.
        assertEquals("5", qty.getText().toString());
        qty.setText("21");
        form.findViewById(R.id.btnSaveEdit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("42", stored(formId, "total"));
    }

    @Test
    public void mandatoryAndRegexMismatchBlockTheSave() throws Exception {
        // meter is mandatory through its attribute spec; code must match three capital letters.
        long formId = seedTask(new String[][]{{"meter", "text", null, "mandatory"}, {"code", "text", "[A-Z]{3}"}});
        FormDataActivity form = openForEdit(formId);
        ClearableEditText meter = control(form, 1), code = control(form, 3);
        code.setText("ABC");
        form.findViewById(R.id.btnSaveEdit).performClick();
        // First save: meter is empty, so it gets the required error even though code's ABC passes.
        assertEquals(form.getString(R.string.control_required), meter.getEditText().getError().toString());

        meter.setText("12");
        code.setText("abc1");
        form.findViewById(R.id.btnSaveEdit).performClick();
        // Second save: meter now passes and its error is cleared, but abc1 fails the regex. The
        // form stays in edit mode and logs nothing.
        assertTrue(code.getEditText().getError() != null);
        assertEquals(null, meter.getEditText().getError());
        assertTrue(form.isInEditMode());
        assertEquals("0", query("SELECT count(*) FROM task_activity WHERE action = 'task_update' AND task_id = ?", String.valueOf(taskId)));
    }

    @Test
    public void subFormIsAddedAndRemovedInAFormList() throws Exception {
        // The sub-form definition with one number field is created first, so the relation below
        // can name it.
        app().getFormManager().createFormDef("item", "Item", null, null, null, null)
                .addField("amount", "number", "Amount", "", null, null, null, null, null, null, null, null, null, null, false, "1", null, true, true, false, null);
        // items is a form-type field whose sixth entry, 5, is its cardinality.
        long formId = seedTask(new String[][]{{"items", "form", null, "", null, "5"}});
        // max(id) picks the items field just created, since earlier tests leave older items fields
        // in the database.
        long fieldId = Long.parseLong(query("SELECT max(id) FROM form_def_field WHERE field_name = 'items'"));
        // Links the item definition to that field, which is what the list's add control creates
        // children of.
        new FormDefFieldFormDefRelation("item", fieldId).addRelation(GNATDbHelper.getInstance().getWritableDatabase());
        FormDataActivity form = openForEdit(formId);
        FormList list = control(form, 1);
        FormManager formMgr = app().getFormManager();

        // Child 2 of the FormList adds a row. One click makes one temporary child form, starts an
        // activity opened on its id, and records that id as the items value.
        list.getChildAt(2).performClick();
        assertEquals(1, list.getFormsChildIds().size());
        long child = list.getFormsChildIds().get(0);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(child, opened.getLongExtra("ID", 0));
        assertEquals(String.valueOf(child), formMgr.getTempSubFormData(formId).get("items"));

        ((LinearLayout) ((LinearLayout) list.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        // The first row's remove control deletes the temporary child and leaves items as an empty
        // string rather than null.
        assertTrue(list.getFormsChildIds().isEmpty());
        assertFalse(formMgr.existsTempForm(child));
        assertEquals("", formMgr.getTempSubFormData(formId).get("items"));
    }

    /**
     * Native graphics mode makes the pad draw real pixels that compress to an actual JPEG.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawnSignatureIsSavedAndReadBackAsBase64() throws Exception {
        long formId = seedTask(new String[][]{{"sign", "signature"}});
        FormDataActivity form = openForEdit(formId);
        ClearableEditTextSignature sign = control(form, 1);
        sign.performClick();
        // Clicking the field starts SignatureGenerator for a result, and the same intent builds
        // that activity here.
        Intent drawing = shadowOf(form).getNextStartedActivityForResult().intent;

        SignatureGenerator generator = Robolectric.buildActivity(SignatureGenerator.class, drawing).setup().get();
        // The root layout holds the drawing pad first and a row of buttons second.
        LinearLayout screen = (LinearLayout) ((ViewGroup) generator.findViewById(android.R.id.content)).getChildAt(0);
        View pad = screen.getChildAt(0);
        // Down, move and up draw one stroke through three points, so the saved image is not blank.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 90, 20, 0));
        ((LinearLayout) screen.getChildAt(1)).getChildAt(2).performClick();
        // The third button in the row finishes the drawing with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(generator).getResultCode());

        // Handing the result back makes the field read the drawing and hold it as base64 without
        // line wraps.
        shadowOf(form).receiveResult(drawing, Activity.RESULT_OK, null);
        byte[] jpeg = Base64.decode(sign.getSignature(), Base64.NO_WRAP);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // The signature file in data_tasks no longer exists once its content is held in the field.
        assertFalse(new File(app().getAppPath("data_tasks/"), app().getNameSignatureFile()).exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPictureBecomesAStampedBase64Value() throws Exception {
        // The seventh entry, coordinates,timestamp, is the additional info that asks for the shot
        // to be stamped.
        long formId = seedTask(new String[][]{{"photo", "picture", null, "", null, "1", "coordinates,timestamp"}});
        // Granting the camera permission up front lets the click go straight to the capture
        // intent.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        fixAtSantiago();
        FormDataActivity form = openForEdit(formId);
        ClearableEditTextPicture photo = control(form, 1);
        photo.performClick();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // The camera writes its shot to the file the FileProvider uri names.
        Bitmap shot = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        // A plain 120 by 80 blue JPEG carries no EXIF tags, so any tags found later were added by
        // the field.
        shot.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(app().getAppPath("data_tasks/"), "temp_task.jpg"))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // On RESULT_OK the field reads that file, stamps it and keeps it as base64.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);

        byte[] jpeg = Base64.decode(photo.getPicture(), Base64.DEFAULT);
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
        float[] latLon = new float[2];
        // getLatLong returns false when the GPS tags are absent. The values match the seeded fix
        // within 0.001 degrees, and a capture time is present.
        assertTrue(exif.getLatLong(latLon));
        assertEquals(-33.45, latLon[0], 0.001);
        assertEquals(-70.66, latLon[1], 0.001);
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME) != null);
    }

    @Test
    public void buttonActionExpressionSetsAnotherFieldsValue() throws Exception {
        // The button takes one slot without an input after it, so qty is at 1, the button at 2 and
        // total's input at 4.
        long formId = seedTask(new String[][]{{"qty", "number"},
                {"calc", "button", null, "button", "'set_value[total](' || ({qty} * 2) || ')'"}, {"total", "number"}});
        FormDataActivity form = openForEdit(formId);
        ((ClearableEditText) control(form, 1)).setText("21");
        ((View) control(form, 2)).performClick();
        // Clicking the button with qty at 21 runs set_value[total](42).
        assertEquals("42", ((ClearableEditText) control(form, 4)).getText().toString());
    }

    @Test
    public void actionCommandsSetVariableVisibilityEnabledAlertPrintAndSave() throws Exception {
        // Registers a launchable activity in this package, so the print command finds an app to
        // start.
        String printer = "com.zenlavan.gnatmobile.printer";
        ComponentName launcher = new ComponentName(printer, printer + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, main);
        // Commands joined by -&&- run in order on one click. show_alert takes quoted key pairs,
        // and print passes its argument through. With qty at 1 and note at 3, go sits at 4 and
        // save at 5.
        long formId = seedTask(new String[][]{{"qty", "number"}, {"note", "text"}, {"go", "button", null, "button",
                "'set_variable[level](high)-&&-set_visible[note](false)-&&-set_enabled[qty](false)"
                        + "-&&-show_alert[](\"title\":\"Done\",\"msg\":\"Checked\")-&&-print[](ticket 7)'"},
                {"save", "button", null, "button", "'save_form[]()'"}});
        FormDataActivity form = openForEdit(formId);
        ((ClearableEditText) control(form, 1)).setText("3");
        ((View) control(form, 4)).performClick();
        ShadowLooper.idleMainLooper();

        // set_variable stores level as a local variable, readable through the app's manager.
        assertEquals("high", app().getLocalVariableManager().getLocalVariable("level").getValue());
        // set_visible hides note's input entirely as GONE, and set_enabled disables qty's input.
        assertEquals(View.GONE, ((View) control(form, 3)).getVisibility());
        assertFalse(((View) control(form, 1)).isEnabled());
        assertEquals("Done", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // print starts the registered activity for a result, with its argument in the parameters
        // extra.
        Intent print = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(printer, print.getComponent().getPackageName());
        assertEquals("ticket 7", print.getStringExtra("parameters"));
        ((View) control(form, 5)).performClick();
        ShadowLooper.idleMainLooper();
        // save_form behaves like Save: it leaves edit mode and logs exactly one task_update.
        assertFalse(form.isInEditMode());
        assertEquals("1", query("SELECT count(*) FROM task_activity WHERE action = 'task_update' AND task_id = ?", String.valueOf(taskId)));
    }

    @Test
    public void barcodeScanFillsItsField() throws Exception {
        // The eighth entry lists barcode types split by |, and the scan intent gets them joined by
        // commas.
        long formId = seedTask(new String[][]{{"serial", "number", null, "", null, "1", null, "EAN_13|CODE_128"}});
        FormDataActivity form = openForEdit(formId);
        ClearableEditText serial = control(form, 1);
        serial.getBarcodeButton().performClick();
        Intent scan = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("EAN_13,CODE_128", scan.getStringExtra("SCAN_FORMATS"));

        // A scanner answers with SCAN_RESULT and SCAN_RESULT_FORMAT extras, and the field takes
        // the result text.
        Intent result = new Intent().putExtra("SCAN_RESULT", "7501234567890").putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("7501234567890", serial.getText().toString());
    }

    @Test
    public void mapResultsFillTheCoordinatesAndTheMapObjectFields() throws Exception {
        // The ninth entry on meter turns on selection from the map and gives its input a map
        // button. It sits at 3, after place's input at 1.
        long formId = seedTask(new String[][]{{"place", "coordinates"}, {"meter", "text", null, "", null, "1", null, null, "map"}});
        FormDataActivity form = openForEdit(formId);
        ClearableEditTextCoordinates place = control(form, 1);
        place.performClick();
        // The map hands back its launching intent with the picked point added.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // getLatLon asks the map for a point, and the reply's latitude and longitude become the
        // field's location.
        assertEquals("getLatLon", pick.getStringExtra("action"));
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent(pick).putExtra("latitude", -33.45).putExtra("longitude", -70.66));
        assertEquals(-33.45, place.getLocation().getLatitude(), 1e-9);
        assertEquals(-70.66, place.getLocation().getLongitude(), 1e-9);

        ClearableEditText meter = control(form, 3);
        meter.getSelectionFromMapButton().performClick();
        Intent select = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("selectionObject", select.getStringExtra("action"));
        // selectionObject asks for a map object, and its business_id becomes the field's text.
        shadowOf(form).receiveResult(select, Activity.RESULT_OK, new Intent(select).putExtra("business_id", "M-17"));
        assertEquals("M-17", meter.getText().toString());

        // Cancelling the edit drops the picked point: saving the next edit stores none.
        form.findViewById(R.id.btnCancelEdit).performClick();
        // Cancel asks for confirmation, and yes leaves edit mode.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.btnEdit).performClick();
        form.findViewById(R.id.btnSaveEdit).performClick();
        ShadowLooper.idleMainLooper();
        // The stored value is an empty string, not null: the seeded row exists, but no point was
        // written to it.
        assertEquals("", stored(formId, "place"));
    }

    @Test
    public void setLocationFillsAnEmptyCoordinatesFieldAndSetTaskAddressKeepsAnEmptyStreet() throws Exception {
        // The fine location permission and the seeded fix let set_location read the last known
        // position into the empty place field.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fixAtSantiago();
        // set_task_address passes only address_number, and the task's street column is expected to
        // stay an empty string.
        long formId = seedTask(new String[][]{{"place", "coordinates"},
                {"go", "button", null, "button", "'set_location[place]()-&&-set_task_address[](\"address_number\":12)'"}});
        FormDataActivity form = openForEdit(formId);
        ((View) control(form, 2)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-33.45, ((ClearableEditTextCoordinates) control(form, 1)).getLocation().getLatitude(), 1e-9);
        assertEquals("", query("SELECT address_street FROM task WHERE id = ?", String.valueOf(taskId)));
    }

    /** Opens a new remote form of this new type, with one text field, as RemoteFormActivity does. */
    private FormDataActivity openNewRemoteForm(String name) {
        // Creates the definition, then opens it with no task: FORM_TYPE names the definition, and
        // the activity builds a new form from it.
        app().getFormManager().createFormDef(name, "Report", null, null, null, null)
                .addField("note", "text", "Note", "", null, null, null, null, null, null, null, null, null, null, false, "1", null, true, true, false, null);
        Intent intent = new Intent(app(), FormDataActivity.class);
        intent.putExtra("access_from", "remote_form");
        intent.putExtra("FORM_TYPE", name);
        return Robolectric.buildActivity(FormDataActivity.class, intent).setup().get();
    }

    @Test
    public void newRemoteFormIsFilledInAndSavedAsCompleted() throws Exception {
        // A unique name keeps this definition, its data and its remote_form row apart from earlier
        // tests.
        String name = "report" + System.nanoTime();
        FormDataActivity form = openNewRemoteForm(name);
        ((ClearableEditText) control(form, 1)).setText("broken pipe");
        form.findViewById(R.id.btnSaveEdit).performClick();
        // Saving sends the data: the app asks first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Queries through the definition name, since the test never learns the new form's id.
        assertEquals("broken pipe", query("SELECT d.value FROM form_data d JOIN form_def_field f ON f.id = d.form_def_field_id"
                + " JOIN form_def fd ON fd.id = f.form_def_id WHERE fd.name = ?", name));
        assertEquals("completed", query("SELECT r.status FROM remote_form r JOIN form fo ON fo.id = r.form_id"
                + " JOIN form_def fd ON fd.id = fo.form_def_id WHERE fd.name = ?", name));
    }

    @Test
    public void saveAndContinueFromTheGridPreCompletesTheTask() throws Exception {
        long formId = seedTask(new String[][]{{"notes", "text"}});
        // Allowing pre-completion on the task is the precondition for Save and continue to move it
        // to pre_completed.
        GNATDbHelper.getInstance().getWritableDatabase().execSQL("UPDATE task SET pre_completed_state_allowed = 1 WHERE id = ?", new Object[]{taskId});
        app().getSettings().CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.set("T-101"); // the grid's next task
        // accessFromGridView marks the launch as coming from the grid, which enables the Save and
        // continue button's grid path.
        Intent intent = new Intent(app(), FormDataActivity.class).putExtra("access_from", "task").putExtra("ID", formId)
                .putExtra("accessFromGridView", true);
        FormDataActivity form = Robolectric.buildActivity(FormDataActivity.class, intent).setup().get();
        form.findViewById(R.id.btnEdit).performClick();
        ShadowLooper.idleMainLooper();
        ((ClearableEditText) control(form, 1)).setText("done");
        // Save and continue stores the notes and moves the task to pre_completed instead of
        // leaving it started.
        form.findViewById(R.id.btnSaveContinue).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("pre_completed", query("SELECT state FROM task WHERE id = ?", String.valueOf(taskId)));
        // The grid goes on with its next task.
        assertTrue(app().getSettings().CENTRALITY_AGIL_TASK_PROCESSING.get());
        // The next task chosen before the save is left as it was.
        assertEquals("T-101", app().getSettings().CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.get());
    }

    @Test
    public void aRemoteFormOpensWhileTheGridsAgileProcessingIsOn() throws Exception {
        app().getSettings().CENTRALITY_AGIL_TASK_PROCESSING.set(true); // the grid leaves it on
        // Even with agile processing left on, a new remote form opens straight into edit mode.
        assertTrue(openNewRemoteForm("report" + System.nanoTime()).isInEditMode());
    }

    @Test
    public void aQuoteInATextFieldReachesTheRulesAsText() throws Exception {
        // The rule compares the street value inside an expression, so a single quote in the text
        // must still evaluate as text.
        long formId = seedTask(new String[][]{{"street", "text"}}, new String[][]{{"{street} <> ''", "Street needed", "error"}});
        FormDataActivity form = openForEdit(formId);
        ((ClearableEditText) control(form, 1)).setText("O'Higgins 12");
        form.findViewById(R.id.btnSaveEdit).performClick();
        ShadowLooper.idleMainLooper();
        // Leaving edit mode shows that the rule passed and the save went through, and the value is
        // stored unchanged.
        assertFalse(form.isInEditMode());
        assertEquals("O'Higgins 12", stored(formId, "street"));
    }

    @Test
    public void integrityRulesBlockOnErrorAndLetAWarningThrough() throws Exception {
        // qty at 0 fails the error rule; qty at 500 passes it and fails only the warning rule.
        long formId = seedTask(new String[][]{{"qty", "number"}},
                new String[][]{{"{qty} > 0", "Quantity must be positive", "error"}, {"{qty} < 100", "Unusually large", "warning"}});
        FormDataActivity form = openForEdit(formId);
        ClearableEditText qty = control(form, 1);
        qty.setText("0");
        form.findViewById(R.id.btnSaveEdit).performClick();
        AlertDialog rules = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.validation_title_dialog), shadowOf(rules).getTitle().toString());
        // The dialog's view holds the list of messages, and each row keeps its text as the second
        // child.
        ViewGroup messages = (ViewGroup) ((ViewGroup) shadowOf(rules).getView()).getChildAt(0);
        assertEquals("Quantity must be positive", ((TextView) ((ViewGroup) messages.getChildAt(0)).getChildAt(1)).getText().toString().trim());
        // Neutral only closes the dialog. Saving again with the error still there keeps the form
        // in edit mode.
        rules.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.btnSaveEdit).performClick();
        assertTrue(form.isInEditMode());

        // With only the warning failing, the second save after closing its dialog goes through and
        // logs one update.
        qty.setText("500");
        form.findViewById(R.id.btnSaveEdit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.btnSaveEdit).performClick();
        assertFalse(form.isInEditMode());
        assertEquals("1", query("SELECT count(*) FROM task_activity WHERE action = 'task_update' AND task_id = ?", String.valueOf(taskId)));
    }

    @Test
    public void aRemoteCommentIsKeptOnItsTask() throws Exception {
        // A form held before this task's (a sub-form, say) makes the task's id differ from its form's.
        String note = "note" + System.nanoTime();
        app().getFormManager().createFormDef(note, "Note", null, null, null, null);
        app().getFormManager().getFormInstance(note).insertForm();
        app().getSettings().CENTRALITY_AGIL_TASK_PROCESSING.set(true);
        long formId = seedTask(new String[][]{{"notes", "text"}});
        // The task is moved to pre_completed, with agile processing already on, before the form
        // opens.
        app().getTaskManager().updateStateTaskById(taskId, "pre_completed", null, null);
        assertFalse(taskId == formId);
        Intent intent = new Intent(app(), FormDataActivity.class).putExtra("access_from", "task").putExtra("ID", formId);
        FormDataActivity form = Robolectric.buildActivity(FormDataActivity.class, intent).setup().get();

        // The comment dialog's view is a single EditText, and OK stores its text.
        form.findViewById(R.id.btnRemoteComment).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText("gate locked");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Reading by taskId rather than formId checks that the comment reached the task itself.
        assertEquals("gate locked", app().getTaskManager().getRemoteComment(taskId));
    }
}
