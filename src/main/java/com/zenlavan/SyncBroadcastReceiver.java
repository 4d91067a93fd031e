/*
 * Restarts synchronization when a system broadcast arrives, if either the sync-service flag or the
 * continue-sync flag is set in the app's private settings. It starts SyncService and tags the
 * intent with an action extra for boot completion or package replacement, so that the service can
 * log that event.
 */
package com.zenlavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class SyncBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

            SharedPreferences prefs = context.getSharedPreferences("net.norlalix.settings", Context.MODE_PRIVATE);
            Log.i("GNAT Mobile", "onReceive - sync_service: " + (prefs.getBoolean("centrality_sync_service", false) ? "TRUE" : "FALSE"));
            Log.i("GNAT Mobile", "onReceive - continue_sync: " + (prefs.getBoolean("centrality_continue_sync", false) ? "TRUE" : "FALSE"));
            // When both flags are false or missing, nothing is started.
            if(prefs.getBoolean("centrality_sync_service", false) || prefs.getBoolean("centrality_continue_sync", false)){

                Intent serviceIntent = new Intent(SyncService.SERVICE_NAME);
                serviceIntent.setClassName(context, SyncService.class.getCanonicalName());
                // getAction must not be null here. Other actions start the service without an
                // action extra.
                if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
                    serviceIntent.putExtra("action", EventsReceivers.EVENT_BOOT_COMPLETED);
                else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) ||
                        intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED))
                    serviceIntent.putExtra("action", EventsReceivers.EVENT_PACKAGE_REPLACED);

                // From API 26 on, the service is started with startForegroundService. The service
                // must then call startForeground soon after, which SyncService.start does.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }

            }

    }

}
