/*
 * Builds, once per process in onCreate, the settings, the two database helpers and the managers
 * that screens and services reach through its getters, then loads the offline map indexes on a
 * background thread. Screens opened during that load call checkApplicationIsBeingInitialized to
 * show a progress dialog, and when the load ends the loader dismisses every such dialog through a
 * main-thread handler; initLock guards the flag and the dialogs shared by the two threads. It also
 * keeps session values in memory, tag filters stored as one separated setting, an optional GPS
 * listener for offline positions, a logcat child process, and the cursor window size applied at
 * start.
 */
package net.norlalix.plus;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenlavan.CentralityObjectOnMapManager;
import com.zenlavan.EventsReceivers;
import com.zenlavan.FormManager;
import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATTempDbHelper;
import com.zenlavan.LocationGPSManager;
import com.zenlavan.PendingActivityManager;
import com.zenlavan.TaskJSONParser;
import com.zenlavan.TaskManager;
import com.zenlavan.TerminalHelper;
import com.zenlavan.db.table.CentralityMessageManager;
import com.zenlavan.db.table.CrewMemberManager;
import com.zenlavan.db.table.GlobalVariablesManager;
import com.zenlavan.db.table.LocalVariableManager;
import com.zenlavan.db.table.MarkerOnTaskRelatedMapManager;
import com.zenlavan.db.table.RemoteTaskTypeDefManager;
import com.zenlavan.db.table.SequenceFromDBManager;
import com.zenlavan.db.table.ShiftWorkManager;
import com.zenlavan.db.table.UserActivityLogManager;
import com.zenlavan.db.table.WorkOrderManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.NotificationHelper;
import com.zenlavan.views.ClearableEditTextSignature;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import use.net.osmand.plus.ClientContext;
import use.net.osmand.plus.OsmandSettings;
import use.net.osmand.plus.routing.RoutingHelper;

/**
 * Builds the settings, the databases and every manager the screens and services share, and holds
 * the state of the running session.
 */
public class OsmandApplication extends Application implements ClientContext {
	private static final String LOG_TAG = "GNAT Mobile";
	/**
	 * Joins the stored tag filters; getTagFilters splits on the same text, with the pipes escaped
	 * for the regex.
	 */
	private static final String TAG_SEPARATOR = "-||-";
	private static final String LOGCAT_FILE = "logcat.log";
	/**
	 * Minimum interval, in milliseconds, between the GPS updates requested by getOfflineLocation;
	 * the minimum distance passed is 0.
	 */
	private static final long OFFLINE_LOCATION_MIN_TIME = 1000;

	private OsmandSettings settings;
	private RoutingHelper routingHelper;
	private TargetPointsHelper targetPointsHelper;
	private ResourceManager resourceManager;

	private FormManager formManager;
	private TaskManager taskManager;
	private TaskJSONParser taskJSONParser;
	private PendingActivityManager pendingActivityManager;
	private EventsReceivers eventsReceivers;
	private LocationGPSManager locationGPSManager;
	private CentralityObjectOnMapManager centralityObjectOnMapManager;
	private TerminalHelper terminalHelper;
	private GlobalVariablesManager globalVariablesManager;
	private LocalVariableManager localVariableManager;
	private WorkOrderManager workOrderManager;
	private UserActivityLogManager userActivityLogManager;
	private CrewMemberManager crewMemberManager;
	private CentralityMessageManager centralityMessageManager;
	private RemoteTaskTypeDefManager remoteTaskTypeDefManager;
	private ShiftWorkManager shiftWorkManager;
	private SequenceFromDBManager sequenceFromDBManager;
	private MarkerOnTaskRelatedMapManager markerOnTaskRelatedMapManager;

	/**
	 * Bound to the main looper, so whatever it posts runs on the UI thread, whichever thread posts
	 * it.
	 */
	private Handler uiHandler;
	// Kept apart from uiHandler: its users clear all of its callbacks.
	private Handler handlerVisualNotification;

	// session state, lost when the process ends
	private String serverHost;
	private String serverPort;
	private String serverDatabase;
	private boolean serverCheckTime;
	private boolean closeDialogActive;
	private boolean waitQRCode;
	private long formIdInEditMode;
	private boolean permissionToMoveToNext;
	/**
	 * Volatile, so a value written on one thread is seen by readers on others; closeApplication
	 * sets it and LauncherStartWatcher clears it.
	 */
	private volatile boolean exitAtLogin;

