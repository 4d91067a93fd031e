/*
 * Reads and writes work order rows in the work_order table and runs the bulk statements that tie
 * work orders to their tasks, task activity and the user activity log. Every method takes a
 * readable or writable database through GNATDbHelper.beginTransaction, works inside that
 * transaction, marks it successful when no exception is thrown, and then ends it and releases the
 * database reference. Rows become WorkOrder objects through the same mapping of eleven selected
 * columns, with usage_modes split on commas and the flag columns read as integers where 1 means
 * true. Several queries count a work order as present only when some task row names it in its
 * work_order column. Closing a work order completes its unfinished tasks, records their activity
 * and logs the closure in one transaction.
 */
package com.zenlavan.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;
import com.zenlavan.PointLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

public class WorkOrderManager {
    /**
     * Shared by every method to open a database; it is set once in the constructor from
     * GNATDbHelper.getInstance.
     */
    private GNATDbHelper gnatHelper;

    /**
     * If the helper cannot be obtained, the exception is printed and the constructor returns
     * normally without setting gnatHelper.
     */
    public WorkOrderManager(Context context) {
        try {
            this.gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every field, including business_id, and returns the row id from replace, or -1 if the
     * row could not be written.
     */
    public long  insert(WorkOrder workOrder) {
        long result;

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(),"insert");

        try {
            ContentValues values = new ContentValues();

            values.put("business_id", workOrder.getBusinessId());
            values.put("description", workOrder.getDescription());
            values.put("task_tts_column_name", workOrder.getTaskTTSColumnName());
            values.put("task_tts_use_as_title", workOrder.getTaskTTSUseAsTitle());
            values.put("task_tts_search_mode", workOrder.getTaskTTSSearchMode());
            values.put("task_tts_search_type", workOrder.getTaskTTSSearchType());
            values.put("remote_creation_task_type", workOrder.getRemoteCreationTaskType());
            // Joins the mode list into one string, which the read methods later split on commas.
            values.put("usage_modes", GNATUtils.stringListToString(workOrder.getUsageModes()));
            values.put("enable_check_to_close", workOrder.allowCheckToClose());
            values.put("strict_order", workOrder.getStrictOrder());
            values.put("state", workOrder.getState());


            // replace inserts the row, or first removes any existing row whose unique key clashes
            // with it, so a second insert with the same key overwrites the first.
            result =  db.replace("work_order", null, values);

            // Only a transaction marked successful before endTransaction is committed; if put or
            // replace throws, this line is skipped and the write is rolled back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return result;
    }

    /**
     * A null work order returns 0 without opening the database; otherwise the result is the number
     * of rows removed for that business id.
     */
    public int delete(WorkOrder workOrder) {
        int result = 0;

        if (workOrder != null) {
            SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(),"delete");


            try {
                result = db.delete("work_order", "business_id = ?", new String[]{workOrder.getBusinessId()});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.releaseReference();
            }
        }

        return result;
    }

    /**
     * Writes every column except business_id, which serves as the key, and returns the number of
     * rows changed, 0 if no row has that id.
     */
    public int update(WorkOrder workOrder) {
        int result;

        SQLiteDatabase db =  GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(),"update");

        try {
            ContentValues values = new ContentValues();

            values.put("description", workOrder.getDescription());
            values.put("task_tts_column_name", workOrder.getTaskTTSColumnName());
            values.put("task_tts_use_as_title", workOrder.getTaskTTSUseAsTitle());
            values.put("task_tts_search_mode", workOrder.getTaskTTSSearchMode());
            values.put("task_tts_search_type", workOrder.getTaskTTSSearchType());
            values.put("remote_creation_task_type", workOrder.getRemoteCreationTaskType());
            values.put("usage_modes", GNATUtils.stringListToString(workOrder.getUsageModes()));
            values.put("enable_check_to_close", workOrder.allowCheckToClose());
            values.put("strict_order", workOrder.getStrictOrder());
            values.put("state", workOrder.getState());

            result = db.update("work_order", values, "business_id = ?", new String[]{workOrder.getBusinessId()});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return result;
    }

    /**
     * Changes only the state column, for example to the closed value, and returns the count of
     * matching rows.
     */
    public int updateWorkOrderState(String workOrderBusinessId, String workOrderState) {
        int result;

        SQLiteDatabase db =  GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(),"updateWorkOrderState");

        try {
            ContentValues values = new ContentValues();

            values.put("state", workOrderState);
            result = db.update("work_order", values, "business_id = ?", new String[]{workOrderBusinessId});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return result;
    }

    /**
     * A null id returns null without a query; a missing row also leaves the result null.
     */
    public WorkOrder getWorkOrder(String workOrderBusinessId) {
        WorkOrder result = null;

        if (workOrderBusinessId != null) {
            SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(),"getWorkOrder");

            try {
                Cursor cursor = db.rawQuery("SELECT business_id, description, task_tts_column_name, task_tts_use_as_title, "
                        + "task_tts_search_mode, task_tts_search_type, remote_creation_task_type, usage_modes, enable_check_to_close, strict_order, state FROM work_order "
                        + "WHERE business_id = ?", new String[]{workOrderBusinessId});

                // Columns are read by index in the order of the SELECT list: 3, 8 and 9 are flags
                // where only a stored 1 becomes true, and 7 holds the usage modes.
                if (cursor.moveToFirst()) {
                    String usageModes = cursor.getString(7);
                    // "route,card" becomes a mutable list ["route","card"], and a null column
                    // becomes an empty list rather than null.
                    List<String> listUsageModes = (usageModes != null) ? new ArrayList<>(Arrays.asList(usageModes.split(","))) : new ArrayList<>();

                    //Create an object WorkOrder
                    result = new WorkOrder(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3) == 1, cursor.getString(4), cursor.getString(5),
                            cursor.getString(6), listUsageModes, cursor.getInt(8) == 1, cursor.getInt(9) == 1,
                            cursor.getString(10));
                }

                // The cursor is closed before the commit, so the read is finished when the
                // transaction ends.
                cursor.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.releaseReference();
            }
        }

