/*
 * Drives the task manager through a Robolectric application against its database. Each test wipes
 * the tables, defines the inspection form and inserts tasks with a chosen state and dependency
 * text. It then calls updateStateTaskById and reads back task states and the task_activity rows in
 * insertion order. tasks() must run before task(), because tasks() sets the app field that task()
 * reads.
 */
package com.zenlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import com.zenlavan.db.table.CrewMemberManager;

import net.norlalix.plus.OsmandApplication;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/** The rules behind the state buttons: TaskManager.updateStateTaskById with TaskPoint.canChangeState. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerStateTest {

    private OsmandApplication app;

    /**
     * Inserts one inspection task in the given state, passing its business id twice and depends as
     * given (null for none, or a list such as "X-9, P-1"). Returns the id that insertTask gives
     * the task.
     */
    private long task(String businessId, String state, String depends) throws Exception {
        TaskPoint t = new TaskPoint(0, null, businessId, null, "inspection", "Inspection", 0, true, true, false, true, false, false, false,
                depends, null, 0, "jperez", -34.9, -56.16, "", "", 0, "", "high", Calendar.getInstance(), Calendar.getInstance(),
                "", "", state, false, "", false, businessId, null, null);
        return app.getTaskManager().insertTask("inspection", t, new LinkedHashMap<>(), false);
    }

    /**
     * Clears every table first, so ids and activity rows from an earlier test never leak in. The
     * inspection definition must exist before task() inserts into it.
     */
    private TaskManager tasks() throws Exception {
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        GNATDbHelper.getInstance().cleanTables(null, true);
        app.getFormManager().createFormDef("inspection", "Inspection", null, null, null, null);
        return app.getTaskManager();
    }

    /**
     * Lists the task's activity actions oldest first by rowid, adding "/" and the users column
     * when that column is not null, so a completion reads as "completed/" plus the crew list.
     */
    private static List<String> activities(long taskId) throws Exception {
        List<String> rows = new ArrayList<>();
        Cursor c = GNATDbHelper.getInstance().getReadableDatabase().rawQuery("SELECT action, users FROM task_activity WHERE task_id = ? ORDER BY rowid", new String[]{taskId + ""});
        while (c.moveToNext())
            rows.add(c.getString(0) + (c.isNull(1) ? "" : "/" + c.getString(1)));
        c.close();
        return rows;
    }

    @Test
    public void acceptingStopsTheDependentTasksAndRejectingRejectsThem() throws Exception {
        TaskManager tm = tasks();
        // D-1 lists an unknown business id beside P-1, yet accepting P-1 alone still moves D-1 to
        // stopped.
        long p1 = task("P-1", "assigned", null), d1 = task("D-1", "assigned", "X-9, P-1");
        long p2 = task("P-2", "assigned", null), d2 = task("D-2", "assigned", "P-2");
        tm.updateStateTaskById(p1, "accepted", null, null);
        // Rejecting P-2 with closed as the extra argument carries D-2 into rejected, and D-2 gets
        // exactly one activity row for it.
        tm.updateStateTaskById(p2, "rejected", "closed", null);
        assertEquals("stopped", tm.getTaskById(d1).getState());
        assertEquals("rejected", tm.getTaskById(d2).getState());
        assertEquals(List.of("rejected"), activities(d2));
    }

    @Test
    public void onlyAllowedMovesAreMadeAndCompletionCarriesTheCrew() throws Exception {
        TaskManager tm = tasks();
        new CrewMemberManager(app).replaceAllCrewMembersFromJSONObject(new JSONArray(
                "[{\"name\":\"jperez\",\"description\":\"J\",\"optional\":false},{\"name\":\"mlopez\",\"description\":\"M\",\"optional\":true}]"));
        long id = task("T-1", "assigned", null);
        // From assigned, neither started nor completed is allowed: each call returns false and
        // writes no activity row, as the final list shows.
        assertFalse(tm.updateStateTaskById(id, "started", null, null));
        assertFalse(tm.updateStateTaskById(id, "completed", null, null));
        tm.updateStateTaskById(id, "accepted", null, null);
        tm.updateStateTaskById(id, "started", null, null);
        tm.updateStateTaskById(id, "completed", null, null);
        // Once completed, the task refuses started again.
        assertFalse(tm.updateStateTaskById(id, "started", null, null));
        // Only the completion row carries users: both loaded crew members in load order, the
        // optional one included.
        assertEquals(List.of("accepted", "started", "completed/jperez,mlopez"), activities(id));
    }
}
