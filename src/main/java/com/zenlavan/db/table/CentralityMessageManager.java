/*
 * Saves incoming centrality messages to the centrality_message table and reads them back as
 * CentralityMessage objects. Each insert also trims the table to the newest rows. The number kept
 * comes from the CENTRALITY_MESSAGES_TO_SAVE setting in the application's OsmandSettings, fetched
 * in the constructor.
 */
package com.zenlavan.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;

import java.util.ArrayList;
import java.util.List;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

public class CentralityMessageManager {

    private GNATDbHelper gnatHelper;
    private OsmandSettings settings;

    public CentralityMessageManager(Context context) {
        settings = ((OsmandApplication) context.getApplicationContext()).getSettings();
        try {
            gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /**
     * The insert and the trim share one transaction, so an exception in either leaves neither
     * committed. Rows are ranked by date, newest first, and every row past the limit is deleted.
     * With a limit of 20 and 21 rows, the row with the lowest date goes, even if that is the one
     * just added. Returns the new row id, or -1 if the insert failed.
     */
    public long insert(CentralityMessage cm) {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insert");
        long result = 0;

        try {
            // - - - AGREGO NUEVO
            ContentValues values = new ContentValues();
            values.put("importance", cm.getImportance());
            values.put("icon_code", cm.getIconCode());
            // Dates are stored as text from GNATUtils.calendarDateTimeToString, and both the trim
            // and getMessageList sort on that text.
            values.put("date", GNATUtils.calendarDateTimeToString(cm.getDate()));
            values.put("sender", cm.getSender());
            values.put("message", cm.getMessage());
            values.put("message_page", cm.getMessagePage());
            result = db.insert("centrality_message", null, values);

            // - - - ELIMINO NO RECIENTES
            String sql = "DELETE FROM centrality_message WHERE id NOT IN (";
            sql += "SELECT m.id FROM centrality_message AS m";
            sql += " ORDER BY m.date DESC";
            sql += " LIMIT " + String.valueOf(settings.CENTRALITY_MESSAGES_TO_SAVE.get());
            sql += ")";
            db.execSQL(sql);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
        return result;
    }

    /**
     * Returns only messages whose page value is null or empty, newest date first; id DESC breaks
     * ties, so the later insert comes first when dates are equal. An empty table gives an empty
     * list.
     */
    public List<CentralityMessage> getMessageList() {
        List<CentralityMessage> result = new ArrayList<CentralityMessage>();
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getMessageList");
        try {
            String sql = "SELECT importance, icon_code, date, sender, message, message_page";
            sql += " FROM centrality_message";
            sql += " WHERE (message_page IS NULL OR message_page = '')";
            sql += " ORDER BY date DESC, id DESC";
            Cursor cur = db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    CentralityMessage obj = new CentralityMessage(
                            cur.getString(0),
                            cur.getString(1),
                            GNATUtils.stringDateTimeToCalendar(cur.getString(2)),
                            cur.getString(3),
                            cur.getString(4),
                            cur.getString(5)
                    );
                    result.add(obj);
                } while (cur.moveToNext());
            }
            cur.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
        return result;
    }

}
