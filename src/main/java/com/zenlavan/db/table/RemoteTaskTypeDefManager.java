/*
 * Stores and reads remote task type definitions in the remote_task_type_def table, each tied to a
 * form_def row through form_def_id. Every method follows the same pattern: get the database from
 * the shared GNATDbHelper, pass it through GNATDbHelper.beginTransaction, do its work and mark the
 * transaction successful. A finally block then ends the transaction and calls releaseReference.
 * The two read methods join with form_def to rebuild RemoteTaskTypeDef objects, wrapping each in a
 * RemoteDocumentType built from the task type's name and display name. Writes and deletes find
 * rows by form_def_id, not by name.
 */
package com.zenlavan.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.RemoteDocumentType;

import java.util.ArrayList;
import java.util.List;

public class RemoteTaskTypeDefManager {

    /**
     * Shared helper from GNATDbHelper.getInstance; it stays null if that call threw, and then
     * every method fails at its first database access.
     */
    private GNATDbHelper gnatHelper;

    public RemoteTaskTypeDefManager(Context context) {
        try {
            this.gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            // The failure is only printed; the constructor still completes normally.
            e.printStackTrace();
        }
    }

    /**
     * Inserts one task type row. The form_def id comes from rttd when it is non-zero; otherwise it
     * is looked up by form def name, e.g. getFormDefId() 0 and a form_def row 7 with that name
     * gives form_def_id 7.
     */
    public long insert(RemoteTaskTypeDef rttd) {
        SQLiteDatabase db = gnatHelper.getWritableDatabase();
        db = GNATDbHelper.beginTransaction(db, "insert");
        long formDefId = -1;

        try {
            formDefId = rttd.getFormDefId();
            if (formDefId == 0L) {
                final String checkTaskFormIdQuery =
                        "SELECT id FROM form_def WHERE name = ?";
                Cursor checkTaskFormIdCursor = db.rawQuery(checkTaskFormIdQuery,
                        new String[]{rttd.getFormDefName()});
                // When no form_def row has that name, formDefId stays 0 and the insert below is
                // skipped.
                if (checkTaskFormIdCursor.moveToFirst()) {
                    formDefId = checkTaskFormIdCursor.getLong(0);
                }
                checkTaskFormIdCursor.close();
            }

            // Without a form_def id nothing is written, and the transaction ends without being
            // marked successful, so it rolls back.
            if (formDefId != 0L) {
                ContentValues values = new ContentValues();
                values.put("form_def_id", formDefId);
                values.put("name", rttd.getName());
                values.put("display_name", rttd.getDisplayName());
                values.put("execution_restriction", rttd.getExecutionRestriction());
                // Booleans go through ContentValues as SQLite integers 1 and 0, which is why the
                // readers below test getInt(...) == 1.
                values.put("auto_accept", rttd.isAutoAccept());
                values.put("rejection_allowed", rttd.isRejectionAllowed());
                values.put("stop_allowed", rttd.isStopAllowed());
                values.put("is_joinable", rttd.isJoinable());
                values.put("published", rttd.isPublished());
                values.put("pre_completed_state_allowed", rttd.isPreCompletedStateAllowed());
                values.put("require_auth_code", rttd.requireAuthCode());
                values.put("require_summary", rttd.requireSummary());

                db.insert("remote_task_type_def", null, values);
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return 0;
    }

    /**
     * Removes every row whose form_def_id equals rttd's, so all task types sharing one form def go
     * together; a null rttd is ignored.
     */
    public int delete(RemoteTaskTypeDef rttd) {
        if (rttd != null) {
            SQLiteDatabase db = gnatHelper.getWritableDatabase();
            db = GNATDbHelper.beginTransaction(db, "delete");
            try {
                String whereClause = "form_def_id = ?";
                db.delete("remote_task_type_def", whereClause, new String[]{
                        rttd.getFormDefId() + ""});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.releaseReference();
            }
        }
        return 0;
    }

    /**
     * Overwrites every column except form_def_id on each row whose form_def_id matches rttd's;
     * name is changed like any other column, so it plays no part in finding the row. If no row
     * matches, nothing changes.
     */
    public int update(RemoteTaskTypeDef rttd) {

        SQLiteDatabase db = gnatHelper.getWritableDatabase();
        db = GNATDbHelper.beginTransaction(db, "update");
        try {
            ContentValues values = new ContentValues();
            values.put("name", rttd.getName());
            values.put("display_name", rttd.getDisplayName());
            values.put("execution_restriction", rttd.getExecutionRestriction());
            values.put("auto_accept", rttd.isAutoAccept());
            values.put("rejection_allowed", rttd.isRejectionAllowed());
            values.put("stop_allowed", rttd.isStopAllowed());
            values.put("is_joinable", rttd.isJoinable());
            values.put("published", rttd.isPublished());
            values.put("pre_completed_state_allowed", rttd.isPreCompletedStateAllowed());
            values.put("require_auth_code", rttd.requireAuthCode());
            values.put("require_summary", rttd.requireSummary());
            String whereClause = "form_def_id = ?";
            db.update("remote_task_type_def", values, whereClause, new String[]{
                    rttd.getFormDefId() + ""});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return 0;
    }

    /**
     * Finds the task type whose name equals taskName and returns it wrapped in a
     * RemoteDocumentType, or null when there is none.
     */
    public RemoteDocumentType getRemoteDocumentTypeByTaskName(String taskName) {
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        db = GNATDbHelper.beginTransaction(db, "getRemoteDocumentTypeByTaskName");
        RemoteDocumentType rdt = null;

        try {
            // The inner join on form_def drops task types whose form_def_id has no form_def row,
            // and supplies the form name as column 12.
            final String getTaskTypeQuery = "SELECT rttd.form_def_id, rttd.name, "
                    + "rttd.display_name, rttd.execution_restriction, rttd.auto_accept, "
                    + "rttd.rejection_allowed, rttd.stop_allowed, rttd.is_joinable, "
                    + "rttd.published, rttd.pre_completed_state_allowed, rttd.require_auth_code, "
                    + "rttd.require_summary, fd.name form_name FROM remote_task_type_def rttd, "
                    + "form_def fd WHERE rttd.form_def_id = fd.id AND rttd.name = ?";

            Cursor cursor = db.rawQuery(getTaskTypeQuery, new String[]{taskName});
            // If several rows share the name, only the first one returned is used.
            if (cursor.moveToFirst()) {
                // Constructor arguments are not in select order: form_def_id comes first, then the
                // form name from column 12, then columns 1 to 11.
                RemoteTaskTypeDef rttd = new RemoteTaskTypeDef(
                        cursor.getLong(0), cursor.getString(12), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4) == 1, cursor.getInt(5) == 1,
                        cursor.getInt(6) == 1, cursor.getInt(7) == 1, cursor.getInt(8) == 1,
                        cursor.getInt(9) == 1, cursor.getInt(10) == 1, cursor.getInt(11) == 1);
                rdt = new RemoteDocumentType(cursor.getString(1), cursor.getString(2), rttd);
            }
            cursor.close();
            // Marked successful even though it only reads, so ending the transaction commits
            // rather than rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return rdt;
    }

    /**
     * True when any task type row has this name; despite the parameter name, the value is compared
     * with remote_task_type_def.name, not with form_def.
     */
    public boolean existsInRemoteTaskTypeDef(String formDefName) {
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        db = GNATDbHelper.beginTransaction(db, "existsInRemoteTaskTypeDef");

        boolean exists = false;
        try {
            final String remoteTaskExistsQuery = "SELECT 1 FROM remote_task_type_def WHERE name = ? LIMIT 1";
            Cursor c = db.rawQuery(remoteTaskExistsQuery, new String[]{formDefName});
            exists = c.moveToFirst();
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return exists;
    }

    /**
     * Empties remote_task_type_def in one transaction; form_def rows are left as they are.
     */
    public void deleteAllRemoteTaskTypeDefinitions(){
        SQLiteDatabase db = gnatHelper.getWritableDatabase();
        db = GNATDbHelper.beginTransaction(db, "deleteAllRemoteTaskTypesDefinition");
        try {
            db.delete("remote_task_type_def", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
    }

    /**
     * Lists published task types (published = 1) sorted by display name; when none qualify, the
     * list is empty rather than null.
     */
    public List<RemoteDocumentType> getTypesOfRemoteTask() {
        List<RemoteDocumentType> typesOfTask = new ArrayList<RemoteDocumentType>();

        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        db = GNATDbHelper.beginTransaction(db, "getTypesOfRemoteTask");
        try {
            final String getTaskTypeQuery = "SELECT rttd.form_def_id, rttd.name, "
                    + "rttd.display_name, rttd.execution_restriction, rttd.auto_accept, "
                    + "rttd.rejection_allowed, rttd.stop_allowed, rttd.is_joinable, "
                    + "rttd.published, rttd.pre_completed_state_allowed, rttd.require_auth_code, "
                    + "rttd.require_summary, fd.name form_name FROM remote_task_type_def rttd, "
                    + "form_def fd WHERE fd.id = rttd.form_def_id AND "
                    + "rttd.published = 1 ORDER BY rttd.display_name";

            Cursor cursor = db.rawQuery(getTaskTypeQuery, null);
            // moveToFirst positions on the first row before the do-while, so that row is read, and
            // moveToNext ends the loop after the last row.
            if (cursor.moveToFirst()) {
                do {
                    // Same argument order as in getRemoteDocumentTypeByTaskName; change both
                    // together if the select list changes.
                    RemoteTaskTypeDef rttd = new RemoteTaskTypeDef(
                            cursor.getLong(0), cursor.getString(12), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), cursor.getInt(4) == 1,
                            cursor.getInt(5) == 1, cursor.getInt(6) == 1,
                            cursor.getInt(7) == 1, cursor.getInt(8) == 1,
                            cursor.getInt(9) == 1, cursor.getInt(10) == 1,
                            cursor.getInt(11) == 1);
                    RemoteDocumentType rdt = new RemoteDocumentType(cursor.getString(1),
                            cursor.getString(2), rttd);
                    typesOfTask.add(rdt);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return typesOfTask;
    }
}
