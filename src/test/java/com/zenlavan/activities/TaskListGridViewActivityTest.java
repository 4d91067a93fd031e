/*
 * Robolectric tests for TaskListGridViewActivity on a route work order. openRoute seeds work order
 * WO-1 with tasks R-1 and R-2 plus T-5, which has no work order. It enters work-order mode through
 * GeneralMenuActions on a TasksActivity and builds the grid from the intent that mode starts. The
 * tests cover the QR search by a task's text to search, sending the route's tasks, which completes
 * them and closes the work order, and adding a remote task that becomes the route's next step.
 */
package com.zenlavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.zenlavan.TaskPoint;
import com.zenlavan.db.table.RemoteTaskTypeDef;
import com.zenlavan.db.table.WorkOrder;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.widget.GeneralMenuActions;

import net.norlalix.plus.OsmandApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskListGridViewActivityTest {

    /** Seeds a route work order with two tasks and opens the grid as "Routes" does: pick the work order, apply. */
    private static TaskListGridViewActivity openRoute(OsmandApplication app, String remoteTaskType) throws Exception {
        // remoteTaskType goes into the work order as given; the tests pass either null or the code
        // of a remote task type they registered.
        app.getWorkOrderManager().insert(new WorkOrder("WO-1", "Route 1", "Meter", false, WorkOrder.WORK_ORDER_TTS_SEARCH_MODE_CONTAINS,
                WorkOrder.WORK_ORDER_TTS_SEARCH_TYPE_NUMERIC, remoteTaskType, List.of(WorkOrder.WORK_ORDER_USAGE_MODE_ROUTE), false, false, WorkOrder.WORK_ORDER_STATE_OPEN));
        // R-1 and R-2 sit at steps 1 and 2 of WO-1, with 5001 and 5002 as the text that a scan
        // matches; T-5 belongs to no work order and shows that grid actions leave other tasks
        // alone.
        TasksTestData.task("R-1", "Reading", "medium", "accepted", "WO-1", 1, "5001");
        TasksTestData.task("R-2", "Reading", "medium", "assigned", "WO-1", 2, "5002");
        TasksTestData.task("T-5", "Install", "high", "accepted", null, 1, "1005");

        Activity host = Robolectric.buildActivity(TasksActivity.class).setup().get();
        new GeneralMenuActions(host).onStartWorkOrderMode();
        // The first item of the pick dialog is taken to be WO-1, which the asserts after applying
        // confirm.
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        pick.getListView().performItemClick(null, 0, 0);
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Applying the pick must turn work-order mode on and store WO-1 as the active_work_order
        // global variable.
        assertTrue(app.getSettings().IN_WORK_ORDER_MODE.get());
        assertEquals("WO-1", app.getGlobalVariablesManager().getGlobalVariable("active_work_order").getValue());
        // Intents started by the host are read in order, skipping any without a component or aimed
        // at another activity, until the grid's intent is reached.
        Intent grid;
        while ((grid = shadowOf(host).getNextStartedActivity()) != null && (grid.getComponent() == null
                || !grid.getComponent().getClassName().equals(TaskListGridViewActivity.class.getName())));
        return Robolectric.buildActivity(TaskListGridViewActivity.class, grid).setup().get();
    }

    /**
     * Drains earlier intents, taps the QR button, and answers the scanner's intent with the code
     * as a QR_CODE result. It then idles the looper and returns the next started activity: the
     * form for a found task, or null.
     */
    private static Intent scan(TaskListGridViewActivity g, String code) {
        while (shadowOf(g).getNextStartedActivity() != null) ;
        g.findViewById(R.id.gridQR).performClick();
        Intent scanner = shadowOf(g).getNextStartedActivity();
        shadowOf(g).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        ShadowLooper.idleMainLooper();
        return shadowOf(g).getNextStartedActivity();
    }

    @Test
    public void theQrSearchFindsATaskByItsTextToSearchAndAnUnknownCodeSaysSo() throws Exception {
        OsmandApplication app = TasksTestData.clean();
        TaskListGridViewActivity g = openRoute(app, null);

        Intent form = scan(g, "5002");
        assertEquals(FormDataActivity.class.getName(), form.getComponent().getClassName());
        // The form's ID extra must be R-2's record id, found through its text to search 5002.
        assertEquals(app.getTaskManager().getRecordId("R-2"), form.getLongExtra("ID", 0));

        // An unknown code starts nothing and shows the msg_task_dont_exists toast instead.
        assertEquals(null, scan(g, "9999"));
        assertTrue(ShadowToast.showedToast(g.getString(R.string.msg_task_dont_exists)));
    }

    @Test
    public void sendTasksCompletesTheWorkOrdersTasks() throws Exception {
        OsmandApplication app = TasksTestData.clean();
        TaskListGridViewActivity g = openRoute(app, null);

        // Sending asks for confirmation first; after the positive button and an idle, the route's
        // tasks are checked.
        g.findViewById(R.id.floatingBtnSendTasks).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both route tasks become completed while T-5 keeps its accepted state, WO-1 is closed,
        // and work-order mode is switched off.
        assertEquals("completed", app.getTaskManager().getTaskByBusinessId("R-1").getState());
        assertEquals("completed", app.getTaskManager().getTaskByBusinessId("R-2").getState());
        assertEquals("accepted", app.getTaskManager().getTaskByBusinessId("T-5").getState());
        assertEquals(WorkOrder.WORK_ORDER_STATE_CLOSED, app.getWorkOrderManager().getWorkOrder("WO-1").getState());
        assertFalse(app.getSettings().IN_WORK_ORDER_MODE.get());
    }

    @Test
    public void aRemoteTaskAddedFromTheGridJoinsTheRouteAfterItsLastStep() throws Exception {
        OsmandApplication app = TasksTestData.clean();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The extra_reading type is registered on the inspection form, and its code is given to
        // the work order so that the grid offers it.
        app.getRemoteTaskTypeDefManager().insert(new RemoteTaskTypeDef(app.getFormManager().getFormDefId("inspection"), "inspection",
                "extra_reading", "Extra reading", "", false, true, true, false, true, false, false, true));
        TaskListGridViewActivity g = openRoute(app, "extra_reading");

        // The grid's remote-task button opens the creation dialog, and only the summary is filled
        // in before confirming.
        g.findViewById(R.id.floatingBtnRemoteTasks).performClick();
        ShadowLooper.idleMainLooper();
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.summary)).setText("Meter 5003");
        while (shadowOf(g).getNextStartedActivity() != null) ;
        // Confirming starts the map for picking a location, since earlier intents were drained
        // just before.
        create.findViewById(R.id.btnYes).performClick();
        Intent map = shadowOf(g).getNextStartedActivity();
        // The picked point is returned as the map's result; after the idle, the confirmation
        // dialog's button starts the new task's form.
        shadowOf(g).receiveResult(map, Activity.RESULT_OK,
                new Intent().putExtra("latitude", -34.9).putExtra("longitude", -56.16).putExtra("control_position", 1));
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();

        Intent form = shadowOf(g).getNextStartedActivity();
        TaskPoint task = app.getTaskManager().getTaskByFormId(form.getLongExtra("ID", 0));
        assertEquals("Meter 5003", task.getSummary());
        assertEquals("WO-1", task.getWorkOrder());
        // The new task keeps the typed summary and joins WO-1 at step 3, one past R-2's step 2.
        assertEquals(3, task.getWorkOrderStep());
    }
}
