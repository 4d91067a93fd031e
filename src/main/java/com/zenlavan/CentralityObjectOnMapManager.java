/*
 * Stores map markers as CentralityObject rows in the marker_on_map table and reads them back one
 * at a time, as a cached list, or together with rows of the offline search table. Each method
 * opens a transaction through GNATDbHelper.beginTransaction and marks it successful at the end of
 * its try block, so endTransaction commits. An exception skips setTransactionSuccessful, and
 * endTransaction then rolls back. After the try block returns normally, releaseReference is called
 * on the same database. Lookups by business id first resolve the row id through getRowId and then
 * reuse the row-id method.
 */
package com.zenlavan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.norlalix.plus.activities.MapActivity;

import use.net.osmand.osm.LatLon;

public class CentralityObjectOnMapManager {

    /**
     * getObjectsOnMap fills this lazily, and clearCachedObjectOnMap and each truncate reset it to
     * null. Insert, update and delete leave it as it is.
     */
    private List<CentralityObject> chachedObjectsOnMap = null;
    private GNATDbHelper gnatHelper;

    public CentralityObjectOnMapManager(Context ctx) {
        try {
            // If getInstance throws, the trace is printed and gnatHelper stays null.
            this.gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /*---------- CRUD methods ----------*/
    public long insert(CentralityObject centOnMap) {
        long rowId;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insert");
        try {
            ContentValues values = new ContentValues();
            values.put("business_id", centOnMap.getBusinessId());
            values.put("latitude", centOnMap.getLatLon().getLatitude());
            values.put("longitude", centOnMap.getLatLon().getLongitude());
            values.put("type", centOnMap.getType());
            values.put("description", centOnMap.getDescription());
            values.put("html_info", centOnMap.getHtmlInfo());
            // The boolean is stored as 1 or 0, which matches the is_remote = 1 or 0 checks in
            // truncate and the getInt == 1 reads.
            values.put("is_remote", centOnMap.isRemote());
            // replace inserts the row; if it conflicts with a unique constraint, the old row is
            // deleted first. It returns the new row id, or -1 on failure.
            rowId = db.replace("marker_on_map", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return rowId;
    }

    public int delete(long rowId) {
        int deletedRows;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "delete");
        try {
            // rowid is SQLite's implicit row key, so this matches at most one row and returns 0 or
            // 1.
            deletedRows = db.delete("marker_on_map", "rowid = ?", new String[]{"" + rowId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return deletedRows;
    }

    public int delete(String businessId) {
        // getRowId gives 0 when no row has this business id, and that 0 is passed on as the row
        // id.
        return delete(getRowId(businessId));
    }

    public int update(CentralityObject centOnMap, long rowId) {
        int affectedRows;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "update");
        try {
            ContentValues values = new ContentValues();
            values.put("business_id", centOnMap.getBusinessId());
            values.put("latitude", centOnMap.getLatLon().getLatitude());
            values.put("longitude", centOnMap.getLatLon().getLongitude());
            values.put("type", centOnMap.getType());
            values.put("description", centOnMap.getDescription());
            values.put("html_info", centOnMap.getHtmlInfo());
            values.put("is_remote", centOnMap.isRemote());
            // Every column is overwritten, business_id included. The result counts the affected
            // rows and is 0 when the row id is absent.
            affectedRows = db.update("marker_on_map", values, "rowid = ?", new String[]{"" + rowId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return affectedRows;
    }

    public int update(CentralityObject centOnMap) {
        // The row is found by the object's own business id, so this call cannot move a marker to a
        // different business id.
        return update(centOnMap, getRowId(centOnMap.getBusinessId()));
    }

    private void truncate(Boolean remote) {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "truncate");
        try {
            // There are three cases: true removes remote rows, false removes local rows and null
            // removes every row.
            if (remote != null) {
                if (remote) {
                    db.execSQL("DELETE FROM marker_on_map WHERE is_remote = 1");
                } else {
                    db.execSQL("DELETE FROM marker_on_map WHERE is_remote = 0");
                }
            } else {
                db.execSQL("DELETE FROM marker_on_map");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();

        // This runs after the commit, so the next getObjectsOnMap reloads from the table.
        clearCachedObjectOnMap();
    }

    public void truncateRemoteData() {
        truncate(true);
    }

    public void truncateNotRemoteData() {
        truncate(false);
    }

    public CentralityObject getObject(long rowId) {
        CentralityObject centralityObject = null;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getObject");
        try {
            // The column order here fixes indexes 0 to 6, which are read below.
            Cursor cursor = db.rawQuery("SELECT business_id, latitude, longitude," +
                                                " type, description, html_info, is_remote FROM marker_on_map WHERE rowid = ?",
                                        new String[]{"" + rowId});

            // When no row matches, the result stays null.
            if (cursor.moveToFirst()) {
                centralityObject = new CentralityObject(cursor.getString(0),
                                                        new LatLon(cursor.getDouble(1), cursor.getDouble(2)),
                                                        cursor.getString(3),
                                                        cursor.getString(4),
                                                        cursor.getString(5),
                                                        cursor.getInt(6) == 1);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return centralityObject;
    }

    public CentralityObject getObject(String businessId) {
        return getObject(getRowId(businessId));
    }

    private long getRowId(String businessId) {
        // The result stays 0 when no row has this business id. With duplicates, the first row the
        // query returns is used.
        long rowId = 0;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getRowId");
        try {
            Cursor cursor = db.rawQuery("SELECT rowid FROM marker_on_map WHERE business_id = ?",
                                        new String[]{businessId});
            if (cursor.moveToFirst()) {
                rowId = cursor.getLong(0);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return rowId;
    }

    /*---------- utils ----------*/
    public List<CentralityObject> getObjectsOnMap() {
        if (chachedObjectsOnMap == null) {
            chachedObjectsOnMap = loadObjectsOnMap();
        }
        // Callers get a new list each time, so adding or removing items does not touch the cache,
        // but the CentralityObject elements are the same instances.
        return new ArrayList<CentralityObject>(chachedObjectsOnMap);
    }

    public void clearCachedObjectOnMap() {
        chachedObjectsOnMap = null;
    }

    private List<CentralityObject> loadObjectsOnMap() {
        List<CentralityObject> onMapList = new ArrayList<CentralityObject>();
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "loadObjectsOnMap");
        try {
            Cursor cursor = db.rawQuery("SELECT business_id, latitude, longitude," +
                                                " type, description, html_info, is_remote FROM marker_on_map", null);

            // moveToFirst is false on an empty table, which yields an empty list instead of
            // reading a missing row.
            if (cursor.moveToFirst()) {
                do {
                    CentralityObject occ = new CentralityObject(cursor.getString(0),
                                                                new LatLon(cursor.getDouble(1), cursor.getDouble(2)),
                                                                cursor.getString(3),
                                                                cursor.getString(4),
                                                                cursor.getString(5),
                                                                cursor.getInt(6) == 1);
                    onMapList.add(occ);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return onMapList;
    }

    /**
     * Matches points from both the offline search table and marker_on_map that lie in a square of
     * side 2 × radius around the given point, in the units of the stored latitude and longitude.
     * Latitude 45, longitude 9 and radius 0.01 give about 44.99 to 45.01 and 8.99 to 9.01. With no
     * ORDER BY, it is not fixed which 20 rows LIMIT keeps.
     */
    public Cursor getWeHaveHereDBCursor(double latitude, double longitude, double radius) {
        Cursor cursor;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getWeHaveHereDBCursor");
        try {
            // BETWEEN needs the lower bound first
            cursor = db.rawQuery("SELECT * FROM " +
                                         "( SELECT som.rowid, som.business_id, som.type, som.description, som.latitude, som.longitude " +
                                         " FROM wfm_dt_offline_search_object_map som " +
                                         " UNION ALL " +
                                         " SELECT mom.rowid, mom.business_id, mom.type, mom.description, mom.latitude, mom.longitude " +
                                         " FROM marker_on_map mom ) t " +
                                         " WHERE t.latitude BETWEEN " + (latitude - radius) + " AND " +
                                         (latitude + radius) + " " +
                                         "AND t.longitude BETWEEN " + (longitude - radius) + " AND " +
                                         (longitude + radius) +
                                         "  LIMIT 20", null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        // The cursor is returned unread, and the caller reads and closes it. Its columns are
        // rowid, business_id, type, description, latitude and longitude, in that order.
        return cursor;
    }

    /**
     * objectSelected holds indexes into businessIdList and rowIdList, which run in parallel, and
     * negative indexes are skipped. For index 2, businessIdList.get(2) and rowIdList.get(2) select
     * one row, which is added to the map activity's centrality object layer as a non-remote
     * object.
     */
    public void addSelectedObjectInCentralityObjectLayer(List<Integer> objectSelected, List<String> businessIdList,
                                                         List<Integer> rowIdList, MapActivity mapActivity) {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "addSelectedObjectInCentralityObjectLayer");
        try {
            for (Integer it : objectSelected) {
                if (it >= 0) {
                    // Both business_id and rowid are matched because the union mixes two tables
                    // whose row ids can coincide.
                    Cursor cursor = db.rawQuery("SELECT * FROM " +
                                                        "( SELECT som.business_id, som.latitude, som.longitude, som.type, som.description, som.html_info, som.rowid " +
                                                        " FROM wfm_dt_offline_search_object_map som " +
                                                        " UNION ALL " +
                                                        " SELECT mom.business_id, mom.latitude, mom.longitude, mom.type, mom.description, mom.html_info, mom.rowid " +
                                                        " FROM marker_on_map mom ) t " +
                                                        " WHERE t.business_id = ? AND t.rowid = ?",
                                                new String[]{businessIdList.get(it), "" + String.valueOf(rowIdList.get(it))});
                    if (cursor.moveToFirst()) {
                        // Columns are read by name, so their order in the subquery does not matter
                        // here. rowid is selected only for the filter.
                        String businessId = cursor.getString(cursor.getColumnIndex("business_id"));
                        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        String type = cursor.getString(cursor.getColumnIndex("type"));
                        String description = cursor.getString(cursor.getColumnIndex("description"));
                        String htmlInfo = cursor.getString(cursor.getColumnIndex("html_info"));

                        CentralityObject centObj = new CentralityObject(businessId,
                                                                        new LatLon(latitude, longitude),
                                                                        type,
                                                                        description,
                                                                        htmlInfo,
                                                                        false);
                        mapActivity.getMapLayers().getCentralityObjectLayer().addObject(centObj);
                    }
                    cursor.close();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
    }
}
