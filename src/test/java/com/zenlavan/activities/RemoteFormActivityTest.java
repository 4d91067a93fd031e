/*
 * Robolectric tests for RemoteFormActivity, run over data reset by TasksTestData.clean. One test
 * registers a remote task type and opens its creation dialog from the first card. It checks that a
 * wrong check digit is refused, and that a right one leads through a map location pick and a
 * confirmation to a new assigned task. That task's business id carries the device's ANDROID_ID,
 * and its creation is logged in task_activity. The other test enables remote forms for the
 * inspection form and checks that the first card opens FormDataActivity for it.
 */
package com.zenlavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.TaskPoint;
import com.zenlavan.db.table.RemoteTaskTypeDef;
import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RemoteFormActivityTest {

    /**
     * Fills the creation dialog's summary, authorization code and check digit, presses confirm,
     * and idles the main looper so the dialog's handling has run before the caller asserts.
     */
    private static void fill(Dialog d, String authCode, String digit) {
        ((EditText) d.findViewById(R.id.summary)).setText("Broken pipe");
        ((EditText) d.findViewById(R.id.auth_code)).setText(authCode);
        ((EditText) d.findViewById(R.id.verification_code)).setText(digit);
        d.findViewById(R.id.btnYes).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aRemoteTaskWithAWrongCheckDigitIsRefusedAndARightOneIsCreated() throws Exception {
        OsmandApplication app = TasksTestData.clean();
        // ANDROID_ID is fixed so the generated business id has a known prefix, checked later as
        // mb-a1b2c3d4e5f60718-.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Registers a remote task type tied to the inspection form definition by its id; the test
        // expects its card at position 0.
        app.getRemoteTaskTypeDefManager().insert(new RemoteTaskTypeDef(app.getFormManager().getFormDefId("inspection"), "inspection",
                "repair_request", "Repair request", "", false, true, true, false, true, false, true, true));

        RemoteFormActivity forms = Robolectric.buildActivity(RemoteFormActivity.class).setup().visible().get();
        RecyclerView cards = forms.findViewById(R.id.list_recycler_view);
        // Idling lets the recycler lay out its rows before findViewHolderForAdapterPosition(0) is
        // asked for the first card.
        ShadowLooper.idleMainLooper();
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        // The click opened the creation dialog, which is kept as create so later checks can tell
        // whether a new dialog has replaced it.
        Dialog create = ShadowDialog.getLatestDialog();
        while (shadowOf(forms).getNextStartedActivity() != null) ;

        // Started intents were drained just before, so the null check below sees only what this
        // attempt starts; digit 5 is refused, leaving another dialog on top and no activity
        // started.
        fill(create, "123", "5"); // 3*2 + 2*3 + 1*4 = 16 -> 11 - 5 = 6
        assertTrue(ShadowDialog.getLatestDialog() != create);
        assertNull(shadowOf(forms).getNextStartedActivity());

        // With digit 6 the code passes, and a map is started with action getLatLon to pick the
        // task's location.
        fill(create, "123", "6");
        Intent map = shadowOf(forms).getNextStartedActivity();
        assertEquals("getLatLon", map.getStringExtra("action"));
        // The map's result is delivered as if a point had been picked; idling lets the activity
        // show its confirmation dialog, whose confirm button is pressed next.
        shadowOf(forms).receiveResult(map, Activity.RESULT_OK,
                new Intent().putExtra("latitude", -34.9).putExtra("longitude", -56.16).putExtra("control_position", 1));
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();

        // Confirming starts the form for the new task, and its ID extra is the form id used to
        // look the task up.
        Intent form = shadowOf(forms).getNextStartedActivity();
        assertEquals("remote_task", form.getStringExtra("access_from"));
        TaskPoint task = app.getTaskManager().getTaskByFormId(form.getLongExtra("ID", 0));
        // The business id must start with mb-, the ANDROID_ID and a dash; the authorization code
        // is stored as entered, and the new task is assigned.
        assertTrue(task.getBusinessId(), task.getBusinessId().startsWith("mb-a1b2c3d4e5f60718-"));
        assertEquals("123", task.getAuthCode());
        assertEquals("assigned", task.getState());
        // The first row that task_activity returns for the task must record its creation; the
        // cursor is closed after it is read.
        Cursor c = GNATDbHelper.getInstance().getReadableDatabase().rawQuery("SELECT action FROM task_activity WHERE task_id = ?", new String[]{task.getId() + ""});
        assertTrue(c.moveToFirst());
        assertEquals("created", c.getString(0));
        c.close();
    }

    @Test
    public void aRemoteFormCardOpensItsFormToFillIn() throws Exception {
        OsmandApplication app = TasksTestData.clean();
        // With inspection enabled as a remote form, the intents started during setup are drained
        // so that the click's intent is the next one read.
        app.getFormManager().setFormDefinitionToEnableRemoteForm("inspection");
        RemoteFormActivity forms = Robolectric.buildActivity(RemoteFormActivity.class).setup().visible().get();
        while (shadowOf(forms).getNextStartedActivity() != null) ;
        RecyclerView cards = forms.findViewById(R.id.list_recycler_view);
        ShadowLooper.idleMainLooper();
        // This card opens the form directly, with no dialog: FormDataActivity, access_from
        // remote_form, and the form type as FORM_TYPE.
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button).performClick();
        Intent form = shadowOf(forms).getNextStartedActivity();
        assertEquals(FormDataActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("remote_form", form.getStringExtra("access_from"));
        assertEquals("inspection", form.getStringExtra("FORM_TYPE"));
    }
}
