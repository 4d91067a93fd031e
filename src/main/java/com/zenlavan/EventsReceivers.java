/*
 * Each call writes one terminal_event row stamped with the current time and flagged not yet sent.
 * TaskJSONParser.syncNews later reads the rows with was_synchronized = 0, flags them 1 and deletes
 * the flagged rows once the backend accepts the sync.
 */
package com.zenlavan;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.norlalix.plus.OsmandApplication;

import java.util.Calendar;

/**
 * Records the events of the terminal (boot, update, errors and warnings) in terminal_event, from
 * where they are sent to the backend.
 */
public class EventsReceivers {

    /**
     * Values stored in the event column; they travel to the backend unchanged as the event field
     * of terminal_events.
     */
    public static final String EVENT_BOOT_COMPLETED = "boot_completed";
    public static final String EVENT_PACKAGE_REPLACED = "package_replaced";
    public static final String EVENT_ERROR = "error";
    public static final String EVENT_WARNING = "warning";

    private GNATDbHelper gnatHelper;

    public EventsReceivers(OsmandApplication app) {
        try {
            // If getInstance fails, the exception is only printed and gnatHelper stays null.
            this.gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    public void insertTerminalEvent(String event, String description) {
        // The insert and the commit flag sit inside one transaction; endTransaction commits only
        // if setTransactionSuccessful was reached.
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insertTerminalEvent");
        try {
            ContentValues values = new ContentValues();
            values.put(GNATDbHelper.TERMINAL_EVENT_COL_EVENT, event);
            values.put(GNATDbHelper.TERMINAL_EVENT_COL_EVENT_DATE, GNATUtils.calendarDateTimeToString(Calendar.getInstance()));
            values.put(GNATDbHelper.TERMINAL_EVENT_COL_DESCRIPTION, description);
            // 0 marks the row as unsent: the sync gathers rows with was_synchronized = 0.
            values.put(GNATDbHelper.TERMINAL_EVENT_COL_WAS_SYNCHRONIZED, 0);
            db.insert(GNATDbHelper.TERMINAL_EVENT_TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
    }
}