        return result;
    }

    /**
     * True when at least one row has this business id.
     */
    public boolean existsWorkOrder(String workOrderBusinessId) {
        boolean result;

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(),"existsWorkOrder");

        try {
            Cursor cursor = db.rawQuery("SELECT 1 FROM work_order WHERE business_id = ?", new String[]{workOrderBusinessId});

            result = cursor.moveToFirst();

            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return result;
    }

    /**
     * Keeps only work orders with a business id that at least one task names and whose state is
     * open or null, sorted by business id.
     */
    public List<WorkOrder> getListWorkOrderToSelection() {
        List<WorkOrder> result = new ArrayList<>();

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(),"getListWorkOrderToSelection");

        try {
            Cursor cursor = db.rawQuery("SELECT business_id, description, task_tts_column_name, task_tts_use_as_title, "
                            + "task_tts_search_mode, task_tts_search_type, remote_creation_task_type, usage_modes, enable_check_to_close, strict_order, state " +
                            " FROM work_order WHERE business_id IS NOT NULL " +
                            "AND business_id IN(SELECT DISTINCT work_order FROM task WHERE work_order IS NOT NULL) " +
                            "AND (state IS NULL OR state = ?) ORDER BY 1",
                    new String[]{WorkOrder.WORK_ORDER_STATE_OPEN});

            // Each row goes through the same column mapping as getWorkOrder; an empty result
            // leaves the list empty.
            if (cursor.moveToFirst()) {
                do {
                    String usageModes = cursor.getString(7);
                    List<String> listUsageModes = (usageModes != null) ? new ArrayList<>(Arrays.asList(usageModes.split(",")))
                            : new ArrayList<>();

                    WorkOrder workOrder = new WorkOrder(cursor.getString(0), cursor.getString(1),
                            cursor.getString(2), cursor.getInt(3) == 1, cursor.getString(4),
                            cursor.getString(5), cursor.getString(6), listUsageModes, cursor.getInt(8) == 1, cursor.getInt(9) == 1,
                            cursor.getString(10));

                    result.add(workOrder);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Here the reference is released after the finally block, so it is released only when the
        // query and the endTransaction call both complete.
        db.releaseReference();

        return result;
    }

    /**
     * Same filter as the plain selection list, with one more condition: usage_modes must contain
     * the substring "route" anywhere, so "card,route" qualifies.
     */
    public List<WorkOrder> getListWorkOrderToSelectionForRouteUsageMode() {
        List<WorkOrder> result = new ArrayList<>();

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(),"getListWorkOrderToSelectionForRouteUsageMode");

        try {
            Cursor cursor = db.rawQuery("SELECT business_id, description, task_tts_column_name, task_tts_use_as_title, "
                            + "task_tts_search_mode, task_tts_search_type, remote_creation_task_type, usage_modes, enable_check_to_close, strict_order, state " +
                            " FROM work_order WHERE business_id IS NOT NULL " +
                            "AND business_id IN(SELECT DISTINCT work_order FROM task WHERE work_order IS NOT NULL) " +
                            "AND (state IS NULL OR state = ?) AND usage_modes LIKE '%' || ? || '%' ORDER BY 1",
                    new String[]{WorkOrder.WORK_ORDER_STATE_OPEN, WorkOrder.WORK_ORDER_USAGE_MODE_ROUTE});

            if (cursor.moveToFirst()) {
                do {
                    String usageModes = cursor.getString(7);
                    List<String> listUsageModes = (usageModes != null) ? new ArrayList<>(Arrays.asList(usageModes.split(",")))
                            : new ArrayList<>();

                    WorkOrder workOrder = new WorkOrder(cursor.getString(0), cursor.getString(1),
                            cursor.getString(2), cursor.getInt(3) == 1, cursor.getString(4),
                            cursor.getString(5), cursor.getString(6), listUsageModes, cursor.getInt(8) == 1, cursor.getInt(9) == 1,
                            cursor.getString(10));

                    result.add(workOrder);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        db.releaseReference();

        return result;
    }

    /**
     * Returns "" when no row has this id; a row whose column is null returns null.
     */
    public String getTTSColumnName(String workOrderBusinessId) {
        String result = "";

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(),"getTTSColumnName");

        try {
            Cursor cursor = db.rawQuery("SELECT task_tts_column_name FROM work_order WHERE business_id = ?", new String[]{workOrderBusinessId});

            // If several rows matched, the loop would keep the value from the last one.
            if (cursor.moveToFirst()) {
                do {
                    result = cursor.getString(0);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        db.releaseReference();

        return result;
    }

    /**
     * Removes every work order that no task refers to.
     */
    public void cleaningWorkOrderThatDoNotExist() {
        SQLiteDatabase db =  GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(),"cleaningWorkOrderThatDoNotExist");

        try {
            // The subquery drops null work_order values because a NOT IN list containing NULL
            // would match no rows and delete nothing; rows whose business_id is null are also left
            // in place.
            db.execSQL("DELETE FROM work_order WHERE business_id NOT IN (SELECT DISTINCT work_order FROM task WHERE work_order IS NOT NULL)");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
    }

    /**
     * Counts work orders referenced by some task, whatever their state, and reports whether the
     * count is above zero.
     */
    public boolean hasWorkOrders() {
        boolean result = false;

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(),"hasWorkOrders");

        try {
            Cursor cursor = db.rawQuery("SELECT count(1) FROM work_order " +
                    "WHERE business_id IS NOT NULL AND business_id IN (SELECT DISTINCT work_order FROM task WHERE work_order IS NOT NULL) ORDER BY 1", null);

            if (cursor.moveToFirst())
                result = cursor.getInt(0) > 0;

            cursor.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        db.releaseReference();

        return result;
    }

    /**
     * Uses the same substring test as the route selection list but skips the task and state
     * filters, so any stored work order counts.
     */
    public boolean existsAnyWorkOrderWithRouteUsageMode() {
        boolean result;

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(),"existsAnyWorkOrderWithRouteUsageMode");

        try {
            Cursor cursor = db.rawQuery("SELECT 1 FROM work_order WHERE usage_modes LIKE '%' || ? || '%' LIMIT 1",
                    new String[]{WorkOrder.WORK_ORDER_USAGE_MODE_ROUTE});

            result = cursor.moveToFirst();

            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return result;
    }

    /**
     * Compares the whole stored usage_modes string for equality, so a row holding "route,card"
     * does not match "route"; only a row whose single mode equals the argument does.
     */
    public boolean checkWorkModeForFilter(String workOrderBusinessId, String workOrderUsageMode) {
        boolean result;

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(),"checkWorkModeForFilter");

        try {
            Cursor cursor = db.rawQuery("SELECT 1 FROM work_order WHERE business_id = ? AND usage_modes = ? LIMIT 1",
                    new String[]{workOrderBusinessId, workOrderUsageMode});

            result = cursor.moveToFirst();

            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return result;
    }

    /**
     * Returns "" when no row matches, and null when the row's column is null.
     */
    public String getRemoteCreationTaskType(String workOrderBusinessId) {
        String result = "";

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(),"getRemoteCreationTaskType");

        try {
            Cursor cursor = db.rawQuery("SELECT remote_creation_task_type FROM work_order WHERE business_id = ? LIMIT 1",
                    new String[]{workOrderBusinessId});

            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }

            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return result;
    }

    /**
     * Any stored value above zero counts as true; a missing row gives false.
     */
    public boolean getStrictOrderByBusinessId(String workOrderBusinessId) {
        boolean result = false;

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(),"getStrictOrderByBusinessId");

        try {
            Cursor cursor = db.rawQuery("SELECT strict_order FROM work_order WHERE business_id = ? LIMIT 1",
                    new String[]{workOrderBusinessId});

            if (cursor.moveToFirst()) {
                result = cursor.getInt(0) > 0;
            }

            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return result;
    }

    /**
     * Runs five statements in one transaction, so either all of them take effect or, on an
     * exception, none do.
     */
    public boolean closeWorkOrder(String workOrderBusinessId, String user, PointLocation location) {
        boolean result = true;

        String locationData;

        // A null location is caught along with a JSON error, and in both cases the activity rows
        // get a null location.
        try {
            locationData = location.getJSONData().toString();
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
            locationData = null;
        }

        SQLiteDatabase db =  GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(),"closeWorkOrder");

        try {
            // First removes the task_update and pre_completed activity entries of this order's
            // tasks, before the completed entries are added.
            db.execSQL("DELETE FROM task_activity WHERE task_id IN (SELECT id FROM task WHERE work_order = ?)" +
                    " AND action IN ('task_update', 'pre_completed')", new Object[]{workOrderBusinessId});

            // Adds one unsynchronized completed activity for each task still in an open state,
            // stamped with the current date and time; this must come before the task update below,
            // because after that update no task would match the state filter.
            db.execSQL("INSERT INTO task_activity(task_id, action, activity_date, notes, was_synchronized, users, location) " +
                    "SELECT " +
                    "   t.id, " +
                    "   'completed', " +
                    "   '" + GNATUtils.calendarDateTimeToString(Calendar.getInstance()) + "', " +
                    "   '', " +
                    "   0, " +
                    "   ?, " +
                    "   ?" +
                    " FROM task t " +
                    " WHERE t.work_order = ?" +
                    "   AND t.state IN ('created', 'assigned', 'accepted', 'started', 'pre_completed','stopped')",
                    new Object[]{user, locationData, workOrderBusinessId});

            // Marks the same unfinished tasks as completed, which is also the set that received
            // the activity rows above.
            db.execSQL("UPDATE task SET state = 'completed' " +
                    "WHERE work_order = ? " +
                    "AND state IN('created', 'assigned', 'accepted', 'started', 'pre_completed','stopped')",
                    new Object[]{workOrderBusinessId});

            // Sets the work order's state to closed, the value that removes it from the selection
            // lists.
            db.execSQL("UPDATE work_order SET state = 'closed' WHERE business_id = ?", new Object[]{workOrderBusinessId});

            // Selects from work_order, so the log entry, for example "WO1: work order closed", is
            // written only when a row with that id exists.
            db.execSQL("INSERT INTO user_activity_log(business_id, date, description, was_synchronized) SELECT " +
                    "wo.business_id, " +
                    "'" + GNATUtils.calendarDateTimeToString(Calendar.getInstance()) + "', " +
                    "wo.business_id || ': work order closed', " +
                    "0 " +
                    "FROM work_order wo WHERE wo.business_id = ?", new Object[]{workOrderBusinessId});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        // The result starts as true and is never changed, so a normal return is always true and
        // failures come out as exceptions.
        return result;
    }
}
