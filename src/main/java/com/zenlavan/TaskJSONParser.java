/*
 * sync guards a single run with the synchronizing flag and either starts a worker thread or runs
 * inline. run then picks syncTables or syncNews, and its finally block clears the flag, closes the
 * progress dialog and may end the session. syncNews builds the request from pending_message rows
 * and from a news object kept in terminal.last_message until a reply succeeds. It then deletes
 * what was acknowledged, applies the reply through applyNews unless the mode is send_news, and
 * stores the new token. syncTables pages through sync_tables replies, and the password calls run
 * on their own threads; every outcome reaches the screens as a local broadcast.
 */
package com.zenlavan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.activities.ChangeUserPasswordActivity;
import com.zenlavan.activities.LoginActivity;
import com.zenlavan.activities.MessagesActivity;
import com.zenlavan.activities.NewMainMenuActivity;
import com.zenlavan.activities.OldVersionNotificationActivity;
import com.zenlavan.activities.ProgressDialogActivity;
import com.zenlavan.activities.UserActivityLogListActivity;
import com.zenlavan.db.table.CentralityMessage;
import com.zenlavan.db.table.GlobalVariable;
import com.zenlavan.db.table.RemoteTaskTypeDef;
import com.zenlavan.db.table.WorkOrder;
import com.zenlavan.views.CentralityNotifications;

import net.norlalix.plus.OsmandApplication;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import use.net.osmand.osm.LatLon;
import use.net.osmand.plus.OsmandSettings;

/**
 * Synchronizes the terminal with the backend: one {@code action=sync} request per run carries what
 * the terminal has to send (pending messages, remote forms, GPS track, shift events, user activities,
 * terminal events, device and battery data) and the tokens of what it already holds; the reply's data
 * is written through the managers. Modes: full_sync, send_and_receive_news, send_news (send only) and
 * force_sync_tables (data tables, paged by table-def token).
 *
 * <p>Wire names. Every request: terminal_identifier, stateless=1, usrname, usrpwd, action.
 * {@code sync}: mode, token, pending_activity_sync_token, pending_messages (the pending_message rows),
 * remote_forms, location_data, shift_events, user_activity_log, terminal_events, device_info,
 * battery_status; reply data: token, tasks (each with form_def_name and command push/modified/pull/purge),
 * form_definitions (fields, validations; a "form" field names its child in form_def_name),
 * remote_task_types, work_orders, messages, global_variables, map_objects, pending_activities,
 * pending_activity_sync_token, settings (lowercase setting names), server_time, old_version;
 * a refusal may carry data.authentication_error. {@code sync_tables}: token_table_def,
 * has_more_token_table_def, min_sync_token; reply data: table_defs ({name, action, fields, indexes,
 * rows, deleted_rows}), token_table_def, has_more, has_more_token_table_def.
 * {@code confirm_password}; {@code change_password}: new_password.
 */
public class TaskJSONParser {

	/**
	 * Actions of the local broadcasts sent by this class; the screens register receivers for them.
	 */
	public static final String ACTION_SHOW_CANT_SYNC_DIALOG = "com.zenlavan.intent.action.SHOW_CANT_SYNC_DIALOG";
	public static final String ACTION_REFRESH_MENU = "com.zenlavan.intent.action.REFRESH_MENU";
	public static final String ACTION_REFRESH_TASKS_ACTIVITY = "com.zenlavan.intent.action.REFRESH_TASKS_ACTIVITY";
	/**
	 * Added to ACTION_REFRESH_TASKS_ACTIVITY only when a reply carried at least one task.
	 */
	public static final String CATEGORY_NEW_TASKS = "com.zenlavan.intent.category.NEW_TASKS";
	public static final String ACTION_NEW_CENTRALITY_MESSAGES = "com.zenlavan.intent.action.NEW_CENTRALITY_MESSAGES";
	public static final String ACTION_REFRESH_WORK_ORDERS = "com.zenlavan.intent.action.REFRESH_WORK_ORDERS";

	/** Seconds the device clock may differ from the server's before the user is asked to fix it. */
	private static final int SECONDS_TO_ALLOW = 300;

	private final OsmandApplication app;
	private final OsmandSettings settings;
	/**
	 * Set under the lock in sync and cleared in the finally block of run. It is volatile so that
	 * itsSynchronizing and later callers on other threads see the change.
	 */
	private volatile boolean synchronizing = false;
	/**
	 * Reset at each start; checked after each reply arrives and before each page of tables.
	 */
	private volatile boolean canceled = false;
	/**
	 * Holds the showProgress of the current run, so cantSync, which takes no parameters, can tell
	 * whether someone is waiting.
	 */
	private volatile boolean userWaiting = false;

	public TaskJSONParser(OsmandApplication app) {
		this.app = app;
		this.settings = app.getSettings();
	}

