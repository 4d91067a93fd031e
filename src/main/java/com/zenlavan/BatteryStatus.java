/*
 * Keeps the latest battery readings in fields that a receiver for the battery-changed broadcast
 * overwrites on each delivery. It exposes them through getters and as a JSON object. The
 * constructor fills the fields with -1 or false and then registers the receiver on the given
 * context, so the readings keep those values until the first broadcast arrives. A setter changes a
 * field only until the next broadcast replaces it.
 */
package com.zenlavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryStatus {

    private Context context;
    private float temperature;
    private boolean healthIsGood;
    private boolean plugged;
    private float voltage;
    private int level;
    private int scale;

    public BatteryStatus(Context context) {
        this.context = context;
        this.temperature = -1;
        this.healthIsGood = false;
        this.plugged = false;
        this.voltage = -1;
        this.level = -1;
        this.scale = -1;
        init();
    }

    private void init() {

        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Temperature arrives as an int in tenths of a degree Celsius; getJSONObjectData
                // divides by 10, so 315 becomes 31.5.
                temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                // Any health value other than good gives false, including a missing extra read as
                // -1.
                healthIsGood = (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1) == BatteryManager.BATTERY_HEALTH_GOOD);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // The local int shadows the field, so the field is written through
                // BatteryStatus.this. Only AC and USB count as plugged; any other value, such as
                // wireless or -1, gives false.
                BatteryStatus.this.plugged = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
                // Voltage is in millivolts; getJSONObjectData divides by 1000, so 4200 becomes
                // 4.2.
                voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            }
        };

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The battery-changed broadcast is sticky, so the receiver is also called with the current
        // state soon after it registers, not only on later changes.
        context.registerReceiver(batteryReceiver, ifilter);
    }

    /*-------- getters and setters ----------*/
    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public boolean isHealthIsGood() {
        return healthIsGood;
    }

    public void setHealthIsGood(boolean healthIsGood) {
        this.healthIsGood = healthIsGood;
    }

    public boolean isPlugged() {
        return plugged;
    }

    public void setPlugged(boolean plugged) {
        this.plugged = plugged;
    }

    public float getVoltage() {
        return voltage;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /*---------- utils ----------*/
    public int getAvailablePercentage() {
        // Integer arithmetic. Level 50 and scale 100 give 50; before the first broadcast the
        // scale is -1 and this gives 0.
        return scale > 0 ? (level * 100) / scale : 0;
    }

    public JSONObject getJSONObjectData() {
        JSONObject jsonData = new JSONObject();
        // Each key has its own try, so a failing put drops only that key and the remaining keys
        // are still added.
        try {
            jsonData.put("temperature", temperature / 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonData.put("batt_health_is_good", healthIsGood);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonData.put("batt_plugged", plugged);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonData.put("batt_voltage", voltage / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonData.put("batt_percent", getAvailablePercentage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData;
    }
}