	/**
	 * The running logcat child, or null before startLogcatProcess and after stopLogcatProcess; it
	 * doubles as the started flag.
	 */
	private Process logcatProcess;

	/**
	 * Non-null only while GPS updates are requested, which keeps getOfflineLocation from
	 * registering twice.
	 */
	private LocationListener offlineLocationListener;
	/**
	 * Latest fix from that listener, written on the main looper and cleared together with it.
	 */
	private Location offlineLocation;

	/**
	 * Guards initializing, initDialog and otherInitDialogs, which the loader thread and the UI
	 * thread both touch.
	 */
	private final Object initLock = new Object();
	private boolean initializing;
	private ProgressDialog initDialog;
	/**
	 * Dialogs replaced by a later one in checkApplicationIsBeingInitialized, kept so that
	 * dismissInitDialog closes them as well as the newest.
	 */
	private final List<ProgressDialog> otherInitDialogs = new ArrayList<ProgressDialog>();

	@Override
	public void onCreate() {
		super.onCreate();
		uiHandler = new Handler(Looper.getMainLooper());
		handlerVisualNotification = new Handler(Looper.getMainLooper());

		settings = new OsmandSettings(this);
		// The size must be read before fix() runs, since fix does nothing while windowSizeBytes is
		// 0; both steps come before the database helpers, so cursors created later get the size.
		initializeCursorWindowSizeVariable();
		CursorWindowFixer.fix();

		GNATDbHelper.initInstance(this);
		GNATTempDbHelper.initInstance(this);
		NotificationHelper.createNotificationChannels(this);

		// TaskManager takes the form manager from here, so that one comes first.
		formManager = new FormManager(this);
		taskManager = new TaskManager(this);
		pendingActivityManager = new PendingActivityManager(this);
		locationGPSManager = new LocationGPSManager(this);
		centralityObjectOnMapManager = new CentralityObjectOnMapManager(this);
		terminalHelper = new TerminalHelper(this);
		globalVariablesManager = new GlobalVariablesManager(this);
		localVariableManager = new LocalVariableManager(this);
		workOrderManager = new WorkOrderManager(this);
		userActivityLogManager = new UserActivityLogManager(this);
		crewMemberManager = new CrewMemberManager(this);
		centralityMessageManager = new CentralityMessageManager(this);
		remoteTaskTypeDefManager = new RemoteTaskTypeDefManager(this);
		shiftWorkManager = new ShiftWorkManager(this);
		sequenceFromDBManager = new SequenceFromDBManager(this);
		markerOnTaskRelatedMapManager = new MarkerOnTaskRelatedMapManager(this);
		eventsReceivers = new EventsReceivers(this);
		taskJSONParser = new TaskJSONParser(this);

		routingHelper = new RoutingHelper();
		targetPointsHelper = new TargetPointsHelper();
		// resourceManager must exist before startInitialization, whose thread calls reloadIndexes
		// on it.
		resourceManager = new ResourceManager(this);

		// Registered before any activity is created, so the first start from the launcher is
		// already seen.
		registerActivityLifecycleCallbacks(new LauncherStartWatcher());
		startInitialization();
	}

