/*
 * Reads and writes rows of global_variable (name, value, can_edit, from_action_expression) through
 * the shared GNATDbHelper, using name as the key. Each method that opens the database begins a
 * transaction through GNATDbHelper.beginTransaction, marks it successful, ends it and releases the
 * database reference. Reads return a single GlobalVariable, a name-ordered list, or a
 * LinkedHashMap of LocalAndGlobalVariable values keyed by name. deleteNotIn prunes editable
 * variables whose names are missing from a given list.
 */
package com.zenlavan.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavan.GNATDbHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GlobalVariablesManager {

    private GNATDbHelper gnatHelper;

    public GlobalVariablesManager(Context context) {
        try {
            gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses replace, so a row that conflicts on a unique key is replaced rather than failing;
     * returns the row id, or -1 on failure. The value is stored as given, so an empty string stays
     * empty here, unlike in update.
     */
    public long insert(GlobalVariable globalVariable) {

        SQLiteDatabase localSQLiteDatabase;
        long result = -1;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insert");

        try {

            ContentValues cv = new ContentValues();

            cv.put("name", globalVariable.getName());
            cv.put("value", globalVariable.getValue());
            cv.put("can_edit", globalVariable.canEdit());
            cv.put("from_action_expression", globalVariable.isFromActionExpression());

            result = localSQLiteDatabase.replace("global_variable", null, cv);

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
        }

        localSQLiteDatabase.releaseReference();

        return result;
    }

    /**
     * A null argument returns 0 without opening the database; otherwise it returns the number of
     * rows deleted by name.
     */
    public int delete(GlobalVariable globalVariable) {

        SQLiteDatabase localSQLiteDatabase;
        int result = 0;

        if (globalVariable != null) {

            localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "delete");

            try {

                result = localSQLiteDatabase.delete("global_variable", "name = ?", new String[] {globalVariable.getName()});

                localSQLiteDatabase.setTransactionSuccessful();

            } finally {

                localSQLiteDatabase.endTransaction();
            }

            localSQLiteDatabase.releaseReference();
        }

        return result;
    }

    /**
     * Matches by name and never changes it; returns the number of rows updated.
     */
    public int update(GlobalVariable globalVariable) {

        SQLiteDatabase localSQLiteDatabase;
        int result = 0;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "update");

        try {

            ContentValues cv = new ContentValues();

            // Null and empty string are both stored as SQL NULL, so updating with "" and reading
            // back through getGlobalVariable gives null.
            if (globalVariable.getValue() == null || globalVariable.getValue().equals("")) {
                cv.putNull("value");
            } else {
                cv.put("value", globalVariable.getValue());
            }

            cv.put("can_edit", globalVariable.canEdit());
            cv.put("from_action_expression", globalVariable.isFromActionExpression());

            result = localSQLiteDatabase.update("global_variable", cv, "name = ?", new String[] {globalVariable.getName()});

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
        }

        localSQLiteDatabase.releaseReference();

        return result;
    }

    /**
     * Returns null when no row has this name; a NULL value column is turned into a Java null.
     */
    public GlobalVariable getGlobalVariable(String name) {

        SQLiteDatabase localSQLiteDatabase;
        GlobalVariable result = null;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getGlobalVariable");

        try {

            Cursor c = localSQLiteDatabase.rawQuery("SELECT name, value, can_edit, from_action_expression FROM global_variable WHERE name = ?", new String[] {name});

            if (c.moveToFirst()) {
                result = new GlobalVariable(c.getString(0), c.isNull(1) ? null : c.getString(1), c.getInt(2) == 1, c.getInt(3) == 1);
            }

            c.close();

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
        }

        localSQLiteDatabase.releaseReference();

        return result;
    }

    /**
     * Sorted by name; an empty table gives an empty list.
     */
    public List<GlobalVariable> getGlobalVariableList() {

        List<GlobalVariable> result = new ArrayList<GlobalVariable>();
        SQLiteDatabase localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getGlobalVariableList");

        try {

            Cursor c = localSQLiteDatabase.rawQuery("SELECT name, value, can_edit, from_action_expression FROM global_variable ORDER BY name", null);

            if (c.moveToFirst()) {

                do {
                    GlobalVariable globalVariable = new GlobalVariable(c.getString(0), c.isNull(1) ? null : c.getString(1), c.getInt(2) == 1, c.getInt(3) == 1);
                    result.add(globalVariable);
                } while (c.moveToNext());
            }

            c.close();

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
        }

        localSQLiteDatabase.releaseReference();

        return result;
    }

    /**
     * The map keeps the name order of the query, and each wrapper is built with parseQuoteAllowed
     * false.
     */
    public LinkedHashMap<String, LocalAndGlobalVariable> getLinkedHashMapFromGlobalVariables() {

        SQLiteDatabase localSQLiteDatabase;
        LinkedHashMap<String, LocalAndGlobalVariable> result = new LinkedHashMap<>();

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getLinkedHashMapFromGlobalVariables");

        try {

            Cursor c = localSQLiteDatabase.rawQuery("SELECT name, value FROM global_variable ORDER BY name", null);

            if (c.moveToFirst()) {

                do {
                    LocalAndGlobalVariable localAndGlobalVariable = new LocalAndGlobalVariable(c.getString(1), false);
                    // For a NULL value the key is still added but mapped to null instead of a
                    // wrapper, so containsKey is true while get returns null.
                    result.put(c.getString(0), c.isNull(1) ? null : localAndGlobalVariable);
                } while (c.moveToNext());
            }

            c.close();

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
        }

        localSQLiteDatabase.releaseReference();

        return result;
    }

    /**
     * True when a row with exactly this name exists.
     */
    public boolean existsGlobalVariable(String name) {

        SQLiteDatabase localSQLiteDatabase;
        boolean result = false;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "existsGlobalVariable");

        try {

            Cursor c = localSQLiteDatabase.rawQuery("SELECT 1 FROM global_variable WHERE name = ?", new String[] {name});

            result = c.moveToFirst();

            c.close();

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
        }

        localSQLiteDatabase.releaseReference();

        return result;
    }

    /**
     * Only editable rows are removed: with the list 'a','b' and rows a, b, c (can_edit 1) and d
     * (can_edit 0), only c is deleted.
     */
    public void deleteNotIn(String globalVariableNames) {

        SQLiteDatabase localSQLiteDatabase;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "deleteNotIn");

        try {

            // globalVariableNames is an already formatted SQL list of names
            localSQLiteDatabase.execSQL("DELETE FROM global_variable" +
                                        " WHERE name NOT IN (" + globalVariableNames + ")" +
                                        " AND can_edit = 1");

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
        }

        localSQLiteDatabase.releaseReference();
    }
}