	/**
	 * Runs one sync. {@code showProgress} opens the blocking ProgressDialogActivity for the run;
	 * {@code isTaskPreSelect} is handed to TaskManager.generateTaskSyncData. A call while another
	 * run is going is skipped. Called on the main thread (a menu item), the run goes to a thread of
	 * its own; otherwise the call returns when the run ends.
	 */
	public void sync(String mode, Activity activity, boolean showProgress, boolean isTaskPreSelect) throws JSONException {
		// The test and the set happen under one lock, so two concurrent callers cannot both start
		// a run.
		synchronized (this) {
			if (synchronizing)
				return;
			synchronizing = true;
			canceled = false;
			userWaiting = showProgress;
		}
		// On a worker thread a JSONException has no caller to reach, so it is printed and reported
		// through cantSync. When run inline, it propagates to the caller after run's finally
		// block.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(() -> {
				try {
					run(mode, showProgress, isTaskPreSelect);
				} catch (JSONException e) {
					e.printStackTrace();
					cantSync();
				}
			}, "sync").start();
		} else {
			run(mode, showProgress, isTaskPreSelect);
		}
	}

	private void run(String mode, boolean showProgress, boolean isTaskPreSelect) throws JSONException {
		try {
			if (showProgress) {
				Intent intent = new Intent(app, ProgressDialogActivity.class);
				// Tells the dialog which kind of run it covers: sync_tables for force_sync_tables
				// and sync_tasks for every other mode.
				intent.putExtra("mode", "force_sync_tables".equals(mode) ? "sync_tables" : "sync_tasks");
				// The activity is started from the application context, which Android allows only
				// with FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(intent);
			}
			if ("force_sync_tables".equals(mode)) {
				syncTables();
			} else {
				syncNews(mode, isTaskPreSelect);
			}
		} finally {
			// The finally block runs on success, on an early return and on an exception alike, so
			// the flag is released and the dialog is closed in every case.
			synchronizing = false;
			if (showProgress)
				broadcast(new Intent(ProgressDialogActivity.ACTION_CLOSE_DIALOG));
			// Only a send_news run ends the session, and it does so even when its reply failed.
			// syncNews sets the flag when the backend answers OLD_VERSION_EXIT.
			if ("send_news".equals(mode) && settings.CENTRALITY_PREPARING_TO_CLOSE_APP.get())
				closeSession();
		}
	}

	/** The end of a session asked with CENTRALITY_PREPARING_TO_CLOSE_APP: once its news are sent, the login screen opens without the password. */
	private void closeSession() {
		// The flag is cleared first so that a later send_news run does not close the session
		// again. The blank password forces the user to enter it again at login.
		settings.CENTRALITY_PREPARING_TO_CLOSE_APP.set(false);
		settings.CENTRALITY_PASSWORD.set("");
		Intent intent = new Intent(app, LoginActivity.class);
		// CLEAR_TASK removes the activities already open, so Back cannot return past the login
		// screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		app.startActivity(intent);
	}

	public boolean itsSynchronizing() {
		return synchronizing;
	}

	/** The run in progress stops before it writes the next reply. */
	public void cancelSync() {
		// This only sets a flag, so a request already in flight still completes. syncNews checks
		// it once the reply is back; if it is set, nothing is acknowledged and the same news go
		// out on the next run.
		canceled = true;
	}

	/**
	 * Asks the backend whether the password is right; if so it becomes the stored one and the
	 * incorrect-password banner is closed.
	 */
	public void confirmPasswordInBackend(String password, Activity activity) {
		new Thread(() -> {
			// The password being tested is sent as usrpwd instead of the stored one.
			List<BasicNameValuePair> parameters = credentials(password);
			parameters.add(new BasicNameValuePair("action", "confirm_password"));
			JSONObject reply = post(parameters, false);
			// ACTION_PASSWORD_CHANGED is broadcast either way; only the added category tells the
			// receiver that the banner may close.
			Intent intent = new Intent(NewMainMenuActivity.ACTION_PASSWORD_CHANGED);
			// A null reply, meaning no answer, counts as a failure, just like success false.
			if (reply != null && reply.optBoolean("success", false)) {
				settings.CENTRALITY_PASSWORD.set(password);
				settings.CENTRALITY_AUTHENTICATION_ERROR.set(false);
				intent.addCategory(NewMainMenuActivity.CATEGORY_CLOSE_INCORRECT_PASSWORD_BANNER);
			}
			broadcast(intent);
		}).start();
	}

	/** Sends CENTRALITY_UNCONFIRMED_NEW_PASSWORD as the new password; only a success clears the mandatory-change message. The result goes out as CHANGE_PASSWORD_ERROR. */
	public void confirmAndChangePassword() {
		new Thread(() -> {
			String newPassword = settings.CENTRALITY_UNCONFIRMED_NEW_PASSWORD.get();
			// The stored password authenticates the request, and the candidate travels as
			// new_password.
			List<BasicNameValuePair> parameters = credentials(settings.CENTRALITY_PASSWORD.get());
			parameters.add(new BasicNameValuePair("new_password", newPassword));
			parameters.add(new BasicNameValuePair("action", "change_password"));
			JSONObject reply = post(parameters, false);
			boolean wasOk = reply != null && reply.optBoolean("success", false);
			// A missing reply gives an empty message; the message is broadcast only on failure.
			String errorMsg = reply == null ? "" : reply.optString("msg", "");
			if (wasOk) {
				settings.CENTRALITY_PASSWORD.set(newPassword);
				// The unconfirmed password is cleared only on success, so a failed change can be
				// retried with the same value.
				settings.CENTRALITY_UNCONFIRMED_NEW_PASSWORD.set("");
				settings.CENTRALITY_NEED_CHANGE_PASSWORD_MESSAGE.set("");
			}
			Intent intent = new Intent(ChangeUserPasswordActivity.ACTION_CHANGE_PASSWORD_ERROR);
			intent.putExtra("wasOk", wasOk);
			intent.putExtra("errorMsg", wasOk ? "" : errorMsg);
			broadcast(intent);
		}).start();
	}

	/**
	 * The steps run in a fixed order: gather, send, acknowledge, then apply. A failed or cancelled
	 * reply returns before anything is deleted or applied.
	 */
	private void syncNews(String mode, boolean isTaskPreSelect) throws JSONException {
		TerminalHelper terminal = app.getTerminalHelper();
		TaskManager taskManager = app.getTaskManager();
		Calendar now = Calendar.getInstance();
		// The same now is later passed to cleaningSynchronizedTaskActivities and
		// getJSONArrayOfEvents, so generation, the shift events and the cleaning all use one
		// instant.
		taskManager.generateTaskSyncData(now, isTaskPreSelect);

		List<BasicNameValuePair> parameters = credentials(settings.CENTRALITY_PASSWORD.get());
		parameters.add(new BasicNameValuePair("action", "sync"));
		parameters.add(new BasicNameValuePair("mode", mode));
		parameters.add(new BasicNameValuePair("token", String.valueOf(terminal.getToken())));
		parameters.add(new BasicNameValuePair("pending_activity_sync_token", String.valueOf(app.getPendingActivityManager().getPendingActivitySyncToken())));

		// messageIds records exactly the rows put in this request. Only those are deleted after
		// success, so a message queued while the request is in flight waits for the next run.
		ArrayList<Long> messageIds = new ArrayList<>();
		JSONArray messages = new JSONArray();
		SQLiteDatabase db = gnatHelper().getReadableDatabase();
		Cursor c = db.rawQuery("SELECT id, message FROM pending_message ORDER BY id", null);
		while (c.moveToNext()) {
			messageIds.add(c.getLong(0));
			// The message column of each row must hold a JSON object; otherwise new JSONObject
			// throws and the run ends with that JSONException.
			messages.put(new JSONObject(c.getString(1)));
		}
		c.close();
		db.releaseReference();
		parameters.add(new BasicNameValuePair("pending_messages", messages.toString()));

		// The builders flag their rows as synchronized while reading them, so what they gave is kept
		// in terminal.last_message until the backend acknowledges it, and a failed run sends it again.
		Calendar lastSync = terminal.getLastSync();
		String lastMessage = terminal.getLastMessage();
		JSONObject news;
		// With a stored message, nothing new is gathered in this run. Events and fixes recorded
		// since then wait until the old message is acknowledged.
		if (lastMessage != null) {
			news = new JSONObject(lastMessage);
		} else {
			JSONArray terminalEvents = new JSONArray();
			SQLiteDatabase wdb = GNATDbHelper.beginTransaction(gnatHelper().getWritableDatabase(), "getTerminalEvents");
			try {
				c = wdb.rawQuery("SELECT event, event_date, description FROM terminal_event WHERE was_synchronized = 0", null);
				while (c.moveToNext())
					terminalEvents.put(new JSONObject().put("event", c.getString(0)).put("event_date", c.getString(1))
							.put("description", c.getString(2)));
				c.close();
				ContentValues values = new ContentValues();
				values.put("was_synchronized", 1);
				// Rows read here are flagged 1 and deleted only after the backend acknowledges,
				// through the was_synchronized = 1 delete further down.
				wdb.update("terminal_event", values, "was_synchronized = 0", null);
				wdb.setTransactionSuccessful();
			} finally {
				wdb.endTransaction();
			}
			wdb.releaseReference();
			JSONArray gps = app.getLocationGPSManager().getJSONArrayGPS();
			JSONArray shiftEvents = app.getShiftWorkManager().getJSONArrayOfEvents(now);
			JSONArray userActivities = app.getUserActivityLogManager().getUnsynchronizedUserActivities();
			// The list screen is told about new activities as soon as they are gathered, before
			// the request is sent.
			if (userActivities != null && userActivities.length() > 0)
				broadcast(new Intent(UserActivityLogListActivity.ACTION_NEW_USER_ACTIVITY));
			news = new JSONObject();
			news.put("remote_forms", app.getFormManager().getJSONArrayRemoteForms(lastSync));
			// A null from a builder is sent as an empty array, so the loop below can call
			// getJSONArray on every key.
			news.put("location_data", gps == null ? new JSONArray() : gps);
			news.put("shift_events", shiftEvents == null ? new JSONArray() : shiftEvents);
			news.put("user_activity_log", userActivities == null ? new JSONArray() : userActivities);
			news.put("terminal_events", terminalEvents);
			// The message is saved before the request, so a failed reply or a crash leaves it for
			// the next run.
			terminal.setLastMessage(news);
			// GPS rows are cleaned right after being saved into last_message, not after the
			// acknowledgement; from here on the saved message is their only copy.
			if (gps != null)
				app.getLocationGPSManager().cleaningLocationGPSData();
		}
		// Every key must be present in the message, including one restored from last_message,
		// because getJSONArray throws on a missing key.
		for (String key : new String[]{"remote_forms", "location_data", "shift_events", "user_activity_log", "terminal_events"})
			parameters.add(new BasicNameValuePair(key, news.getJSONArray(key).toString()));
		// device_info and battery_status are measured again on every run and are never taken from
		// the saved message.
		parameters.add(new BasicNameValuePair("device_info", GNATUtils.getJSONObjectDeviceInfo(app).toString()));
		parameters.add(new BasicNameValuePair("battery_status", new BatteryStatus(app).getJSONObjectData().toString()));

		JSONObject reply = post(parameters, false);
		// With no reply, or a cancel while waiting, nothing is acknowledged, so last_message and
		// the pending_message rows go again on the next run.
		if (reply == null || canceled) {
			cantSync();
			return;
		}
		// getBoolean throws if success is missing, which ends the run with a JSONException.
		if (!reply.getBoolean("success")) {
			JSONObject data = reply.optJSONObject("data");
			if (data != null && data.optBoolean("authentication_error", false)) {
				// The flag stays set until a later successful sync or a confirmed password clears
				// it.
				settings.CENTRALITY_AUTHENTICATION_ERROR.set(true);
				broadcast(new Intent(NewMainMenuActivity.ACTION_PASSWORD_CHANGED));
			}
			Log.i("GNAT Mobile", "sync: " + reply.optString("msg"));
			cantSync();
			return;
		}
		settings.CENTRALITY_AUTHENTICATION_ERROR.set(false);

		// what was sent is acknowledged: the cleaning methods of each builder run
		SQLiteDatabase wdb = GNATDbHelper.beginTransaction(gnatHelper().getWritableDatabase(), "syncAck");
		try {
			// Deletion is by id, so messages queued during the request survive.
			for (Long id : messageIds)
				wdb.delete("pending_message", "id = ?", new String[]{id + ""});
			// Only the events flagged for this message go; any recorded since still have 0.
			wdb.delete("terminal_event", "was_synchronized = 1", null);
			wdb.setTransactionSuccessful();
		} finally {
			wdb.endTransaction();
		}
		wdb.releaseReference();
		taskManager.cleaningSynchronizedTaskActivities(now, isTaskPreSelect);
		app.getFormManager().cleaningSynchronizedRemoteForms(lastSync, true);
		app.getShiftWorkManager().cleaningEvents();
		// Cleared only after every cleaning call returns, so an exception in one of them leaves
		// the message to be sent again.
		terminal.setLastMessage(null);

		JSONObject data = reply.getJSONObject("data");
		if (!"send_news".equals(mode))
			applyNews(data);
		else
			data.remove("token"); // the news are not applied: the next sync asks for them again
		// last_sync gets the start time of the run, not the time of the reply. The token changes
		// only if the reply still carries one, so a send_news run keeps the old token.
		updateTerminal(data, now);
		// The same 300-second limit is passed for both directions, whether the device clock is
		// behind or ahead.
		if (data.has("server_time")) {
			Calendar serverTime = GNATUtils.stringDateTimeToCalendar(data.getString("server_time"));
			if (serverTime != null)
				GNATUtils.compareWithServerDate(serverTime, SECONDS_TO_ALLOW, SECONDS_TO_ALLOW, settings, app);
		}
		String oldVersion = GNATUtils.getStringFromJSONObject(data, "old_version", true);
		Calendar warned = GNATUtils.stringDateTimeToCalendar(settings.LAST_UPDATE_NOTIFICATION_SHOWED.get());
		// warned is the time the last warning was shown plus one day. If a warning was shown
		// yesterday at 10:00, warned is 10:00 today: at 09:00 the warning is not shown again, at
		// 11:00 it is. A missing date, or any value other than the warning value, exit included,
		// shows the dialog every time.
		if (warned != null)
			warned.add(Calendar.DAY_OF_MONTH, 1);
		// an accepted warning comes again a day later; "exit" ends the session once its news are sent
		if (oldVersion != null && (!OldVersionNotificationActivity.OLD_VERSION_WARNING.equals(oldVersion)
				|| warned == null || warned.before(Calendar.getInstance()))) {
			if (OldVersionNotificationActivity.OLD_VERSION_EXIT.equals(oldVersion))
				settings.CENTRALITY_PREPARING_TO_CLOSE_APP.set(true);
			Intent intent = new Intent(app, OldVersionNotificationActivity.class);
			intent.putExtra("dialogType", oldVersion);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(intent);
		}
		// Sent only after a successful reply, since every failure returns earlier.
		broadcast(new Intent(ACTION_REFRESH_MENU));
	}

	private void applyNews(JSONObject data) throws JSONException {
		JSONObject settingsData = data.optJSONObject("settings");
		if (settingsData != null)
			applySettings(settingsData);
		JSONArray formDefs = data.optJSONArray("form_definitions");
		// Every definition is stored before any link is made, because a link names its child
		// definition, which may come later in the same array.
		if (formDefs != null)
			for (int i = 0; i < formDefs.length(); i++)
				insertFormDef(formDefs.getJSONObject(i));
		// the sub-form fields are linked once all definitions exist
		if (formDefs != null)
			for (int i = 0; i < formDefs.length(); i++)
				insertFormRelations(formDefs.getJSONObject(i));

		JSONArray remoteTaskTypes = data.optJSONArray("remote_task_types");
		// The list sent replaces the held one: all types are deleted and every definition's
		// remote-form flag is turned off, then each listed type turns its definition's flag back
		// on. An empty array leaves none enabled; a missing key leaves everything as it was.
		if (remoteTaskTypes != null) {
			app.getRemoteTaskTypeDefManager().deleteAllRemoteTaskTypeDefinitions();
			app.getFormManager().setAllFormDefinitionToDisableRemoteForm();
			for (int i = 0; i < remoteTaskTypes.length(); i++) {
				JSONObject t = remoteTaskTypes.getJSONObject(i);
				String formDefName = t.getString("form_def_name");
				// formDefId gives 0 when no definition of that name is held.
				app.getRemoteTaskTypeDefManager().insert(new RemoteTaskTypeDef(formDefId(formDefName), formDefName,
						t.getString("name"), t.optString("display_name"), t.optString("execution_restriction"),
						t.optBoolean("auto_accept"), t.optBoolean("rejection_allowed"), t.optBoolean("stop_allowed"),
						t.optBoolean("is_joinable"), t.optBoolean("published"), t.optBoolean("pre_completed_state_allowed"),
						t.optBoolean("require_auth_code"), t.optBoolean("require_summary")));
				app.getFormManager().setFormDefinitionToEnableRemoteForm(formDefName);
			}
		}

		JSONArray workOrders = data.optJSONArray("work_orders");
		// Work orders are inserted one by one without clearing the held ones first; a missing
		// state means open.
		if (workOrders != null) {
			for (int i = 0; i < workOrders.length(); i++) {
				JSONObject w = workOrders.getJSONObject(i);
				List<String> usageModes = new ArrayList<>();
				JSONArray modes = w.optJSONArray("usage_modes");
				for (int j = 0; modes != null && j < modes.length(); j++)
					usageModes.add(modes.getString(j));
				app.getWorkOrderManager().insert(new WorkOrder(w.getString("business_id"), w.optString("description"),
						GNATUtils.getStringFromJSONObject(w, "task_tts_column_name", true), w.optBoolean("task_tts_use_as_title"),
						GNATUtils.getStringFromJSONObject(w, "task_tts_search_mode", true),
						GNATUtils.getStringFromJSONObject(w, "task_tts_search_type", true),
						GNATUtils.getStringFromJSONObject(w, "remote_creation_task_type", true), usageModes,
						w.optBoolean("enable_check_to_close"), w.optBoolean("strict_order"), w.optString("state", "open")));
			}
			broadcast(new Intent(ACTION_REFRESH_WORK_ORDERS));
		}

		JSONArray tasks = data.optJSONArray("tasks");
		if (tasks != null && tasks.length() > 0) {
			for (int i = 0; i < tasks.length(); i++)
				applyTask(tasks.getJSONObject(i));
			Intent intent = new Intent(ACTION_REFRESH_TASKS_ACTIVITY);
			intent.addCategory(CATEGORY_NEW_TASKS);
			broadcast(intent);
		}

		JSONArray messages = data.optJSONArray("messages");
		if (messages != null && messages.length() > 0) {
			// Only the last message's text and page feed the notification, while every message
			// received goes to MessagesActivity as an array extra.
			String lastPage = null;
			String lastText = null;
			CentralityMessage[] received = new CentralityMessage[messages.length()];
			for (int i = 0; i < messages.length(); i++) {
				JSONObject m = messages.getJSONObject(i);
				lastText = m.optString("message");
				lastPage = GNATUtils.getStringFromJSONObject(m, "message_page", true);
				received[i] = new CentralityMessage(m.optString("importance", CentralityMessage.IMPORTANCE_NORMAL),
						GNATUtils.getStringFromJSONObject(m, "icon_code", true), GNATUtils.stringDateTimeToCalendar(m.getString("date")),
						m.optString("sender"), lastText, lastPage);
				app.getCentralityMessageManager().insert(received[i]);
			}
			CentralityNotifications.startCentralityMessagesNotification(app, lastText, lastPage);
			Intent show = new Intent(app, MessagesActivity.class).putExtra("messages", received);
			show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(show);
			broadcast(new Intent(ACTION_NEW_CENTRALITY_MESSAGES));
		}

		JSONArray globalVariables = data.optJSONArray("global_variables");
		if (globalVariables != null) {
			// The list starts with '' so that deleteNotIn never gets an empty IN list, and each
			// name has its quotes doubled. For example, the names a and o'b give '','a','o''b'.
			StringBuilder names = new StringBuilder("''");
			for (int i = 0; i < globalVariables.length(); i++) {
				JSONObject g = globalVariables.getJSONObject(i);
				app.getGlobalVariablesManager().insert(new GlobalVariable(g.getString("name"), g.optString("value"), g.optBoolean("can_edit")));
				names.append(",'").append(g.getString("name").replace("'", "''")).append("'");
			}
			app.getGlobalVariablesManager().deleteNotIn(names.toString());
		}

		JSONArray objects = data.optJSONArray("map_objects");
		if (objects != null) {
			// Remote objects are truncated and replaced whenever the key is present, even when the
			// array is empty.
			app.getCentralityObjectOnMapManager().truncateRemoteData();
			for (int i = 0; i < objects.length(); i++) {
				JSONObject o = objects.getJSONObject(i);
				app.getCentralityObjectOnMapManager().insert(new CentralityObject(o.getString("business_id"),
						new LatLon(o.getDouble("latitude"), o.getDouble("longitude")), o.optString("type"), o.optString("description"),
						nonEmpty(o, "html_info"), o.optBoolean("is_remote", true)));
			}
		}

		JSONArray pendingActivities = data.optJSONArray("pending_activities");
		if (pendingActivities != null) {
			for (int i = 0; i < pendingActivities.length(); i++) {
				JSONObject p = pendingActivities.getJSONObject(i);
				// A missing download_date means now.
				Calendar downloadDate = p.has("download_date") ? GNATUtils.stringDateTimeToCalendar(p.getString("download_date")) : Calendar.getInstance();
				app.getPendingActivityManager().insertPendingActivity(new PendingActivity(0, p.getString("file_name"),
						p.getString("md5"), p.getString("location"), p.optBoolean("compressed"),
						GNATUtils.getStringFromJSONObject(p, "command", false), GNATUtils.getStringFromJSONObject(p, "command_v5", false),
						GNATUtils.getStringFromJSONObject(p, "backup_file_name", false), p.optBoolean("reload_maps"),
						p.optBoolean("mobile_data_download_allowed"), downloadDate, p.optBoolean("send_credentials")));
			}
		}
		// The token is stored after every activity has been inserted, so a JSONException midway
		// leaves the old token in place.
		if (data.has("pending_activity_sync_token"))
			app.getPendingActivityManager().setPendingActivitySyncToken(data.getLong("pending_activity_sync_token"));
	}

	/** The settings the backend sets through the sync reply (key = the setting's lowercase name). */
	private void applySettings(JSONObject s) throws JSONException {
		// A setting changes only when its key is present. getString, getInt or getBoolean throw on
		// a value of the wrong type, which stops the rest of applyNews.
		if (s.has("centrality_crew_name")) settings.CENTRALITY_CREW_NAME.set(s.getString("centrality_crew_name"));
		if (s.has("centrality_crew_vehicle_description")) settings.CENTRALITY_CREW_VEHICLE_DESCRIPTION.set(s.getString("centrality_crew_vehicle_description"));
		if (s.has("centrality_crew_conf_form_type")) settings.CENTRALITY_CREW_CONF_FORM_TYPE.set(s.getString("centrality_crew_conf_form_type"));
		if (s.has("centrality_object_data_page")) settings.CENTRALITY_OBJECT_DATA_PAGE.set(s.getString("centrality_object_data_page"));
		if (s.has("centrality_messages_to_save")) settings.CENTRALITY_MESSAGES_TO_SAVE.set(s.getInt("centrality_messages_to_save"));
		if (s.has("centrality_pending_activity_service")) settings.CENTRALITY_PENDING_ACTIVITY_SERVICE.set(s.getInt("centrality_pending_activity_service"));
		if (s.has("centrality_download_file_interval_defer")) settings.CENTRALITY_DOWNLOAD_FILE_INTERVAL_DEFER.set(s.getInt("centrality_download_file_interval_defer"));
		if (s.has("centrality_sync_profile_high_speed_network")) settings.CENTRALITY_SYNC_PROFILE_HIGH_SPEED_NETWORK.set(s.getString("centrality_sync_profile_high_speed_network"));
		if (s.has("centrality_loc_time")) settings.CENTRALITY_LOC_TIME.set(s.getInt("centrality_loc_time"));
		if (s.has("centrality_in_workshift")) settings.CENTRALITY_IN_WORKSHIFT.set(s.getBoolean("centrality_in_workshift"));
		if (s.has("centrality_page_service")) settings.CENTRALITY_PAGE_SERVICE.set(s.getString("centrality_page_service"));
	}

	private void applyTask(JSONObject t) throws JSONException {
		TaskManager taskManager = app.getTaskManager();
		String businessId = t.getString("business_id");
		// A task without a command is treated as a push.
		String command = t.optString("command", TaskPoint.COMMAND_PUSH);
		try {
			long taskId = taskManager.getIdByBusinessId(businessId);
			// Both pull and purge delete the held task; for a business id that is not held,
			// nothing happens.
			if (TaskPoint.COMMAND_PULL.equals(command) || TaskPoint.COMMAND_PURGE.equals(command)) {
				if (taskId > 0)
					taskManager.deleteTaskById(taskId);
				return;
			}
			if (taskId > 0) {
				// modified: the colour and the remote comments are what the backend changes on a held task
				if (t.has("task_color"))
					taskManager.updateTaskColor(taskId, t.getString("task_color"));
				if (t.has("remote_comments"))
					taskManager.addRemoteComment(taskId, t.getString("remote_comments"));
				return;
			}
			// Only a task that is not held yet is built here. Missing dates default to now, and
			// most missing strings default to empty.
			TaskPoint task = new TaskPoint();
			task.setBusinessId(businessId);
			task.setAuthCode(GNATUtils.getStringFromJSONObject(t, "auth_code", true));
			task.setTaskType(t.getString("task_type"));
			task.setTaskTypeDisplayName(t.optString("task_type_display_name", t.getString("task_type")));
			task.setExecutionRestriction(t.optInt("execution_restriction", 0));
			task.setRejectionAllowed(t.optBoolean("rejection_allowed"));
			task.setStopAllowed(t.optBoolean("stop_allowed"));
			task.setIsJoinable(t.optBoolean("is_joinable"));
			task.setPublished(t.optBoolean("published"));
			task.setPreCompletedStateAllowed(t.optBoolean("pre_completed_state_allowed"));
			task.setRequireAuthCode(t.optBoolean("require_auth_code"));
			task.setRequireSummary(t.optBoolean("require_summary"));
			task.setDepends(nonEmpty(t, "depends"));
			task.setWorkOrder(GNATUtils.getStringFromJSONObject(t, "work_order", true));
			task.setWorkOrderStep(t.optInt("step_order", 0));
			task.setOwner(t.optString("owner", ""));
			task.setLatitude(t.optDouble("latitude", 0));
			task.setLongitude(t.optDouble("longitude", 0));
			task.setAddress(t.optString("address", ""));
			task.setAddressStreet(t.optString("address_street", ""));
			task.setAddressNumber(t.optInt("address_number", 0));
			task.setAddressOthers(t.optString("address_others", ""));
			task.setPriority(t.optString("priority", TaskPoint.PRIORITY_NORMAL));
			task.setScheduledBegin(t.has("scheduled_begin") ? GNATUtils.stringDateTimeToCalendar(t.getString("scheduled_begin")) : Calendar.getInstance());
			task.setDueTime(t.has("due_time") ? GNATUtils.stringDateTimeToCalendar(t.getString("due_time")) : Calendar.getInstance());
			task.setSummary(t.optString("summary", ""));
			task.setDispatcherComments(t.optString("dispatcher_comments", ""));
			task.setState(t.optString("state", TaskPoint.STATE_ASSIGNED));
			task.setNotify(t.optBoolean("notify"));
			task.setHtmlInfo(t.optString("html_info", ""));
			task.setIsRemote(t.optBoolean("is_remote"));
			task.setTextToSearch(t.optString("text_to_search", ""));
			task.setTaskColor(GNATUtils.getStringFromJSONObject(t, "task_color", true));
			task.setRemoteComments(GNATUtils.getStringFromJSONObject(t, "remote_comments", true));

			LinkedHashMap<String, FormData> formValues = new LinkedHashMap<>();
			JSONObject formData = t.optJSONObject("form_data");
			if (formData != null) {
				JSONArray names = formData.names();
				for (int i = 0; names != null && i < names.length(); i++) {
					String name = names.getString(i);
					// Every value is stored as its JSON text: 12 becomes "12", true becomes "true"
					// and a nested object becomes its JSON; a JSON null stays null.
					String value = formData.isNull(name) ? null : formData.get(name).toString();
					formValues.put(name, new FormData(0, value, Calendar.getInstance(), null, null, null));
				}
			}
			// The values are keyed by field name. Tags are added only when insertTask returns a
			// positive id.
			long newId = taskManager.insertTask(t.getString("form_def_name"), task, formValues, true);
			JSONArray tags = t.optJSONArray("tags");
			for (int i = 0; newId > 0 && tags != null && i < tags.length(); i++)
				taskManager.insertTagData(newId, tags.getJSONObject(i).getString("tag"), tags.getJSONObject(i).optString("color"));
		} catch (ParseException e) {
			// A ParseException skips only this task; the others in the reply are still applied.
			e.printStackTrace();
		}
	}

	private void insertFormDef(JSONObject f) throws JSONException {
		String name = f.getString("name");
		// A held definition with the same name is replaced in place; otherwise a new one is
		// created.
		long id = formDefId(name);
		JSONArray order = f.optJSONArray("attribute_order_for_grid");
		FormManager.FormCreation creation;
		if (id > 0)
			creation = replaceFormDef(id, f, order);
		else
			creation = app.getFormManager().createFormDef(name, f.optString("display_name", name),
				GNATUtils.getStringFromJSONObject(f, "init_expression", true), GNATUtils.getStringFromJSONObject(f, "save_expression", true),
				GNATUtils.getStringFromJSONObject(f, "action_expression", true), order == null ? null : order.toString());
		JSONArray fields = f.optJSONArray("fields");
		// This runs before the fields are added, while the definition still holds only its old
		// rows.
		if (id > 0)
			dropRemovedFields(id, fields);
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject d = fields.getJSONObject(i);
			// Missing values get defaults: attribute_spec optional, sync_profile online,
			// cardinality "1", and display_name the field name.
			long fieldId = creation.addField(d.getString("field_name"), d.getString("field_type"), d.optString("display_name", d.getString("field_name")),
					d.optString("attribute_spec", "optional"), GNATUtils.getStringFromJSONObject(d, "default_expression", true),
					GNATUtils.getStringFromJSONObject(d, "regex_validator", true), GNATUtils.getStringFromJSONObject(d, "hint", true),
					d.optString("sync_profile", "online"), GNATUtils.getStringFromJSONObject(d, "quality", true),
					GNATUtils.getStringFromJSONObject(d, "capture_methods", true), GNATUtils.getStringFromJSONObject(d, "additional_info", true),
					GNATUtils.getStringFromJSONObject(d, "barcode_types", true), GNATUtils.getStringFromJSONObject(d, "accuracy", true),
					GNATUtils.getStringFromJSONObject(d, "timeout", true), d.optBoolean("clear_on_focus"),
					d.optString("cardinality", "1"), GNATUtils.getStringFromJSONObject(d, "primary_key", true),
					d.optBoolean("add_allowed"), d.optBoolean("remove_allowed"), d.optBoolean("map_selection_allowed"),
					GNATUtils.getStringFromJSONObject(d, "action_expression", true));
			// For a replaced definition each field is first added as a new row, then merged into
			// the held row of the same name. A field new to the definition keeps the row just
			// added.
			if (id > 0)
				updateInPlace(id, d.getString("field_name"), fieldId);
		}
		JSONArray validations = f.optJSONArray("validations");
		for (int i = 0; validations != null && i < validations.length(); i++) {
			JSONObject v = validations.getJSONObject(i);
			// replaceFormDef has removed the old validations, so the ones added here are the whole
			// new set.
			creation.addValidation(v.getString("predicate"), v.optString("message"), v.optBoolean("warning"));
		}
	}

	/**
	 * A definition the backend sends again replaces the one held: its sub-form links and its
	 * validations go and the new ones are added. The row keeps its id, and its fields theirs (see
	 * updateInPlace), so the forms of held tasks keep their data, the links of other definitions and
	 * the remote task types still point at it.
	 */
	private FormManager.FormCreation replaceFormDef(long id, JSONObject f, JSONArray order) throws JSONException {
		String name = f.getString("name");
		String[] args = new String[]{id + ""};
		SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper().getWritableDatabase(), "replaceFormDef");
		try {
			ContentValues values = new ContentValues();
			values.put("display_name", f.optString("display_name", name));
			values.put("init_expression", GNATUtils.getStringFromJSONObject(f, "init_expression", true));
			values.put("save_expression", GNATUtils.getStringFromJSONObject(f, "save_expression", true));
			values.put("action_expression", GNATUtils.getStringFromJSONObject(f, "action_expression", true));
			values.put("attribute_order_for_grid", order == null ? null : order.toString());
			db.update("form_def", values, "id = ?", args);
			// Links are found through the definition's fields by a subquery. insertFormRelations
			// adds them back once every definition of the reply is stored.
			db.delete("form_def_field_form_def_relation", "form_def_field_id IN (SELECT id FROM form_def_field WHERE form_def_id = ?)", args);
			db.delete("form_validation", "form_def_id = ?", args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		// FormCreation is an inner class of FormManager, so it is created through a FormManager
		// instance.
		return app.getFormManager().new FormCreation(id);
	}

	/** The fields of the held definition that the one sent again no longer has go, with their data. */
	private void dropRemovedFields(long formDefId, JSONArray fields) throws JSONException {
		ArrayList<String> args = new ArrayList<>();
		args.add(formDefId + "");
		// kept starts with '' so the IN list stays valid with no fields, and each name adds a ?
		// bound after the id. For example, fields a and b give NOT IN ('',?,?) with arguments [id,
		// a, b]; with no fields, every field of the definition goes.
		StringBuilder kept = new StringBuilder("''");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			args.add(fields.getJSONObject(i).getString("field_name"));
			kept.append(",?");
		}
		String removed = "SELECT id FROM form_def_field WHERE form_def_id = ? AND field_name NOT IN (" + kept + ")";
		String[] removedArgs = args.toArray(new String[0]);
		SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper().getWritableDatabase(), "dropRemovedFields");
		try {
			// The form_data rows are deleted first, while the subquery can still find their field
			// ids.
			db.delete("form_data", "form_def_field_id IN (" + removed + ")", removedArgs);
			db.delete("form_def_field", "id IN (" + removed + ")", removedArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}

	/** A field the held definition already has takes the values of the one just added, which goes: its id, and so its data, stay. */
	private void updateInPlace(long formDefId, String fieldName, long addedId) {
		String[] added = new String[]{addedId + ""};
		SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper().getWritableDatabase(), "updateInPlace");
		try {
			// id <> addedId finds the older row with that name rather than the one just added.
			Cursor c = db.rawQuery("SELECT id FROM form_def_field WHERE form_def_id = ? AND field_name = ? AND id <> ?",
					new String[]{formDefId + "", fieldName, addedId + ""});
			// 0 means the field is new to the definition, and the added row is kept as it is.
			long heldId = c.moveToFirst() ? c.getLong(0) : 0;
			c.close();
			if (heldId > 0) {
				ContentValues values = new ContentValues();
				c = db.rawQuery("SELECT * FROM form_def_field WHERE id = ?", added);
				if (c.moveToFirst())
					DatabaseUtils.cursorRowToContentValues(c, values);
				c.close();
				values.remove("id");
				db.delete("form_def_field", "id = ?", added);
				// The held row ends up with the new values under its old id, and only one row of
				// that name remains.
				db.update("form_def_field", values, "id = ?", new String[]{heldId + ""});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}

	/** Links each "form" field of the definition to its child definition (the field's "form_def_name"). */
	private void insertFormRelations(JSONObject f) throws JSONException {
		JSONArray fields = f.optJSONArray("fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject d = fields.getJSONObject(i);
			// Only fields of type form that name a child definition are linked.
			if (!"form".equals(d.getString("field_type")) || !d.has("form_def_name"))
				continue;
			SQLiteDatabase db = gnatHelper().getWritableDatabase();
			// NOT EXISTS skips a field that is already linked, so a second pass adds no duplicate
			// link.
			Cursor c = db.rawQuery("SELECT fdf.id FROM form_def_field fdf, form_def fd WHERE fdf.form_def_id = fd.id AND fd.name = ? AND fdf.field_name = ?"
					+ " AND NOT EXISTS (SELECT 1 FROM form_def_field_form_def_relation r WHERE r.form_def_field_id = fdf.id)",
					new String[]{f.getString("name"), d.getString("field_name")});
			if (c.moveToFirst())
				new FormDefFieldFormDefRelation(d.getString("form_def_name"), c.getLong(0)).addRelation(db);
			c.close();
			db.releaseReference();
		}
	}

	/** The value, or null when it is absent or empty. */
	private static String nonEmpty(JSONObject o, String key) throws JSONException {
		String value = GNATUtils.getStringFromJSONObject(o, key, true);
		// For example, both "" and a missing key give null, while " " is returned as it is.
		return value == null || value.isEmpty() ? null : value;
	}

	private long formDefId(String name) {
		SQLiteDatabase db = gnatHelper().getReadableDatabase();
		Cursor c = db.rawQuery("SELECT id FROM form_def WHERE name = ?", new String[]{name});
		// 0 means no definition of that name; the callers test for id > 0.
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		db.releaseReference();
		return id;
	}

	private void updateTerminal(JSONObject data, Calendar syncDate) throws JSONException {
		SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper().getWritableDatabase(), "updateTerminal");
		try {
			ContentValues values = new ContentValues();
			values.put("last_sync", GNATUtils.calendarDateTimeToString(syncDate));
			if (data.has("token"))
				values.put("token", data.getLong("token"));
			// There is no where clause, so every row of terminal is updated; last_sync always
			// moves, and token moves only when the reply has one.
			db.update("terminal", values, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}

	/**
	 * Data tables: asks for the tables changed since the terminal's table-def token and applies each
	 * one's action (drop, create, full_update, update_data); repeats while the reply says it has more.
	 */
	private void syncTables() throws JSONException {
		TerminalHelper terminal = app.getTerminalHelper();
		// A fresh TableManager is made for each run; min_sync_token is read from it for every
		// page.
		TableManager tableManager = new TableManager(app);
		boolean hasMore = true;
		while (hasMore && !canceled) {
			List<BasicNameValuePair> parameters = credentials(settings.CENTRALITY_PASSWORD.get());
			parameters.add(new BasicNameValuePair("action", "sync_tables"));
			parameters.add(new BasicNameValuePair("token_table_def", String.valueOf(terminal.getTokenTableDef())));
			parameters.add(new BasicNameValuePair("has_more_token_table_def", String.valueOf(terminal.getHasMoreTokenTableDef())));
			parameters.add(new BasicNameValuePair("min_sync_token", String.valueOf(tableManager.getMinSyncToken())));
			JSONObject reply = post(parameters, true);
			// A failure or a cancel returns before setLastSyncTableDef, so the time of the last
			// table sync keeps its previous value.
			if (reply == null || canceled || !reply.getBoolean("success")) {
				cantSync();
				return;
			}
			JSONObject data = reply.getJSONObject("data");
			JSONArray tables = data.optJSONArray("table_defs");
			for (int i = 0; tables != null && i < tables.length(); i++)
				applyTable(tableManager, tables.getJSONObject(i));
			hasMore = data.optBoolean("has_more", false);
			// The tokens are stored only after every table of the page is applied, so a failure
			// midway makes the same page come again.
			terminal.setTokenTableDef(GNATUtils.getStringFromJSONObject(data, "token_table_def", true));
			// Without more pages the string "null" is stored, and the next run sends it as
			// has_more_token_table_def.
			terminal.setHasMoreTokenTableDef(hasMore ? data.getString("has_more_token_table_def") : "null");
		}
		terminal.setLastSyncTableDef(Calendar.getInstance());
	}

	private void applyTable(TableManager tableManager, JSONObject t) throws JSONException {
		String name = t.getString("name");
		String action = t.getString("action");
		// drop ends this table's handling. create falls through, so any rows or deletions sent
		// with it are stored in the same pass.
		if ("drop".equals(action)) {
			tableManager.dropTable(name);
			return;
		}
		if ("create".equals(action)) {
			ArrayList<TableDefField> fields = new ArrayList<>();
			JSONArray f = t.getJSONArray("fields");
			for (int i = 0; i < f.length(); i++)
				fields.add(new TableDefField(f.getJSONObject(i).getString("field_name"), f.getJSONObject(i).getString("field_type")));
			tableManager.createTable(new TableDef(name, t.optString("sync_token"), fields));
			JSONArray indexes = t.optJSONArray("indexes");
			for (int i = 0; indexes != null && i < indexes.length(); i++) {
				ArrayList<String> columns = new ArrayList<>();
				JSONArray cols = indexes.getJSONObject(i).getJSONArray("columns");
				for (int j = 0; j < cols.length(); j++)
					columns.add(cols.getString(j));
				tableManager.createIndex(name, new TableIndex(indexes.getJSONObject(i).getString("name"), columns));
			}
		}
		// full_update empties the table before the deletions and inserts below.
		if ("full_update".equals(action))
			tableManager.truncateTable(name);
		// Deletions run before inserts, so a row both listed as deleted and sent again ends up
		// present.
		JSONArray deleted = t.optJSONArray("deleted_rows");
		if (deleted != null && deleted.length() > 0) {
			ArrayList<Long> rows = new ArrayList<>();
			for (int i = 0; i < deleted.length(); i++)
				rows.add(deleted.getLong(i));
			tableManager.deleteRows(name, rows);
		}
		// rows: the VALUES list "(rowid,v1,...),(...)" in table_def_field order, as TableManager takes it
		String rows = t.optString("rows", "");
		if (rows.length() > 0) {
			// A failed insert ends the sync before the token moves, so the rows come again.
			try {
				tableManager.insertMassiveRows(name, rows);
			} catch (RuntimeException e) {
				// The failure is wrapped in a JSONException so it leaves through the exception
				// that run declares.
				throw new JSONException("rows of " + name + " not stored: " + e.getMessage());
			}
		}
	}

	private List<BasicNameValuePair> credentials(String password) {
		List<BasicNameValuePair> parameters = new ArrayList<>();
		// ANDROID_ID identifies the device in every request.
		parameters.add(new BasicNameValuePair("terminal_identifier", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID)));
		parameters.add(new BasicNameValuePair("stateless", "1"));
		parameters.add(new BasicNameValuePair("usrname", settings.CENTRALITY_USER_NAME.get()));
		parameters.add(new BasicNameValuePair("usrpwd", password));
		return parameters;
	}

	private JSONObject post(List<BasicNameValuePair> parameters, boolean busyMode) {
		// Both the service URL and the alternate URL are handed to JSONManager; only table pages
		// pass busyMode true.
		return JSONManager.syncJSONWithURL(app, GNATUtils.getServiceURL(settings), GNATUtils.getAltServiceURL(settings), parameters, busyMode);
	}

	private GNATDbHelper gnatHelper() {
		try {
			return GNATDbHelper.getInstance();
		} catch (GNATDbHelper.GNATDbHelperException e) {
			// A missing helper becomes an unchecked IllegalStateException, so callers need not
			// declare GNATDbHelperException.
			throw new IllegalStateException(e);
		}
	}

	/** The "failed to sync latest news" dialog is for a sync the user waits on (a progress dialog, or a crew change's login). */
	private void cantSync() {
		// With CENTRALITY_USE_RESTART_LOGIN set, the dialog is shown even for a run started
		// without progress.
		if (userWaiting || settings.CENTRALITY_USE_RESTART_LOGIN.get())
			broadcast(new Intent(ACTION_SHOW_CANT_SYNC_DIALOG));
	}

	private void broadcast(Intent intent) {
		// LocalBroadcastManager delivers only to receivers registered inside this app.
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
	}
}
