/*
 * Builds and posts notifications, and registers the four channels the app posts into. An instance
 * holds one builder at a time: createNotificationBuilder must run before startNotification, which
 * builds it, ORs in any flags and defaults set beforehand, and posts it under the request code
 * given at construction. The static part creates or deletes each channel by its fixed id and does
 * nothing below Android O.
 */
package com.zenlavan.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper {

    private Context context;
    private NotificationManagerCompat notificationManager;
    /**
     * Used as the id in notify, so a later post with the same code replaces the notification
     * already shown.
     */
    private int requestCode;
    private NotificationCompat.Builder nBuilder;
    /**
     * Zero means nothing is added; a nonzero value is ORed into Notification.flags at post time.
     */
    private int notificationFlags;
    /**
     * Zero means nothing is added; a nonzero value is ORed into Notification.defaults at post
     * time.
     */
    private int notificationDefaults;

    public NotificationHelper (Context context, int requestCode){
        this.context = context;
        this.requestCode = requestCode;
        this.notificationManager = NotificationManagerCompat.from(context);
        this.notificationFlags = 0;
        this.notificationDefaults = 0;
    }

    public NotificationCompat.Builder createNotificationBuilder(PendingIntent pendingIntent,
                                           String mChannelId,
                                           int priority,
                                           String title,
                                           String content,
                                           String bigTextContent,
                                           int smallIconDrawable,
                                           NotificationCompat.Action action){
        // Each call starts a new builder and discards the previous one, so settings from an
        // earlier call do not carry over. On Android O and up, the channel id should name a
        // channel that has already been created, such as one of the ids below.
        nBuilder = new NotificationCompat.Builder(context,mChannelId);
        nBuilder.setContentTitle(title);
        nBuilder.setContentText(content);
        // With auto-cancel off, the notification stays shown after the user taps it.
        nBuilder.setAutoCancel(false);
        nBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        nBuilder.setContentIntent(pendingIntent);
        // Reposting under the same id updates the notification without sounding or vibrating
        // again.
        nBuilder.setOnlyAlertOnce(true);
        // Big-text style is used only when the long text is non-empty and differs from content;
        // content must then be non-null, since equals is called on it.
        if(bigTextContent != null && bigTextContent.length() > 0 && !content.equals(bigTextContent))
            nBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigTextContent));

        // Zero skips the icon, but a notification without a small icon is rejected when it is
        // posted.
        if(smallIconDrawable != 0) nBuilder.setSmallIcon(smallIconDrawable);

        if (action != null){
            nBuilder.addAction(action);
        }

        // Zero leaves the builder's default priority; since PRIORITY_DEFAULT is itself 0, skipping
        // it changes nothing.
        if (priority != 0) nBuilder.setPriority(priority);

        return nBuilder;
    }
    public Notification startNotification(){
        // Needs a prior createNotificationBuilder call; with no builder, nBuilder is null here.
        Notification notification = nBuilder.build();

        if (notificationFlags != 0){
            // OR keeps the bits the builder already set; for example, adding FLAG_NO_CLEAR joins
            // existing flags rather than replacing them.
            notification.flags |= notificationFlags;
        }

        if (notificationDefaults != 0){
            notification.defaults |= notificationDefaults;
        }

        notificationManager.notify(requestCode,notification);

        return notification;
    }

    /**
     * Returns null until createNotificationBuilder has run; edits to the returned builder appear
     * at the next startNotification.
     */
    public NotificationCompat.Builder getNotificationBuilder(){
        return nBuilder;
    }
    /**
     * Takes effect at the next startNotification; pass 0 to stop adding flags.
     */
    public void setFlagsNotification(int flagsNotification){
        this.notificationFlags = flagsNotification;
    }
    public void setDefaultsNotification(int defaultsNotification){
        this.notificationDefaults = defaultsNotification;
    }

    // NEWS NOTIFICATION CHANNEL
    public static final String NEWS_NOTIFICATION_CHANNEL_ID = "30000";
    /**
     * Users see the channel name and description in the system notification settings for this
     * channel.
     */
    private static final String NEWS_NOTIFICATION_CHANNEL_NAME = "News";
    private static final String NEWS_NOTIFICATION_CHANNEL_DESCRIPTION = "News of backend";

    /**
     * Private; reached only through createNotificationChannels. High importance lets these
     * notifications make sound and appear on screen.
     */
    private static void createNewsNotificationChannel(Context c){
        // Create a notificationChannel, if Android O or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NEWS_NOTIFICATION_CHANNEL_ID,
                                                                  NEWS_NOTIFICATION_CHANNEL_NAME,
                                                                  NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(NEWS_NOTIFICATION_CHANNEL_DESCRIPTION);
            channel.enableLights(true);
            channel.setLightColor(Color.CYAN);
            channel.enableVibration(true);
            // The first value is a delay and the rest alternate on and off in milliseconds: wait
            // 100, vibrate 200, pause 300, vibrate 100, pause 200, vibrate 300.
            long[] vibrate = {100L, 200L, 300L, 100L, 200L, 300L};
            channel.setVibrationPattern(vibrate);

            // Creating a channel whose id already exists keeps the settings the user chose, so
            // calling this on every start does not reset them.
            notificationManager.createNotificationChannel(channel);
        }
    }
    public static void deleteNewsNotificationChannel(Context c){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the class-typed getSystemService, which is available on every level inside this
            // O check.
            NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
            // Removes the channel; creating one later with the same id restores it with the
            // settings it had before deletion.
            notificationManager.deleteNotificationChannel(NEWS_NOTIFICATION_CHANNEL_ID);
        }
    }
    // SYNC SERVICE NOTIFICATION CHANNEL
    public static final String SYNC_SERVICE_NOTIFICATION_CHANNEL_ID = "30001";
    private static final String SYNC_SERVICE_NOTIFICATION_CHANNEL_NAME = "Sync service";
    private static final String SYNC_SERVICE_NOTIFICATION_CHANNEL_DESCRIPTION = "Synchronization service";

    /**
     * Default importance plays sound but does not appear on screen; lights and vibration use the
     * same cyan light and pattern as the news channel.
     */
    private static void createSyncServiceNotificationChannel(Context c){
        // Create a notificationChannel, if Android O or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(SYNC_SERVICE_NOTIFICATION_CHANNEL_ID,
                    SYNC_SERVICE_NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(SYNC_SERVICE_NOTIFICATION_CHANNEL_DESCRIPTION);
            channel.enableLights(true);
            channel.setLightColor(Color.CYAN);
            channel.enableVibration(true);
            long[] vibrate = {100L, 200L, 300L, 100L, 200L, 300L};
            channel.setVibrationPattern(vibrate);

            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void deleteSyncServiceNotificationChannel(Context c){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
            notificationManager.deleteNotificationChannel(SYNC_SERVICE_NOTIFICATION_CHANNEL_ID);
        }
    }
    // WORK ORDER NOTIFICATION CHANNEL
    public static final String WORK_ORDER_NOTIFICATION_CHANNEL_ID = "30002";
    private static final String WORK_ORDER_NOTIFICATION_CHANNEL_NAME = "Work order";
    private static final String WORK_ORDER_NOTIFICATION_CHANNEL_DESCRIPTION = "Filter by work order";

    /**
     * Low importance with no lights or vibration set, so posts here appear without sound.
     */
    private static void createWorkOrderNotificationChannel(Context c){
        // Create a notificationChannel, if Android O or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(WORK_ORDER_NOTIFICATION_CHANNEL_ID,
                    WORK_ORDER_NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(WORK_ORDER_NOTIFICATION_CHANNEL_DESCRIPTION);

            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void deleteWorkOrderNotificationChannel(Context c){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
            notificationManager.deleteNotificationChannel(WORK_ORDER_NOTIFICATION_CHANNEL_ID);
        }
    }
    // GPS SERVICE NOTIFICATION CHANNEL
    public static final String GPS_SERVICE_NOTIFICATION_CHANNEL_ID = "30003";
    private static final String GPS_SERVICE_NOTIFICATION_CHANNEL_NAME = "Navigation service";
    private static final String GPS_SERVICE_NOTIFICATION_CHANNEL_DESCRIPTION = "Navigation service";

    /**
     * Default importance with no lights or vibration configured on the channel.
     */
    private static void createGpsServiceNotificationChannel(Context c){
        // Create a notificationChannel, if Android O or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(GPS_SERVICE_NOTIFICATION_CHANNEL_ID,
                    GPS_SERVICE_NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(GPS_SERVICE_NOTIFICATION_CHANNEL_DESCRIPTION);

            notificationManager.createNotificationChannel(channel);
        }
    }
    public static void deleteGpsServiceNotificationChannel(Context c){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
            notificationManager.deleteNotificationChannel(GPS_SERVICE_NOTIFICATION_CHANNEL_ID);
        }
    }

    /**
     * The public entry point for the private creators; each one does nothing below Android O, so
     * this can be called on any API level.
     */
    public static void createNotificationChannels(Context c){
        // Create notification channels, if Android O or higher
        createNewsNotificationChannel(c);
        createSyncServiceNotificationChannel(c);
        createWorkOrderNotificationChannel(c);
        createGpsServiceNotificationChannel(c);
    }
}
