package com.zenlavan.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;

import java.text.ParseException;
import java.util.Calendar;

import net.norlalix.plus.OsmandApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase es la encargada de gestionar a bajo nivel las acciones sobre la base de datos SQLite local sobre los registros de turnos
 */
public class ShiftWorkManager {

    OsmandApplication app;
    Context mContext;
    private GNATDbHelper gnatHelper;

    /**
     * Constructor de la clase
     *
     * @param context contexto de la aplicación
     */
    public ShiftWorkManager(Context context) {
        // If getInstance throws, the exception is only printed and gnatHelper stays null, and
        // every method below calls it without a check.
        try {
            this.gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
        // The cast throws ClassCastException unless the context passed in is the OsmandApplication
        // instance itself.
        app = (OsmandApplication) context;
        mContext = context;
    }

    /***************************************************************************
     * CURRENT SHIFT                                                           *
     **************************************************************************/

    /**
     * Inserta un nuevo registro de entrada de turno en la base de datos de SQLite
     *
     * @param currentShift Objeto que contiene los datos de turno actual
     * @return identificador de la fila insertada
     */
    public long insert(CurrentShift currentShift) {
        // Writes every column of the shift inside its own transaction. db.insert returns -1 when
        // the row could not be written, and that value is returned unchanged.
        long rowID;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insert");

        try {
            ContentValues values = new ContentValues();
            values.put("start_date", GNATUtils.calendarDateTimeToString(currentShift.getStartDate()));
            values.put("start_time", GNATUtils.calendarDateTimeToString(currentShift.getStartTime()));
            values.put("additional_hours", currentShift.getAdditionalHours());
            values.put("paused_date", GNATUtils.calendarDateTimeToString(currentShift.getPausedDate()));
            values.put("paused_time", GNATUtils.calendarDateTimeToString(currentShift.getPausedTime()));
            values.put("paused_reason", currentShift.getPausedReason());
            values.put("resume_date", GNATUtils.calendarDateTimeToString(currentShift.getResumeDate()));
            values.put("resume_time", GNATUtils.calendarDateTimeToString(currentShift.getResumeTime()));
            values.put("closing_date", GNATUtils.calendarDateTimeToString(currentShift.getClosingDate()));
            values.put("closing_time", GNATUtils.calendarDateTimeToString(currentShift.getClosingTime()));

            rowID = db.insert("current_shift", null, values);
            // This must run before endTransaction in the finally block. If any put or the insert
            // throws, endTransaction rolls the row back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return rowID;
    }

    /**
     * Actualiza un registro de entrada de turno en la base de datos de SQLite
     *
     * @param currentShift Objeto que contiene los datos de turno actual
     * @return número de filas actualizadas
     */
    public int update(CurrentShift currentShift) {
        // Holds the number of rows changed, not a row id.
        int rowID;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "update");

        try {
            ContentValues values = new ContentValues();
            values.put("start_date", GNATUtils.calendarDateTimeToString(currentShift.getStartDate()));
            values.put("start_time", GNATUtils.calendarDateTimeToString(currentShift.getStartTime()));
            values.put("additional_hours", currentShift.getAdditionalHours());
            values.put("paused_date", GNATUtils.calendarDateTimeToString(currentShift.getPausedDate()));
            values.put("paused_time", GNATUtils.calendarDateTimeToString(currentShift.getPausedTime()));
            values.put("paused_reason", currentShift.getPausedReason());
            values.put("resume_date", GNATUtils.calendarDateTimeToString(currentShift.getResumeDate()));
            values.put("resume_time", GNATUtils.calendarDateTimeToString(currentShift.getResumeTime()));
            values.put("closing_date", GNATUtils.calendarDateTimeToString(currentShift.getClosingDate()));
            values.put("closing_time", GNATUtils.calendarDateTimeToString(currentShift.getClosingTime()));

            // A null where clause updates every row of current_shift. The table is used as holding
            // one shift, which getCurrentShift reads with LIMIT 1. On an empty table nothing is
            // written and 0 is returned.
            String whereClause = null;
            String whereArgs[] = null;
            rowID = db.update("current_shift", values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return rowID;
    }

    /**
     * Agrega un nuevo registro de evento de turno a la base de datos de SQLite
     *
     * @param shiftEvent Objeto que contiene los datos de evento de turno
     * @return identificador de la fila insertada
     */
    public long addEvent(ShiftEvent shiftEvent) {
        // Each event becomes a new row in shift_event. getJSONArrayOfEvents only picks up rows
        // whose was_synchronized is 0.
        long rowID;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "addEvent");

        try {
            ContentValues values = new ContentValues();
            values.put("event", shiftEvent.getEvent());
            values.put("event_date", GNATUtils.calendarDateTimeToString(shiftEvent.getEventDateTime()));
            values.put("shift_end_date", GNATUtils.calendarDateTimeToString(shiftEvent.getShiftEndDate()));
            values.put("hours", shiftEvent.getHours());
            values.put("reason", shiftEvent.getReason());
            values.put("was_synchronized", shiftEvent.getWasSynchronized());

            rowID = db.insert("shift_event", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return rowID;
    }

    /**
     * Actualiza los datos de cierre de turno en los datos de CurrentShift completados en SQLite
     *
     * @param currentShift Objeto que contiene los datos de cierre de turno completados
     * @return número de filas actualizadas
     */
    public int updateEndShiftData(CurrentShift currentShift) {
        int rowID;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "updateEndShiftData");

        try {
            ContentValues values = new ContentValues();
            // Only closing_time is written, so closing_date keeps its stored value.
            values.put("closing_time", GNATUtils.calendarDateTimeToString(currentShift.getClosingTime()));

            // With no where clause this applies to every row, as in update.
            String whereClause = null;
            String whereArgs[] = null;
            rowID = db.update("current_shift", values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return rowID;
    }

    /**
     * Actualiza el motivo del turno pausado en la base de datos SQLite
     *
     * @param currentShift Objeto que contiene los datos de razón de pausa de turno
     * @return número de filas actualizadas
     */
    public int updatePausedShiftReason(CurrentShift currentShift) {
        int rowID;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "updatePausedShiftReason");

        try {
            ContentValues values = new ContentValues();
            // Only the reason changes; the pause date and time keep their stored values.
            values.put("paused_reason", currentShift.getPausedReason());

            String whereClause = null;
            String whereArgs[] = null;
            rowID = db.update("current_shift", values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return rowID;
    }

    /**
     * Actualiza los datos de pausa de turno a SQLite
     *
     * @param currentShift Objeto que contiene los datos de turno pausado
     * @return número de filas actualizadas
     */
    public int updatePauseShiftData(CurrentShift currentShift) {
        int rowID;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "updatePauseShiftData");

        try {
            ContentValues values = new ContentValues();
            values.put("paused_date", GNATUtils.calendarDateTimeToString(currentShift.getPausedDate()));
            values.put("paused_time", GNATUtils.calendarDateTimeToString(currentShift.getPausedTime()));
            values.put("paused_reason", currentShift.getPausedReason());

            String whereClause = null;
            String whereArgs[] = null;
            rowID = db.update("current_shift", values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return rowID;
    }

    /**
     * Actualiza las horas extra del turno actual en SQLite
     *
     * @param additionalHours cantidad de horas extra
     * @return número de filas actualizadas
     */
    public int updateAdditionalHours(double additionalHours) {
        int rowID;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "updateAdditionalHours");

        try {
            ContentValues values = new ContentValues();
            // Overwrites the stored total rather than adding to it.
            values.put("additional_hours", additionalHours);

            String whereClause = null;
            String whereArgs[] = null;
            rowID = db.update("current_shift", values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return rowID;
    }

    /**
     * Devuelve el registro de CurrentShift leido en SQLite
     *
     * @return Objeto de CurrentShift leido
     */
    public CurrentShift getCurrentShift() {
        // Stays null when current_shift has no rows.
        CurrentShift currentShift = null;

        String dateFormat;
        // Pattern letter X (ISO 8601 offsets such as -03:00 or Z) is only supported by java.text
        // date parsing from API 24. Earlier versions use Z, which expects offsets such as -0300.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dateFormat = "yyyy-MM-dd HH:mm:ssX";
        } else {
            dateFormat = "yyyy-MM-dd HH:mm:ssZ";
        }

        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String stmnt = "SELECT * FROM current_shift LIMIT 1";
            cursor = db.rawQuery(stmnt, null);
            try {
                // Only the first row is read.
                if ((cursor != null) && cursor.moveToFirst()) {
                    currentShift = new CurrentShift();
                    currentShift.setStartDate(GNATUtils.stringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow("start_date")), dateFormat));
                    currentShift.setStartTime(GNATUtils.stringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow("start_time")), dateFormat));
                    currentShift.setAdditionalHours(cursor.getDouble(cursor.getColumnIndexOrThrow("additional_hours")));
                    currentShift.setPausedDate(GNATUtils.stringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow("paused_date")), dateFormat));
                    currentShift.setPausedTime(GNATUtils.stringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow("paused_time")), dateFormat));
                    currentShift.setPausedReason(cursor.getString(cursor.getColumnIndexOrThrow("paused_reason")));
                    currentShift.setResumeDate(GNATUtils.stringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow("resume_date")), dateFormat));
                    currentShift.setResumeTime(GNATUtils.stringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow("resume_time")), dateFormat));
                    currentShift.setClosingDate(GNATUtils.stringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow("closing_date")), dateFormat));
                    currentShift.setClosingTime(GNATUtils.stringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow("closing_time")), dateFormat));
                }
            } catch (ParseException e) {
                // Reached when a column does not match dateFormat. The fields after it stay unset,
                // and the partly filled object is still returned.
                e.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return currentShift;
    }

    /**
     * Devuelve un arreglo de todos los eventos de turno no sincronizados hasta la fecha indicada.
     *
     * @param endShiftDate fecha de cierre de turno
     * @return Lista con objetos de eventos no sincronizados hasta la fecha indicada
     */
    public JSONArray getJSONArrayOfEvents(Calendar endShiftDate) {
        SQLiteDatabase db;
        Cursor mCursor;

        JSONArray arr = new JSONArray();

        // A writable database is needed because the rows read here are flagged as synchronized in
        // the same transaction. If anything throws before setTransactionSuccessful, the flags roll
        // back and the same events are returned on the next call.
        db = gnatHelper.getWritableDatabase();
        GNATDbHelper.beginTransaction(db, "getJSONArrayOfEvents");

        try {
            String[] selectionArgs = new String[1];
            // Events up to and including the end date are selected. The bound value is the text
            // from calendarDateTimeToString, the same conversion addEvent used for event_date.
            selectionArgs[0] = GNATUtils.calendarDateTimeToString(endShiftDate);
            mCursor = db.rawQuery(
                    "SELECT " +
                            " rowid, " +    //0
                            " event, " +    //1
                            " event_date, " + //2
                            " shift_end_date, " + //3
                            " hours, " +    //4
                            " reason " +     //5
                            " FROM shift_event " +
                            " WHERE event_date <= ? AND was_synchronized = 0" +
                            " ORDER BY event_date ASC, rowid ASC", selectionArgs);

            // With no matching rows, an empty array is returned and nothing is updated.
            if (mCursor.moveToFirst()) {
                do {
                    int index = 0;
                    String reason = null;

                    try {
                        mCursor.getInt(index++);
                        index = 1;
                        JSONObject obj = new JSONObject();
                        String eventName = mCursor.getString(index++);
                        obj.put("event_type", eventName);
                        index = 2;
                        obj.put("event_date", mCursor.getString(index++));

                        //parametros del evento
                        JSONObject eventParameters = new JSONObject();

                        // reason is kept only when the column is neither NULL nor empty, and only
                        // check-out uses this filtered value.
                        if (!(mCursor.isNull(5)) && !(mCursor.getString(5).isEmpty())) {
                            reason = mCursor.getString(5);
                        }
                        if (eventName.equals("check-in")) {
                            index = 3;
                            eventParameters.put("shift_end", mCursor.getString(index++));
                        } else if (eventName.equals("suspend")) {
                            // suspend reads column 5 directly. With a NULL reason, putting a null
                            // value removes the key, so suspension_reason is absent; an empty
                            // string is sent as is.
                            index = 5;
                            eventParameters.put("suspension_reason", mCursor.getString(index++));
                        } else if (eventName.equals("add-hours")) {
                            index = 4;
                            eventParameters.put("additional_hours", mCursor.getFloat(index++));
                        } else if (eventName.equals("check-out")) {
                            if (reason != null) {
                                eventParameters.put("shift_end_reason", reason);
                            }
                        }

                        // Any other event name ends up with an empty event_parameters object.
                        obj.put("event_parameters", eventParameters);

                        arr.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                while (mCursor.moveToNext());

                //marcar los eventos leídos como 'sincronizados'
                ContentValues values = new ContentValues();
                // A Boolean in ContentValues is bound as 1, which is the value cleaningEvents
                // deletes on.
                values.put("was_synchronized", true);
                // This uses the same condition and arguments as the query, so exactly the rows
                // just read are flagged, within the same transaction.
                db.update("shift_event", values, "event_date <= ? AND was_synchronized = 0", selectionArgs);
            }
            mCursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
        return arr;
    }

    /**
     * Remueve de la base de datos del módulo todos los eventos que ya han sido sincronizados
     */
    public void cleaningEvents() {
        SQLiteDatabase db;

        db = gnatHelper.getWritableDatabase();
        GNATDbHelper.beginTransaction(db, "cleaningEvents");

        try {
            // Only rows already flagged by getJSONArrayOfEvents are deleted; events not yet sent
            // stay.
            String whereClause = "was_synchronized = 1";
            db.delete("shift_event", whereClause, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
    }
}
