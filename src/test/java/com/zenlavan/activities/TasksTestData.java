/*
 * Seeds test data through the app's own managers. app prepares the shared application, and clean
 * also empties the database tables first. task builds a TaskPoint and inserts it under the
 * "inspection" form. app is called inside task, so every seeded task sees the workshift setting,
 * the location permissions and the form definition already in place.
 */
package com.zenlavan.activities;

import android.Manifest;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.TaskPoint;

import net.norlalix.plus.OsmandApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Calendar;
import java.util.LinkedHashMap;

/** Seeds tasks through the app's own writers, as the sync does. */
class TasksTestData {

    /** The database helper is a static singleton that outlives each test's application: start from empty tables. */
    static OsmandApplication clean() throws Exception {
        GNATDbHelper.getInstance().cleanTables(null, true);
        return app();
    }

    static OsmandApplication app() {
        OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();
        app.getSettings().CENTRALITY_IN_WORKSHIFT.set(true);
        // Location permissions are granted up front so screens that need the device position do
        // not stop to ask.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The existence check keeps repeated calls from defining the form twice.
        if (!app.getFormManager().existsFormDefinition("inspection"))
            app.getFormManager().createFormDef("inspection", "Inspection", null, null, null, null);
        return app;
    }

    static long task(String businessId, String type, String priority, String state, String workOrder, int step, String textToSearch) throws Exception {
        Calendar due = Calendar.getInstance();
        // Every task falls due four hours from now.
        due.add(Calendar.HOUR, 4);
        // step varies the coordinates, address number and order of each task: step 2 gives
        // latitude -34.9 + 0.02 = -34.88 and address "Av. Italia 2".
        TaskPoint t = new TaskPoint(0, null, businessId, null, "inspection", type, 0, true, true, false, true, false, false, false,
                null, workOrder, step, "jperez", -34.9 + step * 0.01, -56.16, "Av. Italia " + step, "Av. Italia", step, "", priority,
                Calendar.getInstance(), due, "Summary " + businessId, "", state, false, "", false, textToSearch, null, null);
        // The returned value is the id that insertTask gives the new task, which the tests use to
        // read it back.
        return app().getTaskManager().insertTask("inspection", t, new LinkedHashMap<>(), false);
    }
}
