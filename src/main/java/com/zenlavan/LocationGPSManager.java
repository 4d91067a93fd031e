/*
 * Keeps location fixes as rows of the location_data table, each holding the fix as JSON text in
 * data and its time in milliseconds as text in date, and reads them back. getJSONData builds the
 * JSON that LocationService stores through insertLocationData, and getLocationByIndex turns a
 * stored row back into a Location that LocationService compares with new fixes. Each database
 * method opens a transaction through a helper's beginTransaction, marks it successful once the
 * work finishes, ends it in a finally block and then calls releaseReference. Writes use the
 * writable database with GNATDbHelper.beginTransaction; reads use the readable one with
 * GNATTempDbHelper.beginTransaction.
 */
package com.zenlavan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.Calendar;

import net.norlalix.plus.OsmandApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import use.net.osmand.plus.OsmandSettings;

/**
 * Administra los datos capturados por el GPS y sus operaciones.
 */
public class LocationGPSManager {

    /**
     * Used only to reach the location system service in getJSONData.
     */
    private final Context 	context;
    private OsmandSettings 	settings;
    private OsmandApplication app;
    private GNATDbHelper 	gnatHelper;

    /**
     * Constructor de la clase
     * @param context de la aplicación
     */
    public LocationGPSManager(Context context) {
        this.context     = context;
        try {
            // If getInstance throws, the error is only printed and gnatHelper stays null.
            this.gnatHelper = GNATDbHelper.getInstance( );
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /**
     *  Inserta un registro en la tabla location_data
     *
     * @param location datos de la ubicación en formato JSON
     * @param timestamp fecha de la ubicación
     * @return id del registro insertado
     */
    public long insertLocationData( String location, String timestamp ) {

            long res;
            final SQLiteDatabase db = gnatHelper.getWritableDatabase();
            SQLiteDatabase db1 = GNATDbHelper.beginTransaction(db, "insertLocationData");
            try {
                final ContentValues initialValues = new ContentValues();
                initialValues.put( "data", location);
                initialValues.put( "date", timestamp);
                // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be
                // inserted; that value is returned as is.
                res = db1.insert("location_data", null, initialValues);
                // Marking success before endTransaction is what commits the row; if insert throws,
                // endTransaction rolls it back and the exception propagates to the caller.
                db1.setTransactionSuccessful();
            } finally {
                db1.endTransaction();
            }
            db1.releaseReference();
            return res;
    }

    /**
     * Returns every stored fix as one JSONArray, or null when the table is empty or the joined
     * text does not parse.
     */
    public JSONArray getJSONArrayGPS() {
        StringBuilder array2String = new StringBuilder();
        JSONArray _jRaw = null;

        /*! Selecciona 'data' de todos los registros */
        final SQLiteDatabase db = gnatHelper.getReadableDatabase();
        SQLiteDatabase db1 = GNATTempDbHelper.beginTransaction(db, "getJSONArrayGPS");
        try {
            try {
                Cursor cursor = db1.rawQuery("SELECT data FROM location_data", null);
                if(cursor != null ) {
                    if  (cursor.moveToFirst()) {
                        int n = 0;
                        // Joins the data texts with commas; for example, {"a":1} and {"b":2}
                        // become {"a":1},{"b":2}, which is then wrapped in brackets and parsed
                        // once.
                        do {
                            if (n != 0)
                                array2String.append(",");
                            array2String.append(cursor.getString(0));
                            n++;
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
                db1.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            db1.endTransaction();
        }
        db1.releaseReference();

        if( array2String.toString().length() > 0 ) {
            String rawString = "[" + array2String.toString() + "]";
            rawString.replace("\\", "");
            try {
                _jRaw = new JSONArray(rawString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return _jRaw;
    }

    /**
     *  Obtiene un objeto JSON con todos los datos del GPS
     *
     * @param location ubicación a convertir
     * @return objeto JSON con los datos de la ubicación
     * @throws JSONException
     */
    public JSONObject getJSONData (Location location) throws JSONException {

        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        JSONObject jsonObject = new JSONObject();
        // gps_enabled records whether GPS is on when this JSON is built, which may be later than
        // the fix itself.
        jsonObject.put("gps_enabled", GNATUtils.isEnableGPS(mLocationManager, false,null));
        jsonObject.put("provider", location.getProvider());
        jsonObject.put("latitude", location.getLatitude());
        jsonObject.put("longitude", location.getLongitude());
        // Optional fields are written only when the fix reports them.
        if (location.hasAccuracy())
            jsonObject.put("accuracy", location.getAccuracy());
        if (location.hasAltitude())
            jsonObject.put("altitude", location.getAltitude());
        if (location.hasBearing())
            jsonObject.put("bearing", location.getBearing());
        if (location.hasSpeed())
            jsonObject.put("speed", location.getSpeed());
        // The fix time goes through getDate and the GNATUtils formatter, so timestamp is formatted
        // text, while the date column holds raw milliseconds.
        jsonObject.put("timestamp", GNATUtils.calendarDateTimeToString(getDate(location)));
        return jsonObject;
    }

    /**
     * Converts the fix's epoch milliseconds to a Calendar in the device's default time zone.
     */
    public Calendar getDate (Location location) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(location.getTime());
        return calendar;
    }

    /**
     * Devuelve el número de registros de location_data
     * @return int
     */
    public int getSizeOfLocationData() {
        int result = 0;
        final SQLiteDatabase db = gnatHelper.getReadableDatabase();
        SQLiteDatabase db1 = GNATTempDbHelper.beginTransaction(db, "getSizeOfTable");
        try {
            try {
                String selectQuery = "SELECT id FROM location_data";
                Cursor cursor = db1.rawQuery(selectQuery, null);
                if (cursor != null)
                    result = cursor.getCount();
                cursor.close();
                db1.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            db1.endTransaction();
        }
        db1.releaseReference();
        return result;
    };

    /**
     * Devuelve el ID del último registro de location
     * @return int ID
     */
    public int getLastId() {
        int res = 0;
        final SQLiteDatabase db = gnatHelper.getReadableDatabase();
        SQLiteDatabase db1 = GNATTempDbHelper.beginTransaction(db, "getLastId");
        try {
            try {
                // On an empty table MAX(id) is NULL, nothing matches and res stays 0;
                // LocationService checks the row count first, so it does not use this 0 as an id.
                Cursor cursor = db1.rawQuery("SELECT id FROM location_data WHERE id = (SELECT MAX(id) FROM location_data)", null);
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0) && !cursor.getString(0).equals(""))
                        res = cursor.getInt(0);
                }
                cursor.close();
                db1.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            db1.endTransaction();
        }
        db1.releaseReference();
        return res;

    }

    /**
     * Obtiene el location del registro seleccionado por el ID
     *
     * @param id
     * @return location
     */
    public Location getLocationByIndex(long id)
    {
        // Returned as is when no row has this id or parsing fails, so callers then get an empty
        // provider, zero coordinates and zero time.
        Location ls = new Location("");
        final SQLiteDatabase db = gnatHelper.getReadableDatabase();
        SQLiteDatabase db1 = GNATTempDbHelper.beginTransaction(db, "getLastId");
        try {
            Cursor cursor = db1.rawQuery("SELECT data, date FROM location_data WHERE id = ?",
                    new String[] {String.valueOf(id)} );
            try {
                if (cursor.moveToFirst()) {
                    String strData = cursor.getString(0);
                    // A missing provider, latitude or longitude throws JSONException, which is
                    // caught below and leaves ls partly filled.
                    JSONObject joData = new JSONObject(strData);
                    ls.setProvider(joData.getString("provider"));
                    ls.setLatitude(joData.getDouble("latitude"));
                    ls.setLongitude(joData.getDouble("longitude"));
                    // Accuracy and altitude are optional, and bearing and speed are never read back.
                    if (joData.has("accuracy"))
                        ls.setAccuracy(Float.parseFloat(joData.getString("accuracy")));
                    if (joData.has(("altitude")))
                        ls.setAltitude(Double.parseDouble(joData.getString("altitude")));
                    // The date column holds the fix time in milliseconds as text, as
                    // LocationService writes it, so it is parsed as a long.
                    ls.setTime(Long.parseLong(cursor.getString(1)));
                }
            } finally {
                cursor.close();
            }
            db1.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db1.endTransaction();
        }
        db1.releaseReference();
        return ls;
    }

    /**
     * Limpia toda la tabla location_data
     */
    public void cleaningLocationGPSData() {
        final SQLiteDatabase db = gnatHelper.getWritableDatabase();
        SQLiteDatabase db1 = GNATDbHelper.beginTransaction(db, "cleaningLocationGPSData");
        try {
            // A null where clause deletes every row.
            db1.delete( "location_data", null, null );
            db1.setTransactionSuccessful();;
        } finally {
            db1.endTransaction();
        }
        db1.releaseReference();
    }

    /**
     * Logs each row's id, data and date to the debug log; the date value is printed under the
     * label status.
     */
    public void readLocationData() {
        final SQLiteDatabase db = gnatHelper.getReadableDatabase();
        SQLiteDatabase db1 = GNATTempDbHelper.beginTransaction(db, "readLocationData");
        try {
            Cursor cursor = db1.rawQuery("SELECT * FROM location_data", null);
            if(cursor != null ) {
                if  (cursor.moveToFirst()) {
                    do {
                        /*! Msg en consola de todos los datos de la fila. */
                        Log.d("GNAT Mobile", "id: " + cursor.getInt( cursor.getColumnIndex("id") ) + " data: " + cursor.getString( cursor.getColumnIndex("data" ) ) + " status: " + cursor.getString( cursor.getColumnIndex("date") ));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            db1.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db1.endTransaction();
        }
        db1.releaseReference();
    }

    public boolean deleteLocationData(long id) {
        return true;
    }
}
