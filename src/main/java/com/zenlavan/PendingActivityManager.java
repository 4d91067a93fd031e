/*
 * Stores pending activities as rows of the pending_activity table and keeps a sync token in the
 * terminal table, reaching the database through the shared GNATDbHelper instance. Every method
 * opens its own transaction with GNATDbHelper.beginTransaction, marks it successful only when its
 * body finishes without an exception, ends it in a finally block and then releases the database
 * reference. Inserts first look for an identical row with existsPendingActivity. The list queries
 * select matching ids and then load each activity with getPendingActivityById, so those calls open
 * nested transactions while the outer one is still active. Booleans are written as 1 and 0, and
 * dates go through GNATUtils text conversion in both directions.
 */
package com.zenlavan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

/**
 * Takes care of the activities that are pending to be executed or downloaded in the client
 *
 */
public class PendingActivityManager {

    /**
     * Stays null when getInstance fails in the constructor; every method dereferences it, so any
     * call then ends in a NullPointerException.
     */
    private GNATDbHelper gnatHelper;

    public PendingActivityManager(Context ctx){

        try {
            // A GNATDbHelperException is only printed, which leaves gnatHelper null.
            gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts pending activity to perform
     * @param pendingActivity
     * @return inserted row
     */
    public long insertPendingActivity(PendingActivity pendingActivity) {

        // The duplicate check and the insert both run inside this one write transaction.
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insertPendingActivitys");

        // Returned as -1 both when an identical row already exists and when SQLiteDatabase.insert
        // reports an error, so the value alone does not tell these cases apart; otherwise it holds
        // the new row id.
        long res = -1;

        try{
            // The duplicate test ignores id and download_date, so an activity that differs from a
            // stored one only in those two fields is not inserted.
            if (!this.existsPendingActivity(pendingActivity)){

                ContentValues cv = new ContentValues();

                cv.put("file_name", pendingActivity.getServerFileName());
                cv.put("md5", pendingActivity.getMd5());
                cv.put("location", pendingActivity.getLocation());
                // ContentValues stores booleans as 1 or 0. existsPendingActivity binds those same
                // values, and getPendingActivityById compares them with == 1.
                cv.put("compressed", pendingActivity.isCompressed());
                cv.put("command", pendingActivity.getCommand());
                cv.put("command_v5", pendingActivity.getCommandV5());
                cv.put("backup_file_name", pendingActivity.getBackupFileName());
                cv.put("reload_maps", pendingActivity.needReloadMaps());
                cv.put("mobile_data_download_allowed", pendingActivity.getMobileDataDownloadAllowed());
                // The Calendar is stored as the text from GNATUtils.calendarDateTimeToString, and
                // the date filters of the list queries compare against text made the same way.
                cv.put("download_date", GNATUtils.calendarDateTimeToString(pendingActivity.getDownloadDate()));
                cv.put("send_credentials", pendingActivity.needSendCredentials());

                res = db.insert("pending_activity", null, cv);
            }

            // Marked successful even when nothing was inserted, because skipping a duplicate is a
            // normal outcome.
            db.setTransactionSuccessful();

        }finally{
            db.endTransaction();
            db.releaseReference();
        }

        return res;
    }

    public boolean deletePendingActivity(PendingActivity pendingActivity) {

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "deletePendingActivity");

        boolean res = false;

        try{
            // Matches on id only; the result is true when at least one row was removed and false
            // when the id is not stored.
            int rowsAffected = db.delete("pending_activity","id = ?",new String[] {pendingActivity.getId() + ""});

            res = rowsAffected > 0;

            db.setTransactionSuccessful();

        }finally{
            db.endTransaction();
        }

        db.releaseReference();

        return res;
    }

    public boolean updatePendingActivity(PendingActivity pendingActivity) {

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "updatePendingActivity");

        boolean res = false;

        try{
            ContentValues cv = new ContentValues();

            cv.put("file_name", pendingActivity.getServerFileName());
            cv.put("md5", pendingActivity.getMd5());
            cv.put("location", pendingActivity.getLocation());
            cv.put("compressed", pendingActivity.isCompressed());
            cv.put("command", pendingActivity.getCommand());
            cv.put("command_v5", pendingActivity.getCommandV5());
            cv.put("backup_file_name", pendingActivity.getBackupFileName());
            cv.put("reload_maps", pendingActivity.needReloadMaps());
            cv.put("mobile_data_download_allowed", pendingActivity.getMobileDataDownloadAllowed());
            cv.put("download_date", GNATUtils.calendarDateTimeToString(pendingActivity.getDownloadDate()));
            cv.put("send_credentials", pendingActivity.needSendCredentials());

            // Overwrites every column except id with the object's values; an id that matches no
            // row leaves the table unchanged, and the method returns false.
            int rowsAffected = db.update("pending_activity", cv,"id = ?",new String[] {pendingActivity.getId() + ""});

            res = rowsAffected > 0;

            db.setTransactionSuccessful();

        }finally{
            db.endTransaction();
        }

        db.releaseReference();

        return res;
    }

