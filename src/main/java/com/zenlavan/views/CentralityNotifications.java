/*
 * Builds, posts and cancels the app's status-bar notifications, one fixed id per kind: task sync,
 * sync service, work order, download progress, messages, and two placeholders for foreground
 * services. Every "start" method prepares a PendingIntent for its target activity and passes it to
 * the thirteen-argument startNotification, which does the actual building through
 * NotificationHelper. That method can also promote a SyncService to the foreground. Each "clear"
 * method cancels one id through clearNotification, and clearAllNotification calls all seven.
 * Progress calls reuse the same id, so each update replaces the previous one in place.
 */
package com.zenlavan.views;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zenlavan.SyncService;
import com.zenlavan.activities.CentralityMessageListActivity;
import com.zenlavan.activities.DeferDownloadFile;
import com.zenlavan.activities.NoticeAndServiceActivity;
import com.zenlavan.activities.StopSync;
import com.zenlavan.activities.StopWorkOrderActivity;
import com.zenlavan.activities.TasksActivity;
import com.zenlavan.db.table.WorkOrder;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.NotificationHelper;

import java.text.MessageFormat;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.OsmandIntents;

import use.net.osmand.plus.OsmandSettings;

public class CentralityNotifications
{
	private static final String TAG = "CentralityNotifications";

	/**
	 * Each id is also used as the PendingIntent request code for its own notification. This keeps
	 * the intents built for different notifications from overwriting one another.
	 */
	public final static int SYNC_TASKS_NOTIFICATION_ID = 6;
	public final static int SYNC_SERVICE_NOTIFICATION_ID = 7;
	public final static int WORK_ORDER_NOTIFICATION_ID = 8;
	public final static int PENDING_ACTIVITY_NOTIFICATION_ID = 9;
	public final static int CENTRALITY_MESSAGES_NOTIFICATION_ID = 10;
	public final static int LOCATION_SERVICE_NOTIFICATION_ID = 11;
	public final static int PENDING_ACTIVITY_SERVICE_NOTIFICACTION_ID = 12;

	/**
	 * Calls NotificationHelper in a fixed order: create the builder, set the flags, set the
	 * defaults, then obtain the Notification. When a SyncService is given, the same id and
	 * notification go to startForeground, so the notification becomes the one shown for that
	 * service. With null, only the helper's steps run. The action may be null when no button is
	 * wanted.
	 */
	public final static void startNotification(Context context, PendingIntent pendingIntent, int id, String channel,
											   int priority, int icon, String title, String messageBody, String message,
											   int flags, int defaults, SyncService syncService, NotificationCompat.Action syncableDataStopAction)
	{
		NotificationHelper notificationHelper = new NotificationHelper(context, id);

		notificationHelper.createNotificationBuilder(pendingIntent, channel, priority, title, messageBody, message, icon, syncableDataStopAction);

		notificationHelper.setFlagsNotification(flags);
		notificationHelper.setDefaultsNotification(defaults);

		Notification notification = notificationHelper.startNotification();

		if (syncService != null) {
			syncService.startForeground(id, notification);
		}
	}

	/**
	 * Shorter form for notifications that belong to no service and carry no action button.
	 */
	public final static void startNotification(Context context, PendingIntent pendingIntent, int id, String channel,
											   int priority, int icon, String title, String messageBody, String message,
											   int flags, int defaults)
	{
		startNotification(context, pendingIntent, id, channel, priority, icon, title, messageBody, message, flags, defaults, null, null);
	}

	/**
	 * Cancelling an id that is not showing does nothing, so the clear methods can be called
	 * whether or not their notification was posted.
	 */
	public final static void clearNotification(Context context, int id)
	{
		// Get a reference to the NotificationManager:
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	/**
	 * Builds a notification with an empty title and empty text, used only to satisfy the
	 * foreground requirement. Only from Android O onward is the service started in the foreground
	 * with it. On older releases the notification is built and then dropped.
	 */
	public final static void initNotification(Context context, int id, String channelID, Service service) {
		Notification notification;
		// Create notification builder. 
		notification = new NotificationCompat.Builder(context, channelID).setContentTitle("").setContentText("").build();

		// Make this service run in the foreground, supplying the ongoing
		// notification to be shown to the user while in this state.

		// Start service as foreground to avoid OS kill.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			service.startForeground(id, notification);
		}
	}

