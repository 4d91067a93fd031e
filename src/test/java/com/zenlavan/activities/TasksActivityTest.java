/*
 * Drives the task list screen under Robolectric through its menus, row buttons, dialogs and
 * broadcasts, then checks what the list shows and what the database and settings hold afterwards.
 * Each test seeds tasks through TasksTestData and builds the activity. It then acts on views from
 * the helpers: list idles the main looper before every read, row renders a fresh row through the
 * adapter, menu opens an options item's dialog, and check clicks a dialog entry. The database
 * singleton and the settings outlive a test, so each test starts from TasksTestData.clean. The
 * action tests also read task_activity and pending_message directly to see what was queued.
 */
package com.zenlavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.db.table.WorkOrder;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.views.CentralityNotifications;

import net.norlalix.plus.OsmandApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TasksActivityTest {

    private static ListView list(TasksActivity a) {
        // Idling first runs any UI work the last action posted, so the list read next reflects it.
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.mainCardList);
    }

    private static List<String> shown(TasksActivity a) {
        ListView list = list(a);
        List<String> ids = new ArrayList<>();
        // Business ids are read from rendered rows rather than from the adapter's items, so the
        // result is the order and content the user sees.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((TextView) row(a, i).findViewById(R.id.lblBusinessId)).getText().toString());
        return ids;
    }

    private static View row(TasksActivity a, int i) {
        ListView list = list(a);
        // Passing a null convertView inflates a new row each call, so a row reflects only the
        // adapter's stored state and never a reused view.
        return list.getAdapter().getView(i, null, list);
    }

    private static AlertDialog menu(TasksActivity a, int item) {
        // The shadow delivers the options item click as a tap would; the dialog it opens is
        // fetched as the latest dialog after the looper idles.
        shadowOf(a).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void check(AlertDialog d, int position) {
        // Position doubles as the item id; a null view is enough for the dialog's click handling.
        d.getListView().performItemClick(null, position, position);
    }

    private static TasksActivity open(OsmandApplication app) throws Exception {
        // Seeding order, priority and business id are deliberately out of step: inserted T-2, T-1,
        // T-3, with priorities low, high, medium and T-3 already completed. This lets the order
        // and filter tests tell the orderings apart.
        TasksTestData.task("T-2", "Repair", "low", "accepted", null, 1, "1002");
        TasksTestData.task("T-1", "Install", "high", "accepted", null, 2, "1001");
        TasksTestData.task("T-3", "Install", "medium", "completed", null, 3, "1003");
        // Tasks are written before the activity is built, so its first load already sees all
        // three.
        return Robolectric.buildActivity(TasksActivity.class).setup().get();
    }

    @Test
    public void listsTheSyncedTasksInTheChosenOrder() throws Exception {
        TasksActivity a = open(TasksTestData.clean());
        assertEquals(List.of("T-1", "T-3", "T-2"), shown(a)); // priority first
        // Position 5 in the order dialog is taken here as ordering by business id, which gives
        // T-1, T-2, T-3.
        AlertDialog order = menu(a, R.id.menu_id_five);
        check(order, 5); // business id
        order.findViewById(R.id.btnYes).performClick();
        assertEquals(List.of("T-1", "T-2", "T-3"), shown(a));
        // The setting stores the chosen position, so picking entry 5 saves 5.
        assertEquals(5, (int) TasksTestData.app().getSettings().CENTRALITY_INBOX_TASKS_ORDER.get());

        // The login sets the order too; Apply without a tap keeps the one the dialog opens on.
        TasksTestData.app().getSettings().CENTRALITY_INBOX_TASKS_ORDER.set(0);
        order = menu(a, R.id.menu_id_five);
        // The dialog opens on the stored order, 0 here, and applying without a tap must not
        // overwrite it with the last choice, 5.
        order.findViewById(R.id.btnYes).performClick();
        assertEquals(0, (int) TasksTestData.app().getSettings().CENTRALITY_INBOX_TASKS_ORDER.get());
    }

    @Test
    public void aTaskIsSelectedAndDeselectedByItsCheckBox() throws Exception {
        TasksActivity a = open(TasksTestData.clean());
        // Each check is read from a freshly rendered row, so a passing assertion shows the
        // selection is kept by the adapter, not only by the CheckBox view.
        row(a, 0).findViewById(R.id.checkBox).performClick();
        assertTrue(((CheckBox) row(a, 0).findViewById(R.id.checkBox)).isChecked());
        row(a, 0).findViewById(R.id.checkBox).performClick();
        assertFalse(((CheckBox) row(a, 0).findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void aFilterAndATagFilterNarrowTheListAndClearingRestoresIt() throws Exception {
        OsmandApplication app = TasksTestData.clean();
        TasksActivity a = open(app);
        // The tag is attached only to T-2, so filtering by it should leave that task alone.
        app.getTaskManager().insertTagData(app.getTaskManager().getIdByBusinessId("T-2"), "urgent", "#ff0000");

        AlertDialog filter = menu(a, R.id.menu_id_three);
        // Entry 1 is the active-only filter; it drops T-3, the completed task, and keeps the
        // others in priority order.
        check(filter, 1); // active tasks only
        filter.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("T-1", "T-2"), shown(a));
        assertTrue(app.getSettings().CENTRALITY_INBOX_FILTER_BY_ACTIVE.get());
        // menu_id_four clears the state filter, bringing back all three tasks.
        menu(a, R.id.menu_id_four);
        assertEquals(3, shown(a).size());

        AlertDialog tags = menu(a, R.id.menu_id_one);
        check(tags, 1); // "urgent", after the no-tag entry
        tags.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("T-2"), shown(a));
        // menu_id_two clears the tag filter in the same way.
        menu(a, R.id.menu_id_two);
        assertEquals(3, shown(a).size());
    }

    private static List<String> activities(long taskId) throws Exception {
        List<String> actions = new ArrayList<>();
        // Ordering by rowid returns the activities in the order they were written.
        Cursor c = GNATDbHelper.getInstance().getReadableDatabase().rawQuery("SELECT action, notes FROM task_activity WHERE task_id = ? ORDER BY rowid", new String[]{taskId + ""});
        while (c.moveToNext())
            actions.add(c.getString(0) + (c.getString(1).isEmpty() ? "" : ":" + c.getString(1)));
        c.close();
        return actions;
    }

    @Test
    public void acceptStartAndFinalizeMoveTheTaskAndQueueItsActivities() throws Exception {
        OsmandApplication app = TasksTestData.clean();
        // An assigned task is the only row, so row 0 is always T-9 and shows Accept and Reject.
        long id = TasksTestData.task("T-9", "Install", "high", "assigned", null, 1, "1009");
        TasksActivity a = Robolectric.buildActivity(TasksActivity.class).setup().get();

        row(a, 0).findViewById(R.id.btnAccept).performClick();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // The loop before this drains whatever Accept started, so the next started activity read
        // is the one opened by Start.
        row(a, 0).findViewById(R.id.btnStart).performClick();
        assertEquals(FormDataActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // the form is filled in and saved, as FormDataActivity does
        long formId = app.getTaskManager().getTaskById(id).getRecord().getId();
        // These steps copy the task's form to the temporary database, mark it validated and
        // persist it back, which is what saving the form in FormDataActivity does. Clearing the
        // cached task makes the refresh read the stored state rather than the cache.
        app.getFormManager().copyFormToTempDB(formId, true);
        app.getFormManager().setValidatedTempForm(formId);
        app.getFormManager().persistTempFormToRealDB(formId);
        app.getTaskManager().clearCachedTask();
        a.refreshTaskList();

        // Finalize asks for confirmation; its Yes button performs the completion.
        row(a, 0).findViewById(R.id.btnFinalize).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnYes).performClick();
        assertEquals("completed", app.getTaskManager().getTaskById(id).getState());
        // Each step of the lifecycle adds one task_activity row, so three steps give three rows in
        // order.
        assertEquals(List.of("accepted", "started", "completed"), activities(id));
        // The same three steps are also queued as unsynchronised user activities.
        assertEquals(3, app.getUserActivityLogManager().getUnsynchronizedUserActivities().length());

        // Building sync data writes the queued task activity into pending_message. The messages
        // are concatenated so the completed action can be found in any of them.
        app.getTaskManager().generateTaskSyncData(Calendar.getInstance(), false);
        Cursor c = GNATDbHelper.getInstance().getReadableDatabase().rawQuery("SELECT message FROM pending_message", null);
        StringBuilder queued = new StringBuilder();
        while (c.moveToNext()) queued.append(c.getString(0));
        c.close();
        assertTrue(queued.toString(), queued.toString().contains("\"action\":\"completed\""));
    }

    @Test
    public void rejectAsksForAReasonBeforeRejecting() throws Exception {
        OsmandApplication app = TasksTestData.clean();
        long id = TasksTestData.task("T-8", "Install", "high", "assigned", null, 1, "1008");
        TasksActivity a = Robolectric.buildActivity(TasksActivity.class).setup().get();

        // The first tap only opens the reason dialog; the state stays assigned until the dialog is
        // confirmed.
        row(a, 0).findViewById(R.id.btnReject).performClick();
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("assigned", app.getTaskManager().getTaskById(id).getState());
        // Cancelling leaves the task assigned and writes no activity.
        reason.findViewById(R.id.btnCancel).performClick();
        assertEquals("assigned", app.getTaskManager().getTaskById(id).getState());

        row(a, 0).findViewById(R.id.btnReject).performClick();
        reason = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) reason.findViewById(R.id.comment)).setText("closed");
        reason.findViewById(R.id.btnYes).performClick();
        assertEquals("rejected", app.getTaskManager().getTaskById(id).getState());
        // The typed reason is kept as the activity's notes.
        assertEquals(List.of("rejected:closed"), activities(id));
    }

    @Test
    public void aLongPressOffersTheMapActionsAndStartsAndStopsWorkOrderMode() throws Exception {
        OsmandApplication app = TasksTestData.clean();
        // Work-order execution must be allowed, and the task must belong to an open card-mode work
        // order, for the long-press menu to offer work-order mode.
        app.getSettings().ALLOWS_EXECUTION_WORK_ORDER.set(true);
        app.getWorkOrderManager().insert(new WorkOrder("WO-7", "Route 7", null, false, null, null, null, List.of(WorkOrder.WORK_ORDER_USAGE_MODE_CARD), false, false, WorkOrder.WORK_ORDER_STATE_OPEN));
        TasksTestData.task("T-7", "Install", "high", "accepted", "WO-7", 1, "1007");
        // visible() attaches the window so the ListView lays out real children, which getChildAt
        // needs.
        TasksActivity a = Robolectric.buildActivity(TasksActivity.class).setup().visible().get();

        list(a).getChildAt(0).findViewById(R.id.layout_large).performLongClick();
        // The long press shows a popup window whose content is a LinearLayout of TextViews, one
        // per action.
        LinearLayout actions = (LinearLayout) shadowOf(app).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < actions.getChildCount(); i++)
            titles.add(((TextView) actions.getChildAt(i)).getText().toString());
        assertEquals(List.of(a.getString(R.string.start_work_order_mode), a.getString(R.string.show_on_map), a.getString(R.string.navigate_to)), titles);

        // Child 0 is the start-work-order action, as the title check above shows.
        actions.getChildAt(0).performClick();
        assertTrue(app.getSettings().IN_WORK_ORDER_MODE.get());
        // Starting the mode sets the setting, stores the work order in the active_work_order
        // global variable and posts a notification whose tap opens StopWorkOrderActivity.
        assertEquals("WO-7", app.getGlobalVariablesManager().getGlobalVariable("active_work_order").getValue());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(StopWorkOrderActivity.class.getName(), shadowOf(shadowOf(nm).getNotification(CentralityNotifications.WORK_ORDER_NOTIFICATION_ID).contentIntent).getSavedIntent().getComponent().getClassName());

        // Just creating StopWorkOrderActivity ends the mode and cancels the notification.
        Robolectric.buildActivity(StopWorkOrderActivity.class).setup();
        assertFalse(app.getSettings().IN_WORK_ORDER_MODE.get());
        assertNull(shadowOf(nm).getNotification(CentralityNotifications.WORK_ORDER_NOTIFICATION_ID));
    }

    @Test
    public void theStartedTasksBannerStopsThemAll() throws Exception {
        OsmandApplication app = TasksTestData.clean();
        // The started-task banner is shown only when this digest setting is on and a started task
        // exists.
        app.getSettings().CENTRALITY_ENABLE_STARTED_TASK_DIGEST_IN_CARD_VIEW.set(true);
        long id = TasksTestData.task("T-6", "Install", "high", "started", null, 1, "1006");
        TasksActivity a = Robolectric.buildActivity(TasksActivity.class).setup().get();
        View banner = a.findViewById(R.id.startedTaskBannerLayout);
        long end = System.currentTimeMillis() + 10000;
        // The banner may turn visible only after later posted work, so the test polls for up to 10
        // seconds. Each pass sleeps 50 ms and idles the main looper.
        while (banner.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, banner.getVisibility());
        a.findViewById(R.id.stopTask).performClick();
        // The banner's stop button moves the started task to stopped.
        assertEquals("stopped", app.getTaskManager().getTaskById(id).getState());
    }

    @Test
    public void theNewTasksBroadcastRefreshesTheList() throws Exception {
        TasksActivity a = open(TasksTestData.clean());
        Thread.sleep(200); // the cache timer's first refresh (at once, then every 30 min) has run
        ShadowLooper.idleMainLooper();
        // The new task is written straight to the database, so the list does not change until
        // something refreshes it.
        TasksTestData.task("T-4", "Repair", "high", "accepted", null, 4, "1004");
        assertEquals(3, shown(a).size());
        // The refresh action with the new-tasks category makes the activity reload its list.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(TasksActivity.ACTION_REFRESH_TASKS_ACTIVITY).addCategory(TasksActivity.CATEGORY_NEW_TASKS));
        assertTrue(shown(a).contains("T-4"));
    }
}
