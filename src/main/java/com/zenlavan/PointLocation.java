/*
 * Wraps an Android Location together with whether the GPS provider was enabled, and turns it into
 * a JSON object or a date. getDate builds a new Calendar from the fix time on each call, and
 * getJSONData uses it for the timestamp text. toString prefers the JSON form and falls back to a
 * plain description only if building the JSON throws.
 */
package com.zenlavan;

import android.location.Location;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PointLocation {

    private Location location;
    private boolean isEnabledGPSProvider;

    public PointLocation(Location location, boolean isEnabledGPSProvider){
        this.location = location;
        this.isEnabledGPSProvider = isEnabledGPSProvider;
    }

    public Location getLocation() {
        return location;
    }

    public Calendar getDate() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(this.location.getTime());
        return c;
    }

    public boolean equalsLocation(Location location){

        // Compares provider, latitude, longitude, accuracy and altitude with exact equality and
        // ignores time, bearing and speed, so two fixes at the same spot at different times count
        // as equal. A null argument throws NullPointerException.
        if(!this.location.getProvider().equals(location.getProvider())){
            return false;
        }

        if(this.location.getLatitude() != location.getLatitude()){
            return false;
        }

        if(this.location.getLongitude() != location.getLongitude()){
            return false;
        }

        if(this.location.getAccuracy() != location.getAccuracy()){
            return false;
        }

        if(this.location.getAltitude() != location.getAltitude()){
            return false;
        }

        return true;
    }

    public JSONObject getJSONData() throws JSONException{

        JSONObject obj = new JSONObject();

        obj.put("gps_enabled", this.isEnabledGPSProvider);
        obj.put("provider", this.location.getProvider());
        obj.put("latitude", this.location.getLatitude());
        obj.put("longitude", this.location.getLongitude());

        // Optional values are written only when the Location reports having them, so these keys
        // may be absent from the result.
        if(location.hasAccuracy()) {
            obj.put("accuracy", this.location.getAccuracy());
        }

        if(location.hasAltitude()) {
            obj.put("altitude", this.location.getAltitude());
        }

        if(location.hasBearing()) {
            obj.put("bearing", this.location.getBearing());
        }

        if(location.hasSpeed()) {
            obj.put("speed", this.location.getSpeed());
        }

        obj.put("timestamp", GNATUtils.calendarDateTimeToString(this.getDate()));

        return obj;
    }

    @Override
    public String toString() {

        try {
            return this.getJSONData().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "PointLocation [location=" + location + ", calendar=" + GNATUtils.calendarDateTimeToDisplayString(this.getDate()) + ", isEnabledGPSProvider = " + this.isEnabledGPSProvider + "]";
    }
}