    public boolean updatePendingActivitiesDownloadDate(Calendar downloadDate) {

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "updatePendingActivitiesDownloadDate");

        boolean res = false;

        try {
            ContentValues cv = new ContentValues();

            cv.put("download_date", GNATUtils.calendarDateTimeToString(downloadDate));

            // With no where clause, the same date is written to every pending activity; the result
            // is false only when the table is empty.
            int rowsAffected = db.update("pending_activity", cv, null, null);

            res = rowsAffected > 0;

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        db.releaseReference();

        return res;
    }

    public String getPendingActivitiesData() {

        StringBuilder sb = new StringBuilder();

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getPendingActivitiesData");

        try {
            String query = "SELECT backup_file_name " +
                    "FROM pending_activity";

            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    do {
                        // Adds one dash-prefixed line per row. For backup names a.zip and b.zip
                        // the result is "-a.zip\n-b.zip\n", and a null column appends "-null\n".
                        sb.append("-").append(cursor.getString(0)).append("\n");
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Exceptions are printed and swallowed. The transaction is then not marked successful,
            // and the caller gets whatever text was built before the failure, possibly empty.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        db.releaseReference();

        return sb.toString();
    }

    public boolean existsPendingActivities(){

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "existsPendingActivities");

        boolean res = false;

        try {
            String query = "SELECT 1 " +
                    "FROM pending_activity " +
                    "LIMIT 1";

            Cursor cursor = db.rawQuery(query, null);

            // moveToFirst is true exactly when the LIMIT 1 query found a row.
            res = cursor.moveToFirst();

            cursor.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        db.releaseReference();

        return res;
    }

    public boolean existsPendingActivity(PendingActivity pendingActivity){

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "existsPendingActivity");

        boolean res = false;

        try {
            // Compares every column except id and download_date, with the booleans bound as the
            // text 1 or 0 to match how inserts store them.
            String query = "SELECT 1 " +
                    " FROM pending_activity WHERE " +
                    "file_name = ? AND " +
                    "md5 = ? AND " +
                    "location = ? AND " +
                    "compressed = ? AND " +
                    "command = ? AND " +
                    "command_v5 = ? AND " +
                    "backup_file_name = ? AND " +
                    "reload_maps = ? AND " +
                    "mobile_data_download_allowed = ? AND " +
                    "send_credentials = ?";

            Cursor cursor = db.rawQuery(query, new String[] {pendingActivity.getServerFileName(),
                    pendingActivity.getMd5(),
                    pendingActivity.getLocation(),
                    pendingActivity.isCompressed() ? "1" : "0",
                    pendingActivity.getCommand(),
                    pendingActivity.getCommandV5(),
                    pendingActivity.getBackupFileName(),
                    pendingActivity.needReloadMaps() ? "1" : "0",
                    pendingActivity.getMobileDataDownloadAllowed() ? "1" : "0",
                    pendingActivity.needSendCredentials() ? "1" : "0"});

            res = cursor.moveToFirst();

            cursor.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        db.releaseReference();

        return res;
    }

    public boolean existsAnyWithMobileDataDownloadAllowed(){

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "existsAnyWithMobileDataDownloadAllowed");

        boolean res = false;

        try {
            String query = "SELECT 1 " +
                    "FROM pending_activity " +
                    "WHERE mobile_data_download_allowed = 1 " +
                    "LIMIT 1";

            Cursor cursor = db.rawQuery(query, null);

            res = cursor.moveToFirst();

            cursor.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        db.releaseReference();

        return res;
    }

    public void allowDownloadWithMobileData() {

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "allowDownloadWithMobileData");

        try {
            ContentValues cv = new ContentValues();

            cv.put("mobile_data_download_allowed", 1);

            // Sets the flag on every row with no filter, so all queued activities become eligible
            // for mobile data downloads.
            db.update("pending_activity", cv, null, null);

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        db.releaseReference();
    }

    public PendingActivity getPendingActivityById(long id) {

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getPendingActivityById");

        PendingActivity res = null;

        try {
            String query = "SELECT file_name, md5, location, compressed, command, command_v5, backup_file_name, reload_maps, mobile_data_download_allowed, download_date, send_credentials " +
                    "FROM pending_activity " +
                    "WHERE id = ?";

            Cursor cursor = db.rawQuery(query, new String[] {id + ""});

            if (cursor.moveToFirst()) {

                // If the query returned several rows, the loop keeps the last one; with no row the
                // method returns null.
                do {
                    String serverFileName = cursor.getString(cursor.getColumnIndex("file_name"));
                    String md5 = cursor.getString(cursor.getColumnIndex("md5"));
                    String location = cursor.getString(cursor.getColumnIndex("location"));
                    boolean compressed = cursor.getInt(cursor.getColumnIndex("compressed")) == 1;
                    String command = cursor.getString(cursor.getColumnIndex("command"));
                    String commandV5 = cursor.getString(cursor.getColumnIndex("command_v5"));
                    String backupFileName = cursor.getString(cursor.getColumnIndex("backup_file_name"));
                    boolean reloadMaps = cursor.getInt(cursor.getColumnIndex("reload_maps")) == 1;
                    boolean mobileDataDownloadAllowed = cursor.getInt(cursor.getColumnIndex("mobile_data_download_allowed")) == 1;
                    // The stored text is turned back into a Calendar by
                    // GNATUtils.stringDateTimeToCalendar, the inverse of the conversion used on
                    // write.
                    Calendar downloadDate = GNATUtils.stringDateTimeToCalendar(cursor.getString(cursor.getColumnIndex("download_date")));
                    boolean sendCredentials = cursor.getInt(cursor.getColumnIndex("send_credentials")) == 1;
                    res = new PendingActivity(id, serverFileName, md5, location, compressed, command, commandV5, backupFileName, reloadMaps, mobileDataDownloadAllowed, downloadDate, sendCredentials);
                } while (cursor.moveToNext());
            }

            cursor.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        db.releaseReference();

        return res;
    }

    public PendingActivity[] getPendingActivities(Calendar beforeThan) {

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getPendingActivities");

        // Stays null when no row matches, so callers get null rather than an empty array.
        PendingActivity[] res = null;

        Cursor cursor = null;
        try {
            // A null beforeThan drops the date filter and returns every activity. Otherwise only
            // rows whose stored date text is less than or equal to the formatted text of
            // beforeThan are returned.
            if(beforeThan != null) {
                String query = "SELECT id " +
                        "FROM pending_activity " +
                        "WHERE download_date <= ? " +
                        " ORDER BY id ASC";

                cursor = db.rawQuery(query, new String[]{GNATUtils.calendarDateTimeToString(beforeThan)});
            } else {
                String query = "SELECT id " +
                        "FROM pending_activity " +
                        "ORDER BY id ASC";

                cursor = db.rawQuery(query, null);
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The array is sized from the cursor count and filled in ascending id order,
                    // with one extra getPendingActivityById query per id.
                    res = new PendingActivity[cursor.getCount()];
                    int i = 0;
                    do {
                        res[i++] = this.getPendingActivityById(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
            }

            db.setTransactionSuccessful();
        } finally {
            // Closing here also covers the case where loading an activity throws while the id
            // cursor is still open.
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            db.endTransaction();
        }

        db.releaseReference();

        return res;
    }

    public PendingActivity[] getPendingActivitiesToDownloadWithMobileData(Calendar beforeThan) {

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getPendingActivitiesForMobileDownload");

        PendingActivity[] res = null;

        Cursor cursor = null;
        try {
            if(beforeThan != null) {
                // Same selection as getPendingActivities but limited to rows with
                // mobile_data_download_allowed = 1; a null beforeThan removes only the date
                // filter.
                String query = "SELECT id " +
                        "FROM pending_activity " +
                        "WHERE download_date <= ? AND mobile_data_download_allowed = 1 " +
                        " ORDER BY id ASC";

                cursor = db.rawQuery(query, new String[]{GNATUtils.calendarDateTimeToString(beforeThan)});
            } else {
                String query = "SELECT id " +
                        "FROM pending_activity " +
                        "WHERE mobile_data_download_allowed = 1 " +
                        " ORDER BY id ASC";

                cursor = db.rawQuery(query, null);
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    res = new PendingActivity[cursor.getCount()];
                    int i = 0;
                    do {
                        res[i++] = this.getPendingActivityById(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
            }

            db.setTransactionSuccessful();
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            db.endTransaction();
        }

        db.releaseReference();

        return res;
    }

    public boolean setPendingActivitySyncToken(long token) {

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "setPendingActivitySyncToken");

        boolean res = false;

        try {
            ContentValues cv = new ContentValues();

            cv.put("pending_activity_sync_token", token);

            // The token is written to every row of the terminal table; false means that table has
            // no row.
            int rowsAffected = db.update("terminal", cv, null,null);

            res = rowsAffected > 0;

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        db.releaseReference();

        return res;
    }

    public String getPendingActivitySyncToken() {

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getPendingActivitySyncToken");

        // Defaults to the four-letter text "null", not a Java null, when the terminal table has no
        // row.
        String res = "null";

        try {
            String query = "SELECT pending_activity_sync_token " +
                    "FROM terminal";

            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                // Only the first terminal row is read.
                res = cursor.getString(0);
            }

            cursor.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        db.releaseReference();

        return res;
    }
}