	/**
	 * Loads the offline maps in the background; screens opened meanwhile wait through
	 * checkApplicationIsBeingInitialized.
	 */
	private void startInitialization() {
		synchronized (initLock) {
			// Set before the thread starts, so a screen that asks right after onCreate already
			// finds the load in progress.
			initializing = true;
		}
		new Thread(() -> {
			try {
				// Warnings are only logged; a RuntimeException is logged too, and the finally
				// block clears the flag and closes the dialogs whether or not the load succeeded.
				List<String> warnings = resourceManager.reloadIndexes(null);
				if (warnings != null && !warnings.isEmpty()) {
					Log.w(LOG_TAG, "Map indexes: " + warnings);
				}
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "Map indexes could not be loaded", e);
			} finally {
				synchronized (initLock) {
					initializing = false;
				}
				// Dialogs are closed on the UI thread, where Android views must be handled.
				uiHandler.post(this::dismissInitDialog);
			}
		}, "Initializing app").start();
	}

	private void dismissInitDialog() {
		List<ProgressDialog> dialogs;
		synchronized (initLock) {
			// Taken and cleared under the lock, then dismissed outside it; initializing is already
			// false, so no dialog can be recorded after this snapshot.
			dialogs = new ArrayList<ProgressDialog>(otherInitDialogs);
			otherInitDialogs.clear();
			dialogs.add(initDialog);
			initDialog = null;
		}
		for (ProgressDialog dialog : dialogs) {
			// initDialog may be null, and dialogs that are no longer showing are skipped.
			if (dialog != null && dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					// its window is already gone
				}
			}
		}
	}

	/**
	 * Shows the dialog while the application is still initializing; it is dismissed when that
	 * ends. Nothing is shown once initialization is over.
	 */
	public void checkApplicationIsBeingInitialized(Activity activity, ProgressDialog progressDlg) {
		synchronized (initLock) {
			// The flag is tested and the dialog recorded under one lock, so a dialog is either
			// recorded before the loader clears the flag, and then closed by the posted dismiss,
			// or never shown.
			if (!initializing || activity.isFinishing()) {
				return;
			}
			progressDlg.setTitle(R.string.loading_data);
			progressDlg.setMessage(getString(R.string.reading_indexes));
			progressDlg.setCancelable(false);
			progressDlg.show();
			// Example: screen A records dA, then screen B records dB; initDialog becomes dB and
			// otherInitDialogs holds [dA]. The same dialog shown twice is not added twice.
			if (initDialog != null && initDialog != progressDlg) {
				otherInitDialogs.add(initDialog);
			}
			initDialog = progressDlg;
		}
	}

	public OsmandSettings getSettings() {
		return settings;
	}

	public RoutingHelper getRoutingHelper() {
		return routingHelper;
	}

	public TargetPointsHelper getTargetPointsHelper() {
		return targetPointsHelper;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public FormManager getFormManager() {
		return formManager;
	}

	public TaskManager getTaskManager() {
		return taskManager;
	}

	public TaskJSONParser getTaskJSONParser() {
		return taskJSONParser;
	}

	public PendingActivityManager getPendingActivityManager() {
		return pendingActivityManager;
	}

	public EventsReceivers getEventsReceivers() {
		return eventsReceivers;
	}

	public LocationGPSManager getLocationGPSManager() {
		return locationGPSManager;
	}

	public CentralityObjectOnMapManager getCentralityObjectOnMapManager() {
		return centralityObjectOnMapManager;
	}

	public TerminalHelper getTerminalHelper() {
		return terminalHelper;
	}

	public GlobalVariablesManager getGlobalVariablesManager() {
		return globalVariablesManager;
	}

	public LocalVariableManager getLocalVariableManager() {
		return localVariableManager;
	}

	public WorkOrderManager getWorkOrderManager() {
		return workOrderManager;
	}

	public UserActivityLogManager getUserActivityLogManager() {
		return userActivityLogManager;
	}

	public CrewMemberManager getCrewMemberManager() {
		return crewMemberManager;
	}

	public CentralityMessageManager getCentralityMessageManager() {
		return centralityMessageManager;
	}

	public RemoteTaskTypeDefManager getRemoteTaskTypeDefManager() {
		return remoteTaskTypeDefManager;
	}

	public ShiftWorkManager getShiftWorkManager() {
		return shiftWorkManager;
	}

	public SequenceFromDBManager getSequenceFromDBManager() {
		return sequenceFromDBManager;
	}

	public MarkerOnTaskRelatedMapManager getMarkerOnTaskRelatedMapManager() {
		return markerOnTaskRelatedMapManager;
	}

	/**
	 * A file or directory under the application's private files directory; "" gives that
	 * directory itself, which also holds the offline maps.
	 */
	public File getAppPath(String path) {
		return new File(getFilesDir(), path);
	}

	/**
	 * The name of the file, under getAppPath("data_tasks/"), that a drawn signature is saved to.
	 */
	public String getNameSignatureFile() {
		return ClearableEditTextSignature.FILE_TEMP_NAME;
	}

	public Handler getHandlerVisualNotification() {
		return handlerVisualNotification;
	}

	public void runInUIThread(Runnable r) {
		// Always enqueues, even when called on the UI thread, so the runnable runs after the
		// current message has finished.
		uiHandler.post(r);
	}

	// ---- session state ----

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	public String getServerDatabase() {
		return serverDatabase;
	}

	public void setServerDatabase(String serverDatabase) {
		this.serverDatabase = serverDatabase;
	}

	public boolean getServerCheckTime() {
		return serverCheckTime;
	}

	public void setServerCheckTime(boolean serverCheckTime) {
		this.serverCheckTime = serverCheckTime;
	}

	public boolean isCloseDialogActive() {
		return closeDialogActive;
	}

	public void setCloseDialogActive(boolean closeDialogActive) {
		this.closeDialogActive = closeDialogActive;
	}

	public boolean isWaitQRCode() {
		return waitQRCode;
	}

	public void setWaitQRCode(boolean waitQRCode) {
		this.waitQRCode = waitQRCode;
	}

	/**
	 * The form being edited, 0 when none is.
	 */
	public long getFormIdInEditMode() {
		return formIdInEditMode;
	}

	public void setFormIdInEditMode(long formIdInEditMode) {
		this.formIdInEditMode = formIdInEditMode;
	}

	public boolean getPermissionToMoveToNext() {
		return permissionToMoveToNext;
	}

	public void setPermissionToMoveToNext(boolean permissionToMoveToNext) {
		this.permissionToMoveToNext = permissionToMoveToNext;
	}

	/**
	 * True after closeApplication, until the application is started again from the launcher;
	 * screens that resume meanwhile close themselves.
	 */
	public boolean getExitAtLogin() {
		return exitAtLogin;
	}

	/**
	 * Leaves the application: the activity and the ones below it in its task are finished.
	 * Services keep running.
	 */
	public void closeApplication(Activity activity) {
		// Set before finishing, so any screen of this session that reads getExitAtLogin on its way
		// back already sees true.
		exitAtLogin = true;
		activity.finishAffinity();
	}

	/**
	 * A start from the launcher begins a new session of screens, so a previous exit no longer
	 * applies.
	 */
	private class LauncherStartWatcher implements ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			Intent intent = activity.getIntent();
			// A null savedInstanceState excludes a screen that is being recreated; only a fresh
			// ACTION_MAIN start in CATEGORY_LAUNCHER clears the flag.
			if (savedInstanceState == null && intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
					&& intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
				exitAtLogin = false;
			}
		}

		/**
		 * This and the remaining callbacks are required by the interface and do nothing.
		 */
		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	// ---- task tag filters, kept in CENTRALITY_TASK_TAGS_SELECTED separated by "-||-" ----

	public void addTagFilter(String tag) {
		List<String> tags = getTagFilters();
		// Example: with "a-||-b" stored, adding "c" stores "a-||-b-||-c"; adding "a" again writes
		// nothing.
		if (!tags.contains(tag)) {
			tags.add(tag);
			saveTagFilters(tags);
		}
	}

	public void removeTagFilter(String tag) {
		List<String> tags = getTagFilters();
		// Removes the first match only, and writes the setting only when something was removed.
		if (tags.remove(tag)) {
			saveTagFilters(tags);
		}
	}

	public void cleanAllTagFilters() {
		// An empty value reads back as no filters, because the single empty piece it splits into
		// is dropped.
		settings.CENTRALITY_TASK_TAGS_SELECTED.set("");
	}

	private List<String> getTagFilters() {
		List<String> tags = new ArrayList<String>();
		String stored = settings.CENTRALITY_TASK_TAGS_SELECTED.get();
		if (stored != null) {
			// Empty pieces from a leading, trailing or doubled separator are dropped; example:
			// "-||-a" splits to "" and "a" and gives [a].
			for (String t : Arrays.asList(stored.split("-\\|\\|-"))) {
				if (!t.equals("")) {
					tags.add(t);
				}
			}
		}
		return tags;
	}

	private void saveTagFilters(List<String> tags) {
		// An empty list stores "", which getTagFilters reads back as no filters.
		settings.CENTRALITY_TASK_TAGS_SELECTED.set(String.join(TAG_SEPARATOR, tags));
	}

	// ---- location ----

	/**
	 * The newest position known: the GPS fix taken while offline location is on, or the last
	 * position a provider remembers. null when there is none or location is not permitted.
	 */
	public Location getUpdatedLocation() {
		// The offline fix is the starting point, and a provider's fix replaces it only when
		// strictly newer by getTime; example: offline 1000, GPS 900, network 1200 gives the
		// network fix.
		Location best = offlineLocation;
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (lm == null) {
			// Without a LocationManager only the offline fix, possibly null, is returned.
			return best;
		}
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
				LocationManager.PASSIVE_PROVIDER }) {
			// Each provider is tried on its own, so one that is absent or not permitted does not
			// stop the rest.
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// provider absent or not permitted
			}
		}
		return best;
	}

	/**
	 * Keeps the GPS on so that getUpdatedLocation has fresh fixes without a data connection;
	 * turnDownOfflineLocation ends it.
	 */
	public void getOfflineLocation() {
		if (offlineLocationListener != null) {
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				offlineLocation = location;
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			// Updates come at most every OFFLINE_LOCATION_MIN_TIME ms, at any distance, and are
			// delivered on the main looper.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, OFFLINE_LOCATION_MIN_TIME, 0, listener,
					Looper.getMainLooper());
			// Recorded only after registration succeeds, so a failed request leaves the field null
			// and a later call tries again.
			offlineLocationListener = listener;
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w(LOG_TAG, "Offline location not available: " + e.getMessage());
		}
	}

	public void turnDownOfflineLocation() {
		if (offlineLocationListener == null) {
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (lm != null) {
			lm.removeUpdates(offlineLocationListener);
		}
		offlineLocationListener = null;
		// With the fix cleared, getUpdatedLocation falls back to the providers' last known
		// positions.
		offlineLocation = null;
	}

	// ---- logcat ----

	/**
	 * Writes the log continuously to getAppPath("logcat.log"), rotating it at 1 MB.
	 */
	public void startLogcatProcess() {
		if (logcatProcess != null) {
			return;
		}
		try {
			// The logcat flags: "-v time" prefixes each line with its time, "-r 1024" rotates at
			// 1024 KB, "-n 2" keeps two rotated files, and "-f" names the output file.
			logcatProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "-r", "1024", "-n", "2",
					"-f", getAppPath(LOGCAT_FILE).getAbsolutePath() });
		} catch (IOException e) {
			Log.e(LOG_TAG, "Logcat could not be started", e);
		}
	}

	public void stopLogcatProcess() {
		if (logcatProcess != null) {
			logcatProcess.destroy();
			// Reset to null, so a later startLogcatProcess can start a new child.
			logcatProcess = null;
		}
	}

	public boolean logcatProcessIsNull() {
		return logcatProcess == null;
	}

	// ---- database cursor window ----

	/**
	 * Reads the cursor window size, in MB, from CENTRALITY_CURSOR_WINDOWS_SIZE; CursorWindowFixer
	 * applies it.
	 */
	public void initializeCursorWindowSizeVariable() {
		int sizeMb = settings.CENTRALITY_CURSOR_WINDOWS_SIZE.get();
		// The long literals keep the product out of int range; example: 4 gives 4194304 bytes, and
		// 0 or a negative value gives 0, which leaves the platform default.
		CursorWindowFixer.windowSizeBytes = sizeMb > 0 ? sizeMb * 1024L * 1024L : 0;
	}

	/**
	 * Makes query cursors hold rows larger than the platform's default window (2 MB).
	 */
	public static class CursorWindowFixer {
		/**
		 * Written at start and read by fixApiLevel28 on whichever thread runs a query; volatile
		 * makes the write visible to those threads.
		 */
		private static volatile long windowSizeBytes;

		/**
		 * Before Android 9 the window size is one process-wide value, changed here. From Android 9
		 * on each cursor gets its window from fixApiLevel28.
		 */
		public static void fix() {
			// Returns without change when no size is set or on Android 9 and later.
			if (windowSizeBytes <= 0 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				return;
			}
			try {
				// Sets a private static field by reflection; if that fails, the failure is logged
				// and the default window size stays.
				Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
				field.setAccessible(true);
				field.set(null, (int) windowSizeBytes);
			} catch (Exception e) {
				Log.w(LOG_TAG, "Cursor window size not changed: " + e);
			}
		}

		/**
		 * Gives the cursor a window of the configured size; it must not have been read yet.
		 */
		public static Cursor fixApiLevel28(SQLiteCursor cursor) {
			if (windowSizeBytes > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// Replaces the cursor's window with a new one of the configured size, before any
				// row has been read into it.
				cursor.setWindow(new CursorWindow(null, windowSizeBytes));
			}
			return cursor;
		}
	}
}
