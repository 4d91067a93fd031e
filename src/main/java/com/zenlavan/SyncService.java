/*
 * Runs periodic data synchronization as a sticky Android service. Each start command records
 * whether the intent carried an action extra. start() then goes foreground on API 26 and up,
 * registers a local receiver for the stop-sync action, starts the location and pending-activity
 * services, and logs any boot or upgrade event. It then schedules a timer that calls the task
 * parser's full sync at the configured interval. onDestroy calls stop(), which stops the helper
 * services, cancels the timer and any running sync, asks dialogs to close through a local
 * broadcast, clears the notification and lowers the sync-service flag; after that the receiver is
 * unregistered.
 */
package com.zenlavan;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.views.CentralityNotifications;

import java.util.Timer;
import java.util.TimerTask;

import net.norlalix.plus.OsmandApplication;

import org.json.JSONException;

import use.net.osmand.plus.OsmandSettings;

public class SyncService extends Service {
    private OsmandApplication app;
    private OsmandSettings settings;
    /**
     * Replaced on each start after the old one is cancelled.
     */
    private Timer mTimer = null;
    private EventsReceivers eventsReceivers = null;
    /**
     * Holds the starting intent only while it carries an action extra; it is cleared once that
     * event has been logged.
     */
    private Intent intentAtCompletdBoot;
    /**
     * A local broadcast of this action cancels the current sync but leaves the service and its
     * timer running.
     */
    public static final String ACTION_STOP_SYNC = "com.zenlavan.intent.action.STOP_SYNC";
    public static final String SERVICE_NAME = "com.zenlavan.SynchronizationService";
    public final static String SYNC_SERVICE="com.zenlavan.SyncService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (OsmandApplication) getApplication();
        settings = app.getSettings();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("GNAT Mobile", "Received start id " + startId + ": " + intent);

        // A system restart under START_STICKY passes a null intent, which clears any stored event.
        if(intent != null && intent.hasExtra("action"))
            intentAtCompletdBoot = intent;
        else
            intentAtCompletdBoot = null;
        start();
        Log.i(this.getClass().getSimpleName(), "Servicio de sync iniciado");
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        Log.i(this.getClass().getSimpleName(), "Servicio de sync detenido");
    }

    public void start(){
        if (Build.VERSION.SDK_INT >= 26) {
            // A service launched with startForegroundService has to call startForeground promptly;
            // this uses notification channel "30001" and notification id 7.
            Notification notification = new NotificationCompat.Builder(this, "30001").build();
            startForeground(7, notification);
        }

        IntentFilter filterBlocker = new IntentFilter(ACTION_STOP_SYNC);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filterBlocker);

        startLocService();
        startPendingActivityService();
        startEventsReceivers();
        try{
            Log.i(this.getClass().getSimpleName(), "Iniciando servicio de sync...");
            // Cancelling the previous timer first stops a repeated start command from leaving two
            // schedules running.
            if(mTimer != null){
                mTimer.cancel();
                mTimer.purge();
            }
            mTimer = new Timer("sync");
            // The first sync runs at once (delay 0). The period is the configured seconds times
            // 1000, with a floor of one second: a setting of 0 gives 1000 ms, and 30 gives 30000
            // ms.
            mTimer.scheduleAtFixedRate(new TimerTask(){
                @Override
                public void run(){
                    syncData();
                }
            }, 0, Math.max(1000, settings.CENTRALITY_SYNC_TIME.get() * 1000));

            CentralityNotifications.startSyncServiceNotification(this, null, false, this);
            // Set only after the timer is scheduled, so an exception earlier in this block leaves
            // the flag unchanged.
            settings.CENTRALITY_SYNC_SERVICE.set(true);

            Log.i(this.getClass().getSimpleName(), "Temporizador iniciado");
        }catch(Exception e){
            Log.i(this.getClass().getSimpleName(), e.getMessage());

        }

    }

    private void startLocService(){
        Intent serviceIntent = new Intent("com.zenlavan.LocService");
        serviceIntent.setClass(app, LocationService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    private void startPendingActivityService(){
        Intent serviceIntent = new Intent("com.zenlavan.PendActService");
        serviceIntent.setClass(app, PendingActivityService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    private void startEventsReceivers(){

        Log.i("GNAT Mobile", "startEventsReceivers() " + (eventsReceivers == null ? "null" : "not null"));
        // The receiver object is fetched from the application once and reused on later starts.
        if(eventsReceivers == null)
            eventsReceivers = app.getEventsReceivers();
        if(intentAtCompletdBoot != null){

            String action = intentAtCompletdBoot.getStringExtra("action");
            String obs = "";
            // For a package-replaced event the observation gets the installed version, for example
            // "version=2.1, code=21". Any other action logs an empty observation.
            if(action.equals("package_replaced")){

                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    obs = "version=" + info.versionName + ", code=" + info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            eventsReceivers.insertTerminalEvent(action, obs);
            // Clearing the stored intent keeps a later start of the same service from logging this
            // event twice.
            intentAtCompletdBoot = null;
        }

    }

    public void stop(){

        // The helper services are stopped before the try block, so they stop even if the timer
        // cleanup below throws.
        stopLocService();
        stopPendingActivityService();
        try{
            Log.i(this.getClass().getSimpleName(), "Finalizando servicio sync...");
            mTimer.cancel();
            stopSync();
            closeBlockerDialog();
            CentralityNotifications.clearSyncServiceNotification(this);
            settings.CENTRALITY_SYNC_SERVICE.set(false);

            Log.i(this.getClass().getSimpleName(), "Temporizador detenido");
        }catch(Exception e){
            Log.i(this.getClass().getSimpleName(), e.getMessage());

        }

    }

    private void stopLocService(){
        Intent serviceIntent = new Intent("com.zenlavan.LocService");
        serviceIntent.setClass(app, LocationService.class);
        stopService(serviceIntent);
    }

    private void stopPendingActivityService(){
        Intent serviceIntent = new Intent("com.zenlavan.PendActService");
        serviceIntent.setClass(app, PendingActivityService.class);
        stopService(serviceIntent);
    }

    /**
     * Runs on the timer's thread and does a full sync on each tick. When the sync-tables-on-login
     * flag is set, it also forces a table sync. The flag is cleared only if that call did not
     * throw, so a failed table sync is tried again on the next tick.
     */
    private void syncData(){

        TaskJSONParser parser = app.getTaskJSONParser();
        try {
            parser.sync("full_sync", null, false, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(settings.CENTRALITY_SYNC_TABLES_ON_LOGIN.get()){
            try {
                parser.sync("force_sync_tables", null, true, false);
                settings.CENTRALITY_SYNC_TABLES_ON_LOGIN.set(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void stopSync(){
        TaskJSONParser parser = app.getTaskJSONParser();
        // Cancels whatever sync the shared parser is running. The timer stays scheduled, so the
        // next tick starts a new sync.
        parser.cancelSync();
    }

    private void closeBlockerDialog(){
        // Sent through LocalBroadcastManager, so only receivers registered in this app for the
        // close-dialog action get it.
        Intent intent = new Intent("com.zenlavan.intent.action.CLOSE_DIALOG");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Registered in start() for ACTION_STOP_SYNC only. It cancels the running sync without
     * stopping the service.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("GNAT Mobile", "intent: " + intent);
            if (ACTION_STOP_SYNC.equals(intent.getAction())) {
                stopSync();
            }
        }
    };

}