	/**
	 * A tap opens TasksActivity, and REORDER_TO_FRONT brings an existing instance forward rather
	 * than stacking a new one. FLAG_AUTO_CANCEL removes the notification on tap, and DEFAULT_ALL
	 * turns on sound, vibration and lights.
	 */
	public final static void startSyncTaskNotification(Context context, String syncableDataTitle)
	{
		Intent intentTaskActivity = new Intent(context, TasksActivity.class);
		intentTaskActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pendingIntentTask = null;

		// From Android S a PendingIntent must state its mutability, so that branch adds
		// FLAG_IMMUTABLE. The other methods in this class follow the same pattern.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			pendingIntentTask = PendingIntent.getActivity(context, SYNC_TASKS_NOTIFICATION_ID, intentTaskActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		else
			pendingIntentTask = PendingIntent.getActivity(context, SYNC_TASKS_NOTIFICATION_ID, intentTaskActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

		startNotification(context, pendingIntentTask, SYNC_TASKS_NOTIFICATION_ID, "30000",
				NotificationCompat.PRIORITY_HIGH, R.drawable.icon, "GNAT Mobile", syncableDataTitle
				, null, Notification.FLAG_AUTO_CANCEL, Notification.DEFAULT_ALL);
	}

	public final static void clearSyncTaskNotification(Context context)
	{
		clearNotification(context, SYNC_TASKS_NOTIFICATION_ID);
	}

	/**
	 * Shows the notification only when the stored user name and password are both non-empty;
	 * otherwise it clears it. The title is the sync-service label, ": " and the user name. The
	 * text is an optional error prefix followed by the message, or a fallback string when the
	 * message is null or empty. For example, errorSync true with message "timeout" gives "<error
	 * label>: timeout".
	 */
	public final static void startSyncServiceNotification(Context context, String message, boolean errorSync,
														  SyncService syncService)
	{
		OsmandApplication app = (OsmandApplication) context.getApplicationContext();
		OsmandSettings mSettings = app.getSettings();
		String userName = mSettings.CENTRALITY_USER_NAME.get();
		// The get() results are dereferenced directly, so these settings must not return null
		// here.
		boolean centralityPasswordNotEmpty = mSettings.CENTRALITY_PASSWORD.get().length() > 0;
		boolean continuousSync = mSettings.CENTRALITY_CONTINUE_SYNC.get();

		if ((userName.length() > 0) && centralityPasswordNotEmpty) {
			int iconResource = R.drawable.icon_notify_sync;
			NotificationCompat.Action syncStopAction = null;
			PendingIntent pendingIntentStopSync = null;


			if (errorSync)
			{
				iconResource = R.drawable.icon_notify_sync_error;
			}

			StringBuilder stringBuilderTitle = new StringBuilder(context.getString(R.string.centrality_sync_service)).append(": ").append(userName);
			StringBuilder stringBuilderText = new StringBuilder();

			if (errorSync) {
				stringBuilderText.append(context.getString(R.string.title_msg_sync_notification_error)).append(": ");
			}

			if (message == null || message.length() == 0) {
				if (continuousSync) {
					String textNotificationContinueSync = context.getString(R.string.continuous_synchronization);
					stringBuilderText.append(textNotificationContinueSync);
				} else {
					String textSync = context.getString(R.string.synchronizing);
					stringBuilderText.append(textSync);
				}
			} else {
				stringBuilderText.append(message);
			}

			// Synchronization is not continue then a Stop sync button on notification is included.
			if (continuousSync == false) {
				Intent intentStopSyncActivity = new Intent(context, StopSync.class);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					pendingIntentStopSync = PendingIntent.getActivity(context, SYNC_SERVICE_NOTIFICATION_ID, intentStopSyncActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				else
					pendingIntentStopSync = PendingIntent.getActivity(context, SYNC_SERVICE_NOTIFICATION_ID, intentStopSyncActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

				// Set the stop sync action.
				syncStopAction = new NotificationCompat.Action(iconResource, context.getString(R.string.btn_stop), pendingIntentStopSync);
			}

			// FLAG_NO_CLEAR keeps the notification from being dismissed by the user. Defaults of 0
			// keep repeated updates silent. Passing syncService re-runs startForeground on every
			// call.
			startNotification(context, pendingIntentStopSync, SYNC_SERVICE_NOTIFICATION_ID, "30001",
					NotificationCompat.PRIORITY_DEFAULT, iconResource, stringBuilderTitle.toString(), stringBuilderText.toString()
					, null, Notification.FLAG_NO_CLEAR, 0, syncService, syncStopAction);
		} else {
			clearSyncServiceNotification(context);
		}
	}

	public final static void clearSyncServiceNotification(Context context)
	{
		clearNotification(context, SYNC_SERVICE_NOTIFICATION_ID);
	}

	/**
	 * The same PendingIntent to StopWorkOrderActivity is both the tap target and the Stop button.
	 * The title is workOrder.toString() formatted into a string resource. No service is promoted
	 * here.
	 */
	public final static void startWorkOrderNotification(Context context, WorkOrder workOrder)
	{
		PendingIntent pendingIntent = null;
		int iconResource = R.drawable.icon;

		// Set the stop work order button.
		Intent intentStopSyncActivity = new Intent(context, StopWorkOrderActivity.class);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			pendingIntent = PendingIntent.getActivity(context, WORK_ORDER_NOTIFICATION_ID, intentStopSyncActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		else
			pendingIntent = PendingIntent.getActivity(context, WORK_ORDER_NOTIFICATION_ID, intentStopSyncActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

		// Set the stop work order action.
		NotificationCompat.Action syncStopAction = new NotificationCompat.Action(iconResource, context.getString(R.string.btn_stop), pendingIntent);

		startNotification(context, pendingIntent, WORK_ORDER_NOTIFICATION_ID, "30002",
				NotificationCompat.PRIORITY_LOW, iconResource, MessageFormat.format(context.getString(R.string.work_order_notification), workOrder.toString())
				, context.getString(R.string.stop_work_order_mode), null, Notification.FLAG_NO_CLEAR, 0, null, syncStopAction);
	}

	public final static void clearWorkOrderNotification(Context context)
	{
		clearNotification(context, WORK_ORDER_NOTIFICATION_ID);
	}

	/**
	 * Initial download notification, posted with FLAG_ONGOING_EVENT. Before Android S the
	 * PendingIntent is created with flags 0.
	 */
	public final static void startPendingActivityNotification(Context context)
	{
		String title = context.getString(R.string.download_file_title);
		String messageBody = context.getString(R.string.download_file_init_text);

		PendingIntent pendingIntentDownloadFile;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntentDownloadFile = PendingIntent.getActivity(context, PENDING_ACTIVITY_NOTIFICATION_ID, new Intent(context, DeferDownloadFile.class),PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntentDownloadFile = PendingIntent.getActivity(context, PENDING_ACTIVITY_NOTIFICATION_ID, new Intent(context, DeferDownloadFile.class), 0);
		}

		startNotification(context, pendingIntentDownloadFile, PENDING_ACTIVITY_NOTIFICATION_ID, "30000",
				NotificationCompat.PRIORITY_HIGH, android.R.drawable.stat_sys_download, title, messageBody
				, null, Notification.FLAG_ONGOING_EVENT, 0);
	}

	/**
	 * Does nothing when currentProgress is greater than maxProgress. A sizeTotal of 0 selects the
	 * template that has no size argument.
	 */
	public static void progressUpdatePendingActivityNotification(Context context, int sizeTotal, int currentProgress, int maxProgress)
	{
		if (maxProgress >= currentProgress)
		{
			String title = context.getString(R.string.download_file_title);
			String messageBody;
			PendingIntent pendingIntentDownloadFile;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntentDownloadFile = PendingIntent.getActivity(context, PENDING_ACTIVITY_NOTIFICATION_ID, new Intent(context, DeferDownloadFile.class),PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntentDownloadFile = PendingIntent.getActivity(context, PENDING_ACTIVITY_NOTIFICATION_ID, new Intent(context, DeferDownloadFile.class), 0);
			}

			if (sizeTotal != 0) {
				// Arguments go in the order current, max, size. For example, 3, 10 and 2048 fill
				// {0}, {1} and {2}; with sizeTotal 0 only 3 and 10 are passed to the other
				// template.
				messageBody = MessageFormat.format(context.getString(R.string.download_file_progress_text), currentProgress, maxProgress, sizeTotal);
			} else {
				messageBody = MessageFormat.format(context.getString(R.string.download_file_progress_text_no_size), currentProgress, maxProgress);
			}

			startNotification(context, pendingIntentDownloadFile, PENDING_ACTIVITY_NOTIFICATION_ID, "30000",
					NotificationCompat.PRIORITY_HIGH, android.R.drawable.stat_sys_download, title, messageBody
					, null, Notification.FLAG_NO_CLEAR, 0);
		}
	}

	public final static void clearPendingActivityNotification(Context context)
	{
		clearNotification(context, PENDING_ACTIVITY_NOTIFICATION_ID);
	}

	/**
	 * The tap target comes from preparePendingIntent. The notification is removed on tap and uses
	 * every default alert.
	 */
	public final static void startCentralityMessagesNotification(Context context, String messageBody, String messages)
	{
		int icon = R.drawable.icon_notify_msg;
		String title = context.getString(R.string.title_messages);
		PendingIntent pendingIntent = preparePendingIntent(messages, context);

		startNotification(context, pendingIntent, CENTRALITY_MESSAGES_NOTIFICATION_ID, "30000",
				NotificationCompat.PRIORITY_HIGH, icon, title, messageBody
				, null, Notification.FLAG_AUTO_CANCEL, Notification.DEFAULT_ALL);
	}

	/**
	 * A non-null, non-empty messages string opens the class returned by
	 * OsmandIntents.getNoticeAndServiceActivity, with the string in the "message_page" extra. Null
	 * or "" opens CentralityMessageListActivity with no extra. FLAG_UPDATE_CURRENT means a repeat
	 * request for the same target replaces the stored extras with the newest message_page value.
	 */
	private static PendingIntent preparePendingIntent(String messages, Context context)
	{
		PendingIntent pendingIntent = null;
		boolean existMessage = (messages != null && !messages.equals("")) ? true : false;

		if (existMessage == true) {
			Class<NoticeAndServiceActivity> selectedClassIntent = OsmandIntents.getNoticeAndServiceActivity();
			Bundle bundle = new Bundle();
			bundle.putString("message_page", messages);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntent = PendingIntent.getActivity(context, CENTRALITY_MESSAGES_NOTIFICATION_ID,
						new Intent(context, selectedClassIntent).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
								.putExtras(bundle), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntent = PendingIntent.getActivity(context, CENTRALITY_MESSAGES_NOTIFICATION_ID,
						new Intent(context, selectedClassIntent).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
								.putExtras(bundle), PendingIntent.FLAG_UPDATE_CURRENT);
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntent = PendingIntent.getActivity(context, CENTRALITY_MESSAGES_NOTIFICATION_ID,
						new Intent(context, CentralityMessageListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntent = PendingIntent.getActivity(context, CENTRALITY_MESSAGES_NOTIFICATION_ID,
						new Intent(context, CentralityMessageListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}

		return pendingIntent;
	}

	public final static void clearCentralityMessagesNotification(Context context)
	{
		clearNotification(context, CENTRALITY_MESSAGES_NOTIFICATION_ID);
	}

	/**
	 * Foreground placeholder for the location service, using its own id and channel "30003".
	 */
	public final static void initLocationServiceNotification(Context context, Service service)
	{
		initNotification(context, LOCATION_SERVICE_NOTIFICATION_ID, "30003", service);
	}

	public final static void clearLocationServiceNotification(Context context)
	{
		clearNotification(context, LOCATION_SERVICE_NOTIFICATION_ID);
	}

	/**
	 * Uses id 12 rather than the download notification's id 9, so the service placeholder and the
	 * progress notification can be shown side by side.
	 */
	public final static void initPendingActivityServiceNotification(Context context, Service service)
	{
		initNotification(context, PENDING_ACTIVITY_SERVICE_NOTIFICACTION_ID, "30000", service);
	}

	public final static void clearPendingActivityServiceNotification(Context context)
	{
		clearNotification(context, PENDING_ACTIVITY_SERVICE_NOTIFICACTION_ID);
	}

	/**
	 * Cancels every id declared above, one after another.
	 */
	public final static void clearAllNotification(Context context)
	{
		clearSyncTaskNotification(context);
		clearSyncServiceNotification(context);
		clearWorkOrderNotification(context);
		clearPendingActivityNotification(context);
		clearCentralityMessagesNotification(context);
		clearLocationServiceNotification(context);
		clearPendingActivityServiceNotification(context);
	}
}
