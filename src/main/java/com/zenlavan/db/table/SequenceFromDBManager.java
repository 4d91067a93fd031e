/*
 * Hands out per-table counters by reading and bumping the seq column of SQLite's sqlite_sequence
 * table inside one transaction.
 */
package com.zenlavan.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavan.GNATDbHelper;

public class SequenceFromDBManager {

    private GNATDbHelper gnatHelper;

    public SequenceFromDBManager(Context context) {
        try {
            this.gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the next number for table: an existing seq of 41 is written back and returned as 42,
     * and a table with no row gets a new row with seq 1, returning 1.
     */
    public int getSequence(String table) {
        SQLiteDatabase db = gnatHelper.getWritableDatabase();
        db = GNATDbHelper.beginTransaction(db, "getSequence");

        int sequence = 0;
        try {
            boolean hasWasFound = false;
            // For a table declared AUTOINCREMENT, SQLite picks new rowids above this seq, so
            // numbers taken here are not reused by later inserts into that table.
            Cursor c = db.rawQuery("SELECT seq FROM sqlite_sequence WHERE name = ?", new String[]{table});
            if(c.moveToFirst()) {
                hasWasFound = true;
                sequence = c.getInt(0);
            }
            c.close();

            ContentValues values = new ContentValues();
            if(hasWasFound) {
                values.put("seq", ++sequence);
                db.update("sqlite_sequence", values, "name = ?", new String[]{table});
            } else {
                sequence = 1;
                values.put("name", table);
                values.put("seq", sequence);
                db.insert("sqlite_sequence", null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
        return sequence;
    }
}
