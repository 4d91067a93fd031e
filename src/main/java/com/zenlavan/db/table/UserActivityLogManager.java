/*
 * Stores and reads user activity records in the local SQLite table user_activity_log through a
 * database helper fetched once in the constructor. Each method gets a readable or writable
 * database, runs its work inside a transaction started by the helper, marks it successful only
 * after the statements finish, then ends the transaction and releases the database reference in a
 * finally block. Rows are matched by their formatted date plus description, not by an id.
 * getUnsynchronizedUserActivities both reads pending rows and flags them as synchronized, so a row
 * it returns is not returned again once that transaction commits.
 */
package com.zenlavan.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase se encarga de gestionar las interacciones a bajo nivel a la base de datos SQLite sobre los registros de actividades del usuario
 */
public class UserActivityLogManager {

    private GNATDbHelper gnatHelper;

    /**
     * Constructor de la clase
     *
     * @param context contexto de la aplicación
     */
    public UserActivityLogManager(Context context) {
        // If the helper cannot be obtained the error is only printed, gnatHelper stays null and
        // every later method fails with a NullPointerException when it asks for a database.
        try {
            this.gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /*****************************************************************************
     *                                                                           *
     *                              METODOS INSTANCIA                            *
     *                                                                           *
     ****************************************************************************/

    /**
     * Inserta un registro de actividad de usuario a SQLite
     *
     * @param userActivityLog registro de usuario a añadir a SQLite
     * @return identificador de la fila insertada
     */
    public long insert(UserActivityLog userActivityLog) {
        long rowID;

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insert");

        try {
            ContentValues values = new ContentValues();
            String businessId = userActivityLog.getBusinessId();
            // A missing business id is stored explicitly as SQL NULL, which getUserActivitiesList
            // later reads back as a null string.
            if (businessId != null) {
                values.put("business_id", businessId);
            } else {
                values.putNull("business_id");
            }
            values.put("date", GNATUtils.calendarDateTimeToString(userActivityLog.getDate()));
            values.put("description", userActivityLog.getDescription());
            // The boolean is stored as 1 or 0, matching the was_synchronized = 0 filter and the ==
            // 1 check used when reading.
            values.put("was_synchronized", userActivityLog.wasSynchronized());

            // SQLiteDatabase.insert returns -1 on failure instead of throwing, and the transaction
            // is still marked successful in that case.
            rowID = db.insert("user_Activity_log", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return rowID;
    }

    /**
     * Remueve un registro de actividad de usuario de SQLite
     *
     * @param userActivityLog registro de usuario a remover de SQLite
     * @return número de filas removidas
     */
    public int delete(UserActivityLog userActivityLog) {
        int result = 0;

        if (userActivityLog != null) {
            SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "delete");

            try {
                // Every row with the same date and description is removed, so two entries logged
                // in the same second with identical text are deleted together and counted in the
                // result.
                String whereClause = "date = ? AND description = ?";
                String[] whereArgs = new String[2];
                // The date must be formatted with the same routine used on insert; a different
                // string matches nothing and the method returns 0.
                whereArgs[0] = GNATUtils.calendarDateTimeToString(userActivityLog.getDate());
                whereArgs[1] = userActivityLog.getDescription();
                result = db.delete("user_activity_log", whereClause, whereArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.releaseReference();
            }
        }
        return result;
    }

    /**
     * Actualiza el registro de actividad de usuario en SQLite
     *
     * @param userActivityLog registro de actividad de usuario a actualizar en SQLite
     * @return número de filas actualizadas
     */
    public int update(UserActivityLog userActivityLog) {
        int rowID;

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "update");

        try {
            ContentValues values = new ContentValues();
            // Only the synchronization flag is changed; date and description serve solely to find
            // the row.
            values.put("was_synchronized", userActivityLog.wasSynchronized());

            String whereClause = "date = ? AND description = ?";
            String[] whereArgs = new String[2];
            whereArgs[0] = GNATUtils.calendarDateTimeToString(userActivityLog.getDate());
            whereArgs[1] = userActivityLog.getDescription();
            rowID = db.update("user_activity_log", values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            {
                db.endTransaction();
                db.releaseReference();
            }
        }

        return rowID;
    }

    /*****************************************************************************
     *                                                                           *
     *                              GETS                                         *
     *                                                                           *
     ****************************************************************************/

    /**
     * Brinda una lista de todos los registros de actividad del usuario
     *
     * @return Lista de objetos UserActivityLog de la base de datos
     */
    public List<UserActivityLog> getUserActivitiesList() {
        List<UserActivityLog> activities = new ArrayList<>();

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getUserActivitiesList");

        try {
            // Newest entries come first, and rowid DESC puts the later insert first when two rows
            // share the same date string.
            Cursor mCursor = db.rawQuery("SELECT " +
                    " business_id, " +    //0
                    " date, " +         //1
                    " description, " +  //2
                    " was_synchronized " + //3
                    " FROM user_activity_log " +
                    " ORDER BY date DESC, rowid DESC", null);

            if (mCursor.moveToFirst()) {
                do {
                    int index = 0;
                    String businessId = mCursor.getString(index++);
                    // The date column is text written by calendarDateTimeToString, so it is parsed
                    // back into a Calendar here.
                    Calendar date = GNATUtils.stringDateTimeToCalendar(mCursor.getString(index++));
                    String description = mCursor.getString(index++);
                    // Any stored value other than 1 is read as not synchronized.
                    boolean wasSynchronized = (mCursor.getInt(index++) == 1);
                    UserActivityLog userActivityLog = new UserActivityLog(businessId, date, description, wasSynchronized);
                    activities.add(userActivityLog);
                } while (mCursor.moveToNext());
            }

            mCursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return activities;
    }

    /**
     * Devuelve un arreglo con todos los registros de actividad de usuario no sincronizados
     *
     * @return Arreglo con todos los registros de actividad de usuario no sincronizados
     */
    public JSONArray getUnsynchronizedUserActivities() {
        SQLiteDatabase db;

        JSONArray arr = new JSONArray();

        // A writable database is required because rows are flagged with UPDATE while they are
        // being read.
        db = gnatHelper.getWritableDatabase();
        GNATDbHelper.beginTransaction(db, "getUnsynchronizedUserActivities");

        try {
            // Only rows not yet flagged are read, newest first, with rowid included so each one
            // can be flagged individually.
            Cursor mCursor = db.rawQuery(
                    "SELECT " +
                            " rowid, " + //0
                            " business_id, " + //1
                            " date, " + //2
                            " description " + //3
                            " FROM user_activity_log " +
                            " WHERE was_synchronized = 0" +
                            " ORDER BY date DESC, rowid DESC", null);
            if (mCursor.moveToFirst()) {
                do {

                    try {
                        int index = 0;
                        // The rowid is kept for the UPDATE below rather than added to the JSON
                        // object.
                        long rowID = mCursor.getLong(index++);
                        JSONObject obj = new JSONObject();

                        index = 1;
                        obj.put("business_id", mCursor.getString(index++));
                        index = 2;
                        obj.put("date", mCursor.getString(index++));
                        index = 3;
                        obj.put("description", mCursor.getString(index++));

                        arr.put(obj);

                        //Marcar como sincronizado
                        String updateSql = "UPDATE user_activity_log SET was_synchronized = 1 WHERE rowid = ?";
                        String[] updateArgs = {"" + rowID};
                        db.execSQL(updateSql, updateArgs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } while (mCursor.moveToNext());
            }

            mCursor.close();
            // Committing here makes the flags permanent; the caller owns the returned array and
            // must deliver it, since these rows will not be selected again.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }

        return arr;
    }

}
