/*
 * Stores and reads crew members in the crew_member table through the shared GNATDbHelper instance
 * fetched in the constructor, using the name column as the key for updates and lookups. Each
 * method that opens the database itself begins a transaction through
 * GNATDbHelper.beginTransaction, marks it successful, ends it and then releases the database
 * reference. The two list methods run a cursor query and pass the open cursor to a private mapper
 * that builds CrewMember objects and closes it. The remaining checks report whether the wfm_dt
 * tables hold any rows, and two of them together decide whether crew configuration is possible.
 */
package com.zenlavan.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavan.GNATDbHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrewMemberManager {

    /**
     * Shared helper from GNATDbHelper.getInstance, used by every database method; if getInstance
     * throws, the exception is only printed and this stays null.
     */
    private GNATDbHelper gnatHelper;

    public CrewMemberManager(Context context) {
        try {
            gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails.
     */
    public long insert(CrewMember crewMember) {

        SQLiteDatabase localSQLiteDatabase;
        long result = -1;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insert");

        try {

            ContentValues cv = new ContentValues();

            cv.put("name", crewMember.getName());
            cv.put("description", crewMember.getDescription());
            cv.put("optional", crewMember.isOptional());
            // Non-optional members are stored as selected whatever the object holds:
            // optional=false, selected=false gives selected 1, while optional=true, selected=false
            // gives 0.
            cv.put("selected", !crewMember.isOptional() ? true : crewMember.isSelected());

            result = localSQLiteDatabase.insert("crew_member", null, cv);

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
        }

        localSQLiteDatabase.releaseReference();

        return result;
    }

    /**
     * Matches the row by name and never changes the name; returns the number of rows updated,
     * which is 0 for a null member (the database is not opened) or an unknown name.
     */
    public int update(CrewMember crewMember) {

        SQLiteDatabase localSQLiteDatabase;
        int result = 0;

        if (crewMember != null) {

            localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "update");

            try {

                ContentValues cv = new ContentValues();

                cv.put("description", crewMember.getDescription());
                cv.put("optional", crewMember.isOptional());
                // Same selection rule as insert, so both write paths store non-optional members as
                // selected.
                cv.put("selected", !crewMember.isOptional() ? true : crewMember.isSelected());

                result = localSQLiteDatabase.update("crew_member", cv, "name = ?", new String[] {crewMember.getName()});

                localSQLiteDatabase.setTransactionSuccessful();

            } finally {

                localSQLiteDatabase.endTransaction();
            }

            localSQLiteDatabase.releaseReference();
        }

        return result;
    }

    /**
     * Removes every row in one statement; replaceAllCrewMembersFromJSONObject calls this before
     * reloading.
     */
    public void deleteAllCrewMembers() {

        SQLiteDatabase localSQLiteDatabase;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "deleteAllCrewMembers");
        try {

            localSQLiteDatabase.delete("crew_member", null, null);

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
        }

        localSQLiteDatabase.releaseReference();
    }

    /**
     * Joins the names of selected members with commas, e.g. rows "A" and "B" give "A,B"; returns
     * null rather than an empty string when none are selected.
     */
    public String getSelectedCrewMembers() {

        SQLiteDatabase localSQLiteDatabase;
        String result = null;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getSelectedCrewMembers");

        try {

            Cursor c = localSQLiteDatabase.rawQuery("SELECT name FROM crew_member WHERE selected = 1", null);

            if (c.moveToFirst()) {

                result = "";
                // The separator starts empty so the first name gets no leading comma and later
                // names get one.
                String separator = "";

                do {

                    result += separator + c.getString(0);
                    separator = ",";

                } while(c.moveToNext());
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
     * Exact match on name; returns null when no row matches, and the name passed in is reused
     * instead of being read back.
     */
    public CrewMember getCrewMember(String name) {

        SQLiteDatabase localSQLiteDatabase;
        CrewMember result = null;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getCrewMember");

        try {

            Cursor c = localSQLiteDatabase.rawQuery("SELECT description, optional, selected FROM crew_member WHERE name = ?", new String[] {name});

            if (c.moveToFirst()) {

                // optional and selected come back as integers and are compared to 1, matching the
                // booleans written by insert and update.
                result = new CrewMember(name, c.getString(0), c.getInt(1)==1, c.getInt(2)==1);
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
     * The mapper closes the cursor, so callers of both list methods have nothing to clean up.
     */
    public List<CrewMember> getlistSelectedCrewMembers() {
        return getListCrewMemberFromCursor(getCursorSelectedCrewMembers());
    }

    public List<CrewMember> getListAllCrewMembers() {
        return getListCrewMemberFromCursor(getCursorAllCrewMembers());
    }

    /**
     * Walks the cursor from its first row, reading columns by name so any query that selects name,
     * description, optional and selected works here; an empty cursor gives an empty list, and the
     * cursor is closed before returning.
     */
    private List<CrewMember> getListCrewMemberFromCursor(Cursor c) {

        List<CrewMember> result = new ArrayList<CrewMember>();

        if (c.moveToFirst()) {

            do {

                CrewMember crewMember = new CrewMember(c.getString(c.getColumnIndex("name")),
                                                       c.getString(c.getColumnIndex("description")),
                                                       c.getInt(c.getColumnIndex("optional")) == 1,
                                                       c.getInt(c.getColumnIndex("selected")) == 1);

                result.add(crewMember);

            } while (c.moveToNext());
        }

        c.close();

        return result;
    }

    /**
     * Returns an open cursor over all rows that the caller must close; the transaction is ended
     * and the reference released before the cursor is read.
     */
    public Cursor getCursorAllCrewMembers() {

        SQLiteDatabase localSQLiteDatabase;
        Cursor result = null;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getCursorAllCrewMembers");

        try{

            result = localSQLiteDatabase.rawQuery("SELECT name, description, optional, selected FROM crew_member", null);

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
            localSQLiteDatabase.releaseReference();
        }

        return result;
    }

    /**
     * Same as getCursorAllCrewMembers but limited to rows with selected = 1.
     */
    public Cursor getCursorSelectedCrewMembers() {

        SQLiteDatabase localSQLiteDatabase;
        Cursor result = null;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getCursorSelectedCrewMembers");

        try {

            result = localSQLiteDatabase.rawQuery("SELECT name, description, optional, selected FROM crew_member WHERE selected = 1", null);

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
            localSQLiteDatabase.releaseReference();
        }

        return result;
    }

    /**
     * True only for a count above 1: zero or one row gives false, two or more give true.
     */
    public boolean haveMoreThanOneCrewMember() {

        SQLiteDatabase localSQLiteDatabase;
        boolean result = false;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "haveMoreThanOneCrewMember");

        try{

            Cursor c = localSQLiteDatabase.rawQuery("SELECT COUNT(1) FROM crew_member", null);

            if (c.moveToFirst() && c.getInt(0) > 1) {

                result = true;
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
     * Rebuilds the whole table from a JSON array; a null array changes nothing. Each element needs
     * name, description and optional; an element lacking one of them is printed and skipped while
     * the rest still load. Every imported member is created with selected true.
     */
    public void replaceAllCrewMembersFromJSONObject(JSONArray jsonArray) {

        SQLiteDatabase localSQLiteDatabase;

        if (jsonArray != null) {

            localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "replaceAllCrewMembersFromJSONObject");

            try {

                // deleteAllCrewMembers and each insert begin their own transaction through the
                // helper while this outer one is still open.
                deleteAllCrewMembers();

                for (int i = 0; i < jsonArray.length(); i++) {

                    try {

                        JSONObject jsonCrewMember = jsonArray.getJSONObject(i);

                        CrewMember crewMember = new CrewMember(jsonCrewMember.getString("name"),
                                                               jsonCrewMember.getString("description"),
                                                               jsonCrewMember.getBoolean("optional"),
                                                               true);

                        insert(crewMember);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                localSQLiteDatabase.setTransactionSuccessful();

            } finally {

                localSQLiteDatabase.endTransaction();
            }

            localSQLiteDatabase.releaseReference();
        }
    }

    /**
     * True when wfm_dt_crew has at least one row; LIMIT 1 stops the query at the first match.
     */
    public boolean hasWfmDtCrews() {

        SQLiteDatabase localSQLiteDatabase;

        boolean result = false;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "hasWfmDtCrews");

        try {

            Cursor c = localSQLiteDatabase.rawQuery("SELECT 1 FROM wfm_dt_crew LIMIT 1", null);

            result = c.moveToFirst();

            c.close();

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
            localSQLiteDatabase.releaseReference();
        }

        return result;
    }

    public boolean hasWfmDtCrewMembers() {

        SQLiteDatabase localSQLiteDatabase;

        boolean result = false;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "hasWfmDtCrewMembers");

        try {

            Cursor c = localSQLiteDatabase.rawQuery("SELECT 1 FROM wfm_dt_crew_member LIMIT 1", null);

            result = c.moveToFirst();

            c.close();

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
            localSQLiteDatabase.releaseReference();
        }

        return result;
    }

    /**
     * Same existence check on wfm_dt_vehicle; canConfigCrew does not consult it.
     */
    public boolean hasWfmDtVehicles() {

        SQLiteDatabase localSQLiteDatabase;

        boolean result = false;

        localSQLiteDatabase = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "hasWfmDtVehicle");

        try {

            Cursor c = localSQLiteDatabase.rawQuery("SELECT 1 FROM wfm_dt_vehicle LIMIT 1", null);

            result = c.moveToFirst();

            c.close();

            localSQLiteDatabase.setTransactionSuccessful();

        } finally {

            localSQLiteDatabase.endTransaction();
            localSQLiteDatabase.releaseReference();
        }

        return result;
    }

    /**
     * Requires both crews and crew members; the && skips the member query when no crew exists.
     */
    public boolean canConfigCrew() {
        return hasWfmDtCrews() && hasWfmDtCrewMembers();
    }
}
