/*
 * Runs in the background and, on a fixed-rate java.util.Timer, looks for queued pending activities
 * and hands them to a DownloadFileFromURL AsyncTask. onStartCommand reads the optional START_NOW
 * extra and calls start, which replaces any earlier timer. onDestroy calls stop, which cancels the
 * timer, cancels the running download and clears the notification. The field down is shared
 * between the timer thread and stop, so that a new batch is not launched while the previous one is
 * still running.
 */
package com.zenlavan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zenlavan.views.CentralityNotifications;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

public class PendingActivityService extends Service {

    public static final String SERVICE_NAME = "com.zenlavan.PendActService";

    /**
     * Delay in milliseconds before the first tick when START_NOW is false.
     */
    private static final int TIME_DELAY = 30000; // 30 seconds

    private Timer mTimer = null;

    private Context context;
    private OsmandApplication app;
    private OsmandSettings settings;

    /**
     * When true, the first tick runs at once and the date filter is dropped, so activities
     * scheduled for later are fetched too.
     */
    private boolean startNow = false;

    /**
     * The last download task started; null before the first batch and after stop.
     */
    private AsyncTask<PendingActivity, Integer, Long> down = null;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        app = (OsmandApplication) getApplication();
        settings = app.getSettings();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is driven only through start requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Bundle bdn = null;

        if(intent != null) {
            bdn = intent.getExtras();
        }

        if(bdn != null) {
            // A missing intent or missing extras leave startNow as set by an earlier start
            // request.
            this.startNow = bdn.getBoolean("START_NOW", false);
        }

        this.start();

        Log.i(this.getClass().getSimpleName(), "Servicio de Actividades Pendientes iniciado");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.stop();

        Log.i(this.getClass().getSimpleName(), "Servicio de Actividades Pendientes detenido");
    }

    /**
     * Starts timer
     */
    private void start(){
        try
        {
            Log.i(this.getClass().getSimpleName(), "Iniciando servicio de Actividades Pendientes...");

            final PendingActivityManager pendActMgr = app.getPendingActivityManager();

            // Cancelling first keeps repeated start requests from leaving two timers running at
            // once.
            if (mTimer != null) {
                mTimer.cancel();
            }

            mTimer = new Timer();

            // The period is the CENTRALITY_PENDING_ACTIVITY_SERVICE setting times 60000 ms with a
            // floor of 1000 ms, so a setting of 5 gives 300000 ms and a setting of 0 gives 1000
            // ms. The first run comes after 0 ms with START_NOW, else after TIME_DELAY.
            mTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {

                    boolean existsAnyWithMobileDataDownloadAllowed = pendActMgr.existsAnyWithMobileDataDownloadAllowed();

                    // A tick goes ahead only when no download is running and either the network
                    // passes GNATUtils.networkCanSync or at least one activity allows mobile data.
                    if((down == null || !down.getStatus().equals(AsyncTask.Status.RUNNING)) && (GNATUtils.networkCanSync(app) || existsAnyWithMobileDataDownloadAllowed)){
                        Log.i("GNAT Mobile", "Ejecutando codigo de Act Pend...");

                        PendingActivity[] pendingActivitiesToDownload = null;

                        // As soon as any activity allows mobile data, only such activities are
                        // fetched, even when networkCanSync is true. The others wait until no
                        // flagged activity remains.
                        if(existsAnyWithMobileDataDownloadAllowed) {
                            pendingActivitiesToDownload = pendActMgr.getPendingActivitiesToDownloadWithMobileData(startNow ? null : Calendar.getInstance());
                        } else {
                            pendingActivitiesToDownload = pendActMgr.getPendingActivities(startNow ? null : Calendar.getInstance());
                        }

                        if (pendingActivitiesToDownload != null && pendingActivitiesToDownload.length > 0) {
                            down = new DownloadFileFromURL(context).execute(pendingActivitiesToDownload);
                        }
                    }
                    else {
                        Log.i("GNAT Mobile", "No se ejecuta codigo de Act Pend...");
                    }
                }
            },startNow ? 0 : TIME_DELAY, Math.max(1000, settings.CENTRALITY_PENDING_ACTIVITY_SERVICE.get() * 60000));

            CentralityNotifications.initPendingActivityServiceNotification(this.context, this);

            Log.i(this.getClass().getSimpleName(), "Temporizador iniciado");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops timer
     */
    private void stop(){

        try
        {
            Log.i(this.getClass().getSimpleName(), "Finalizando servicio de Actividades Pendientes...");

            if (mTimer != null)
            {
                mTimer.cancel();
            }

            if(down != null) {
                // Passing true allows the running task's thread to be interrupted; setting down to
                // null lets a later start begin a fresh batch.
                down.cancel(true);
                down = null;
            }

            CentralityNotifications.clearPendingActivityServiceNotification(this.context);

            Log.i(this.getClass().getSimpleName(), "Temporizador detenido");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
