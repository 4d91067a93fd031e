/*
 * Shows the field user's task inbox as a card list and lets them filter, sort, search and change
 * each task's state from the cards. Lists are reloaded from the task manager by refreshTaskList,
 * which redraws the started-task banner, rebuilds the adapter, updates menu visibility and the
 * title. That reload is triggered by a periodic cache timer, local broadcasts, filter and order
 * dialogs, and the search box. The inner TaskAdapter holds the sorted, filtered list and binds
 * each card's buttons to state changes. The fields saveElementPos and presentElement remember the
 * current card so the list can scroll to it again after a reload or re-sort.
 */
package com.zenlavan.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.GNATUtils;
import com.zenlavan.TaskFilter;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.db.table.TranslationManager;
import com.zenlavan.db.table.WorkOrderManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.ColorAndStyleAdmin;
import com.zenlavan.utils.PermissionHelper;
import com.zenlavan.views.AlertDialogFilterOptions;
import com.zenlavan.views.AlertDialogOrderOptions;
import com.zenlavan.views.AlertDialogTagFilterOptions;
import com.zenlavan.views.CentralityNotifications;
import com.zenlavan.widget.GeneralMenuActions;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.MapActivityActions;
import net.norlalix.plus.activities.search.SearchActivity;

import use.net.osmand.osm.LatLon;
import use.net.osmand.osm.MapUtils;
import use.net.osmand.plus.ClientContext;
import use.net.osmand.plus.OsmAndFormatter;
import use.net.osmand.plus.OsmandSettings;
import use.net.osmand.plus.routing.RoutingHelper;

public class TasksActivity extends Activity implements SearchActivity.SearchActivityChild, AlertDialogFilterOptions.AlertPositiveFilterOptionsListener {

    /**
     * Local broadcast action that the receiver below listens for; one of the two categories
     * decides whether it means new tasks or a filter change.
     */
    public static final String ACTION_REFRESH_TASKS_ACTIVITY = "com.zenlavan.intent.action.REFRESH_TASKS_ACTIVITY";

    /**
     * With ACTION_REFRESH_TASKS_ACTIVITY, drops the task cache and reloads the list.
     */
    public static final String CATEGORY_NEW_TASKS = "com.zenlavan.intent.category.NEW_TASKS";
    /**
     * With ACTION_REFRESH_TASKS_ACTIVITY, reapplies filters through onFilterOptionsPositiveClick;
     * it is checked only when CATEGORY_NEW_TASKS is absent, so an intent with both categories only
     * reloads.
     */
    public static final String CATEGORY_CHANGE_FILTER = "com.zenlavan.intent.category.CHANGE_FILTER";

    public static final int SHOW_ON_MAP = 0;
    public static final int NAVIGATE_TO = 1;

    public static final int EXPORT_ID = 0;
    public static final int IMPORT_ID = 1;
    public static final int DELETE_ID = 2;
    public static final int DELETE_ITEM = 2;
    public static final int EDIT_ITEM = 3;
    // define where is ordered for businessId
    // 0 -> by priority
    // 1 -> by bussines id
    private int ORDER_BY_BUSINESS_ID_POSITION = 1;
    /**
     * Bound to taskAdapter in onCreate; getPositionOnList and getNextElementOnList count its rows.
     */
    private ListView lstTasks;
    /**
     * Search box at the top of the card list, shown only when CENTRALITY_ALLOW_SEARCH_IN_CARD_VIEW
     * is set.
     */
    private EditText upperSearchFilter;
    private TaskManager taskManager;

    private TaskFilter taskFilter;
    /**
     * Last known device position; the distance comparators read it when they run, and getView uses
     * it for the distance line, which is hidden while it is null.
     */
    private LatLon location;
    private TaskAdapter taskAdapter;

    /**
     * Highlighted card; getView compares business ids against it to paint the row orange and tick
     * its checkbox.
     */
    private TaskPoint selectedTask = null;
    /**
     * Cached copy of CENTRALITY_INBOX_TASKS_ORDER, re-read before each use.
     */
    private int order;

    private OsmandSettings settings;

    /**
     * Adapter position of the last opened or selected card, the starting point for nextAndMove.
     */
    private int saveElementPos;
    /**
     * Business id of the card to refocus after the list is re-sorted or reloaded.
     */
    private String presentElement;
    /**
     * Button captions read from TranslationManager in loadReplaceLabelButtons;
     * getButtonAndSetListener applies them only when they are non-null.
     */
    private String labelAcceptBtn = null;
    private String labelStartBtn = null;
    private String labelFinalizeBtn = null;
    private String labelRejectBtn = null;
    private String labelStopBtn = null;

    private boolean allowSearchInCardView;
    /**
     * Set once after the first layout pass of the search box.
     */
    private int heightOfSearchFilter;
    /**
     * Copied from the application in onResume; together with business-id ordering it decides
     * whether the list jumps to the next card.
     */
    private boolean permissionToMove;
    /**
     * Side result of getPositionOnList: true only if its last scan matched a business id, because
     * the returned position is 0 both on a match at index 0 and on no match.
     */
    private boolean didIFoundIt;
    private OsmandApplication app;
    private boolean allowsExecutionWorkOrder;
    /**
     * Fires every TASKS_CACHE_CLEAN_TIME minutes to drop the task cache and reload; cancelled in
     * onDestroy.
     */
    private Timer tasksCacheTimer = null;
    /**
     * Vertical offset in pixels used by smoothScrollToPositionFromTop, 35 percent of the screen
     * height, computed in onCreate.
     */
    private int offsetItem = 0;

    // panel for filters
    private MenuItem filterTagMenuIcon;
    /**
     * Menu item references filled in onCreateOptionsMenu; they stay null until the menu exists,
     * which is why visibilityMenuOptionsControl null-checks them.
     */
    private MenuItem filterTagRemoveMenuIcon;
    private MenuItem filterRemoveMenuIcon;
    private Menu globalMenu;

    // activate notification announcements and surveys button
    private MenuItem announcementsAndSurveysOption;

    // activate notification to iniciate the service SyncService
    private MenuItem startSyncServiceMenuOption;

    // manage stop button service SyncService
    private MenuItem stopSyncServiceMenuOption;

    private MenuItem startPendingActivityServiceMenuOption;

    // manage stop button service PendingActivityService
    private MenuItem stopPendingActivityServiceMenuOption;

    private int previousFirstVisibleItem = 0;

    /**
     * Only onLocationChanged acts; it ignores the delivered fix and re-reads the position through
     * refreshLocation, which also re-sorts the list.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            refreshLocation();
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so refresh broadcasts only reach the list
     * while the activity is visible.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("GNAT Mobile", "intent: " + intent);
            if (ACTION_REFRESH_TASKS_ACTIVITY.equals(intent.getAction())) {
                if (intent.hasCategory(CATEGORY_NEW_TASKS)) {
                    // Clears the cache first so refreshTaskList reads the new tasks from storage
                    // rather than from the cached copy.
                    taskManager.clearCachedTask();
                    refreshTaskList();
                } else {
                    if (intent.hasCategory(CATEGORY_CHANGE_FILTER)) {
                        onFilterOptionsPositiveClick();
                    }
                }
            }
        }

    };

    private RelativeLayout startedTaskBannerLayout;
    private TextView bannerMsgTaskStartedTitle;
    private TextView bannerMsgTaskStartedDesc;
    private Button btnGoToTaskBanner;
    private Button btnStopTaskBanner;

    /**
     * Business id of the only started task, set by the banner when exactly one task is started;
     * goToTaskAction opens it.
     */
    String startedTaskBusinessId;
    /**
     * Ids of started tasks, filled on the banner's background thread and read later by
     * stopStartedTasks.
     */
    List<Long> startedTaskList;
    /**
     * Number of started tasks found by the last banner refresh; above 1 the banner's go button
     * filters the list instead of opening a task.
     */
    int startedTasks;

    /**
     * Builds the screen in a fixed order: banner and search views, settings, the filter, then the
     * adapter, which needs taskFilter, then the list, permissions, location updates and the cache
     * timer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_list_activity);
        upperSearchFilter = findViewById(R.id.search_edit_text);
        startedTaskBannerLayout = findViewById(R.id.startedTaskBannerLayout);
        bannerMsgTaskStartedTitle = findViewById(R.id.bannerMsgTaskStartedTitle);
        bannerMsgTaskStartedDesc = findViewById(R.id.bannerMsgTaskStartedDesc);
        btnGoToTaskBanner = findViewById(R.id.goToTask);
        btnStopTaskBanner = findViewById(R.id.stopTask);
        // Opens the single started task, or filters the list to started tasks when there are
        // several.
        btnGoToTaskBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToTaskAction();
            }
        });
        btnStopTaskBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns off the started-only filter first so the list no longer hides the tasks
                // that are about to be stopped.
                taskFilter.setByStartedTask(false);
                visibilityMenuOptionsControl();
                stopStartedTasks();
                refreshTitle();
            }
        });
        // Starts from the first card until a card is opened or selected.
        saveElementPos = 0;
        app = ((OsmandApplication) getApplication());
        taskManager = app.getTaskManager();
        settings = app.getSettings();
        settings.IGNORE_WORK_ORDER_IN_FILTER.set(false);

        // When search is allowed, wires three listeners: one records the box height, one clears
        // the box on a tap over the clear icon, and one applies the text as a filter.
        allowSearchInCardView = settings.CENTRALITY_ALLOW_SEARCH_IN_CARD_VIEW.get();
        if (allowSearchInCardView) {
            upperSearchFilter.setVisibility(View.VISIBLE);
            // store the height of the search filter once it has been laid out
            upperSearchFilter.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removes itself so the height is taken only on the first layout pass.
                            upperSearchFilter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            heightOfSearchFilter = upperSearchFilter.getHeight();
                        }
                    });
            // Treats a finger lift over the right-hand compound drawable as a tap on the clear
            // icon.
            upperSearchFilter.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Index 2 of getCompoundDrawables is the right-hand drawable; it is null
                        // while the box is empty because afterTextChanged removes it.
                        if (upperSearchFilter.getCompoundDrawables()[2] != null) {
                            // The tap counts when its raw X lies within the icon's width from the
                            // box's right edge; for a 48 px icon and a right edge at 1000, X from
                            // 952 on clears the box.
                            if (event.getRawX() >= (upperSearchFilter.getRight() - upperSearchFilter.getCompoundDrawables()[2].getBounds().width())) {
                                upperSearchFilter.getText().clear();
                                // Returning true consumes the lift so the box does not also take
                                // focus; clearing the text also fires afterTextChanged, which
                                // reloads the list.
                                taskFilter.setTTSearchValue("");
                                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(upperSearchFilter.getWindowToken(), 0);
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            upperSearchFilter.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Shows the clear icon only while there is text; empty text also turns the
                    // text search filter off instead of searching for an empty string.
                    Drawable drawable = null;

                    if (upperSearchFilter.getText().toString().length() == 0) {
                        upperSearchFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                        clearTTSearchFilter();
                    } else {
                        drawable = getDrawable(R.drawable.delete_search);
                        upperSearchFilter.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                        useTTSearchFilter(upperSearchFilter.getText().toString());
                    }

                    // Each keystroke clears the cache and reloads, so the filtered list follows
                    // the typed text.
                    taskManager.clearCachedTask();
                    refreshTaskList();
                }

            });
        } else {
            upperSearchFilter.setVisibility(View.GONE);
        }

        // finish() only schedules the close; the rest of onCreate still runs before the activity
        // goes away.
        if (!settings.CENTRALITY_IN_WORKSHIFT.get()) {
            finish();
        }
        loadReplaceLabelButtons();

        // taskFilter must exist before the adapter is built, since later reloads read it in
        // getTasksForAdapter.
        taskFilter = new TaskFilter(app);
        // While this constructor runs, the taskAdapter field is still null, so getTasksForAdapter
        // and the constructor's first synchronizeTasks load the unfiltered list from
        // getTaskPoints.
        taskAdapter = new TaskAdapter(getTasksForAdapter(), getComparator(settings.CENTRALITY_INBOX_TASKS_ORDER.get()));
        if (app.getFormIdInEditMode() != 0) {
            finish();
        }
        // Opening the inbox clears the pending sync-task notification.
        CentralityNotifications.clearSyncTaskNotification(this);

        lstTasks = findViewById(R.id.mainCardList);
        lstTasks.setAdapter(taskAdapter);
        // Long press opens the quick action popup for that card.
        lstTasks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                return onListItemLongClick(v, position, id);
            }
        });

        verifyPermissions();

        // Missing fine or coarse location brings up the location dialog; only when both are
        // granted, on Android 10 and later, is background location checked next.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            PermissionHelper.showDialogForLocation(TasksActivity.this);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            PermissionHelper.showDialogForBackground(TasksActivity.this);
        }

        // Updates are requested only when location permission is already granted; permissions
        // granted later do not start them here.
        requestLocationUpdates();

        // Cancels any earlier timer so two timers never reload the same list.
        if (tasksCacheTimer != null) {
            tasksCacheTimer.cancel();
            tasksCacheTimer.purge();
        }

        // Se inicia el timer
        tasksCacheTimer = new Timer("tasks_cache");
        // Runs first after a delay of 0 and then at a fixed rate of TASKS_CACHE_CLEAN_TIME
        // minutes, e.g. 5 gives 5 * 1000 * 60 = 300000 ms; Timer needs this period to be positive.
        tasksCacheTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread, so the cache clear and list reload are posted
                // to the UI thread, where the adapter and views must be changed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        app.getTaskManager().clearCachedTask();
                        refreshTaskList();
                        Log.i("GNAT Mobile", "limpiando cache de tareas...");
                    }
                });
            }
        }, 0, app.getSettings().TASKS_CACHE_CLEAN_TIME.get() * 1000 * 60);


        // process the offset of vertical for the ScrollToPositionFromTop
        Display d = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        // Integer arithmetic: a 1920 px high screen gives 1920 / 100 = 19, times 35 = 665 px.
        this.offsetItem = (p.y / 100) * 35;

        lstTasks.setFocusable(true);
        lstTasks.setScrollbarFadingEnabled(true);

        // set top layout colors
        ColorAndStyleAdmin.ColorLayoutFixer.upperColorManager(TasksActivity.this);

        // Reset to null on every creation of the activity.
        settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.set(null);
    }

    /**
     * Registers locationListener on the passive and network providers every minute or 2 metres,
     * and on GPS only when the configured interval is positive.
     */
    private void requestLocationUpdates() {
        // Si ya se tienen permisos, se realiza la configuración para inicio de seguimiento satelital
        if (PermissionHelper.isGrantedLocationPermission(this)) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // A provider is used only if the device lists it, so requestLocationUpdates is never
            // called for a missing provider.
            if (locationManager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, DateUtils.MINUTE_IN_MILLIS, 2, locationListener);
            }

            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, DateUtils.MINUTE_IN_MILLIS, 2, locationListener);
            }
            // The interval is in minutes: 3 becomes 3 * 60000 = 180000 ms between GPS fixes; 0 or
            // less skips GPS entirely.
            int intervalMinute = settings.CENTRALITY_INTERVAL_GPS_LOC_TIME.get();
            if (intervalMinute > 0) {
                // Si la opcion de intervalo satelital esta encendida, se configura segun su valor pre definido
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMinute * DateUtils.MINUTE_IN_MILLIS, 2, locationListener);
            }
        }
    }

    /**
     * Requests all permissions as one batch if any single one is missing; background location
     * counts only on Android 10 and later.
     */
    private void verifyPermissions() {
        if (!PermissionHelper.isGrantedCameraPermission(this) || !PermissionHelper.isGrantedLocationPermission(this) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PermissionHelper.isGrantedBackgroundLocationPermission(this)) || !PermissionHelper.isGrantedPostNotificationsPermission(this) || !PermissionHelper.isGrantedReadMediaImagesPermission(this) || !PermissionHelper.isGrantedReadMediaVideoPermission(this) || !PermissionHelper.isGrantedStoragePermission(this)) {
            requestPermissions();
        }
    }

    /**
     * Camera, storage and location are always requested; media images and notifications are
     * requested only above API level S_V2, that is Android 13 and later.
     */
    private void requestPermissions() {
        PermissionHelper.requestCameraStorageLocationPermissions(this);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            PermissionHelper.requestReadMediaImagesPermission(this);
            PermissionHelper.requestPostNotificationsPermission(this);
        }
    }

    /**
     * Hands the result to PermissionHelper, then, after a granted location request on Android 10
     * and later, prompts for background location if it is still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionResult(this, requestCode, permissions, grantResults);

        // Only the first result is checked, so a grant of the first permission in a
        // multi-permission request is enough.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // request code of the location permission request
            if (requestCode == PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        PermissionHelper.showDialogForBackground(this);
                }
            }
        }
    }

    /**
     * Each caption uses the translation key if one exists, otherwise the app's own string
     * resource; the values feed the card buttons in getView.
     */
    private void loadReplaceLabelButtons() {
        TranslationManager tm = new TranslationManager(app);

        labelAcceptBtn = tm.optTranslation("btn_tasks::accept", getResources().getString(R.string.btn_accept));
        labelStartBtn = tm.optTranslation("btn_tasks::start", getResources().getString(R.string.btn_start));
        labelFinalizeBtn = tm.optTranslation("btn_tasks::finalize", getResources().getString(R.string.btn_finalize));
        labelRejectBtn = tm.optTranslation("btn_tasks::reject", getResources().getString(R.string.btn_reject));
        labelStopBtn = tm.optTranslation("btn_tasks::stop", getResources().getString(R.string.btn_stop));
    }

    /**
     * Reloads the list and location each time the screen returns; when ordering by business id and
     * the application allows moving on, it scrolls to the card after the last opened one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshTaskList();
        refreshLocation();
        order = settings.CENTRALITY_INBOX_TASKS_ORDER.get();
        permissionToMove = ((OsmandApplication) getApplication()).getPermissionToMoveToNext();
        // Skips moving on an empty list, where getTask would have no card to read.
        if (lstTasks != null && lstTasks.getCount() > 0){
            if (order == ORDER_BY_BUSINESS_ID_POSITION && permissionToMove) {
                nextAndMove();
            }
        }
        GNATUtils.setBorderVisualNotification(this, app.getHandlerVisualNotification());
    }

    /**
     * Queries started task ids on a background thread and builds the banner on the main looper,
     * since views may only be changed there.
     */
    private void refreshStartedTasksBanner(){
        new Thread(()-> {
            ////Verifica si hay una tarea iniciada
            startedTaskList = taskManager.getIdByStateForDisplay("started");
            new Handler(Looper.getMainLooper()).post(()-> {
                // At most three started tasks are listed; a fourth or later one is replaced by a
                // single "..." line.
                int startedTasksEntrys = 3;
                List<TaskPoint> startedTasks = new ArrayList<TaskPoint>();
                for (Long id : startedTaskList){
                    try {
                        TaskPoint task = taskManager.getTaskById(id);
                        startedTasks.add(task);
                    } catch (ParseException pe){
                        Log.e("GNAT Mobile","ParseException: "+ pe.getStackTrace());
                    }
                }
                // The count kept here decides what goToTaskAction does when the banner button is
                // pressed.
                this.startedTasks = startedTasks.size();
                // The banner is shown only when at least one task is started and the started-task
                // digest setting is on; otherwise it is hidden.
                if (this.startedTasks > 0 && settings.CENTRALITY_ENABLE_STARTED_TASK_DIGEST_IN_CARD_VIEW.get()) {
                    //Hay al menos 1 tarea iniciada
                    startedTaskBannerLayout.setVisibility(View.VISIBLE);
                    // With 5 started tasks: the title gets 5, lines for tasks 1 to 3 are added,
                    // the fourth iteration appends "..." and stops, and the buttons switch to
                    // their plural captions.
                    if (this.startedTasks > 1 ){
                        bannerMsgTaskStartedTitle.setText(getString(R.string.banner_msg_tasks_started, this.startedTasks));
                        int i = 0;
                        SpannableStringBuilder bannerMsgTaskStartedTxtBld =
                                new SpannableStringBuilder();

                        for (TaskPoint startedTask :startedTasks) {
                            // Each entry puts the business id in bold, then a space, the task type
                            // name and a newline.
                            if (i<startedTasksEntrys){
                                int start = bannerMsgTaskStartedTxtBld.length();
                                bannerMsgTaskStartedTxtBld.append(startedTask.getBusinessId());
                                int end = bannerMsgTaskStartedTxtBld.length();
                                bannerMsgTaskStartedTxtBld.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                bannerMsgTaskStartedTxtBld.append(" ");
                                bannerMsgTaskStartedTxtBld.append(startedTask.getTaskTypeDisplayName());
                                bannerMsgTaskStartedTxtBld.append("\n");
                            }else{
                                bannerMsgTaskStartedTxtBld.append("...");
                                break;
                            }
                            i++;
                        }
                        bannerMsgTaskStartedDesc.setText(bannerMsgTaskStartedTxtBld);
                        btnGoToTaskBanner.setText(getString(R.string.btn_see_tasks));
                        btnStopTaskBanner.setText(getString(R.string.btn_stop_tasks));
                    }else{
                        // Single started task: its business id is kept in startedTaskBusinessId
                        // for goToTaskAction, and the type name is looked up by that id.
                        startedTaskBusinessId = startedTasks.get(0).getBusinessId();
                        bannerMsgTaskStartedTitle.setText(getString(R.string.banner_msg_task_started));
                        SpannableStringBuilder bannerMsgTaskStartedTxtBld = new SpannableStringBuilder();
                        bannerMsgTaskStartedTxtBld.append(startedTaskBusinessId);
                        bannerMsgTaskStartedTxtBld.setSpan(new StyleSpan(Typeface.BOLD), 0, startedTaskBusinessId.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        bannerMsgTaskStartedTxtBld.append(" ");
                        bannerMsgTaskStartedTxtBld.append(taskManager.getTaskTypeDisplayNameByBusinessId(startedTaskBusinessId));
                        bannerMsgTaskStartedDesc.setText(bannerMsgTaskStartedTxtBld);
                        btnGoToTaskBanner.setText(getString(R.string.btn_see_task));
                        btnStopTaskBanner.setText(getString(R.string.stop_task));
                    }
                } else {
                    startedTaskBannerLayout.setVisibility(View.GONE);
                    //No hay ninguna tarea iniciada
                }
            });
        }).start();
    }

    /**
     * With several started tasks, it turns on the started-only inbox filter and reapplies filters;
     * with one, it opens that task if a business id was recorded.
     */
    private void goToTaskAction() {
        if (startedTasks > 1) {
            settings.CENTRALITY_INBOX_FILTER_BY_STARTED.set(true);
            onFilterOptionsPositiveClick();
        } else {
            try {
                if (startedTaskBusinessId != null && !startedTaskBusinessId.equals("")) {
                    onOpenTask(taskManager.getTaskByBusinessId(startedTaskBusinessId));
                } else {
                    Log.e("GNAT Mobile", "goToTaskAction startedTaskBusinessId: " + startedTaskBusinessId);
                }
            } catch (ParseException pe) {
                Log.e("GNAT Mobile", "goToTaskAction: " + pe.getMessage());
            }
        }
    }

    /**
     * Moves every id in startedTaskList to "stopped" with the current position, counting successes
     * in i.
     */
    private void stopStartedTasks() {
        int i = 0;
        try {
            if (!startedTaskList.isEmpty()) {
                for (Long id : startedTaskList) {
                    // A failed update is logged and the loop continues with the next id.
                    if (taskManager.updateStateTaskById(id, "stopped", null, GNATUtils.getActualPointLocation(this))) {
                        Log.i("GNAT Mobile", "Tarea de id " + id + " pasada a estado STATE_STOPPED desde banner");
                        i++;
                    } else {
                        Log.i("GNAT Mobile", "Tarea de id" + id + " no pudo ser cambiada de estado");
                    }
                }
                // One sync is started after the loop, not per task, and only while SyncService
                // runs.
                if (GNATUtils.isServiceRunning(this, "com.zenlavan.SyncService")) {
                    new GeneralMenuActions(this).onSyncNow();
                }
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        // The toast and the reloads of banner and list happen only when at least one task changed
        // state.
        if (i > 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_suspend_tasks), Toast.LENGTH_SHORT).show();
            refreshStartedTasksBanner();

            taskAdapter.synchronizeTasks();
        }
    }

    /**
     * Finds the card after saveElementPos, records its business id and scrolls to it; on the last
     * card the same card is focused again.
     */
    private void nextAndMove() {
        int reportedNewPosition = getNextElementOnList(saveElementPos);
        presentElement = elementByPos(reportedNewPosition);

        searchAndFocus(presentElement);
    }

    /**
     * Listens for both categories under the refresh action while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ACTION_REFRESH_TASKS_ACTIVITY);
        filter.addCategory(CATEGORY_NEW_TASKS);
        filter.addCategory(CATEGORY_CHANGE_FILTER);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Removes pending visual-notification callbacks so they do not run while paused; onResume sets
     * them up again through setBorderVisualNotification.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Handler handlerVisualNotification = app.getHandlerVisualNotification();
        if (handlerVisualNotification != null) {
            handlerVisualNotification.removeCallbacksAndMessages(null);
        }
    }
    /**
     * Stops the cache timer and location updates, which would otherwise outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tasksCacheTimer != null) {
            tasksCacheTimer.cancel();
        }
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
    }
    /**
     * Stores the new position and re-sorts the current items so distance-based orders follow it.
     */
    @Override
    public void locationUpdate(LatLon location) {
        this.location = location;
        taskAdapter.sort();
    }

    /**
     * Uses the current fix from GNATUtils when there is one, otherwise the last known map
     * location.
     */
    private void refreshLocation() {
        Location l = GNATUtils.getLatLonPosition(this);
        LatLon location = (l != null) ? new LatLon(l.getLatitude(), l.getLongitude()) : settings.getLastKnownMapLocation();
        locationUpdate(location);
    }

    /**
     * Order matters: the banner refresh starts in the background, the list is rebuilt, then menu
     * visibility and the title read the updated filter and count.
     */
    public void refreshTaskList() {
        refreshStartedTasksBanner();
        taskAdapter.synchronizeTasks();
        visibilityMenuOptionsControl();
        refreshTitle();
    }

    /**
     * The title carries the list size after synchronisation; e.g. 12 cards give the tasks string
     * followed by " (12)".
     */
    private void refreshTitle() {
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(getString(R.string.tasks) + " (" + taskAdapter.getCount() + ")");

            // An active filter adds a red, bold subtitle; otherwise the subtitle is removed.
            if (taskFilter.hasFiltersActivated()) {
                SpannableString spannableString = new SpannableString(getString(R.string.filter_applied));
                ForegroundColorSpan fs = new ForegroundColorSpan(Color.RED);
                spannableString.setSpan(fs, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                getActionBar().setSubtitle(spannableString);
            } else {
                getActionBar().setSubtitle(null);
            }
        }
    }

    /**
     * Loads the tasks to list and tells the adapter which filter, if any, is active so it can
     * apply the quantity limit.
     */
    private List<TaskPoint> getTasksForAdapter() {
        List<TaskPoint> taskPoints;
        // While the adapter is still being constructed the field is null, so the full task list is
        // returned without filtering.
        if (taskAdapter != null) {
            if (taskFilter.hasFiltersActivated()) {
                taskPoints = taskManager.getTasks(taskFilter);
                taskAdapter.setTaskFilter(taskFilter);
            } else {
                taskPoints = taskManager.getTasks(null);
                taskAdapter.setTaskFilter(null);
            }
        } else taskPoints = taskManager.getTaskPoints();
        return taskPoints;
    }

    /**
     * Menu items are addressed by position: 0 and 1 are tag filter and tag-filter removal, 2 and 3
     * filter and filter removal, 4 order; all five are always shown as action icons.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tasks_list_menu, menu);

        menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.tag_filter)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.getItem(1).setIcon(ContextCompat.getDrawable(this, R.drawable.tag_filter_remove)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The tag-removal icon shows only while tags are in use, and the filter-removal icon only
        // while a filter is active.
        if (taskManager.isUsingTags()) {
            menu.getItem(1).setVisible(true);
        } else {
            menu.getItem(1).setVisible(false);
        }

        menu.getItem(2).setIcon(ContextCompat.getDrawable(this, R.drawable.icon_filter)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.getItem(3).setIcon(ContextCompat.getDrawable(this, R.drawable.icon_filter_remove)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (taskFilter.hasFiltersActivated()) {
            menu.getItem(3).setVisible(true);
        } else {
            menu.getItem(3).setVisible(false);
        }

        menu.getItem(4).setIcon(ContextCompat.getDrawable(this, R.drawable.icon_order)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Items 5 to 7 are kept in the overflow menu.
        menu.getItem(5).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.getItem(6).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.getItem(7).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

        globalMenu = menu;

        // References are kept so visibilityMenuOptionsControl can update the items later without a
        // menu argument.
        filterTagMenuIcon = globalMenu.findItem(R.id.menu_id_one);
        filterTagRemoveMenuIcon = globalMenu.findItem(R.id.menu_id_two);
        filterRemoveMenuIcon = globalMenu.findItem(R.id.menu_id_four);
        announcementsAndSurveysOption = globalMenu.findItem(R.id.announcements_and_surveys);
        startSyncServiceMenuOption = globalMenu.findItem(R.id.start_sync_service);
        stopSyncServiceMenuOption = globalMenu.findItem(R.id.stop_sync_service);
        startPendingActivityServiceMenuOption = globalMenu.findItem(R.id.start_pending_activity_service);
        stopPendingActivityServiceMenuOption = globalMenu.findItem(R.id.stop_pending_activity_service);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Matches menu item visibility to settings and service state; each block is skipped while its
     * items are null, i.e. before the menu exists.
     */
    public void visibilityMenuOptionsControl() {
        // The announcements item is hidden and disabled when no history page is configured;
        // nothing here shows it again.
        if (announcementsAndSurveysOption != null) {
            if (settings.CENTRALITY_NOTIFICATION_HISTORY_PAGE.get() == null || settings.CENTRALITY_NOTIFICATION_HISTORY_PAGE.get().equals("")) {
                announcementsAndSurveysOption.setVisible(false);
                announcementsAndSurveysOption.setEnabled(false);
            }
        }

        // Shows only one of start and stop sync, according to CENTRALITY_SYNC_SERVICE.
        if (startSyncServiceMenuOption != null && stopSyncServiceMenuOption != null) {
            if (settings.CENTRALITY_SYNC_SERVICE.get()) {
                startSyncServiceMenuOption.setVisible(false);
                stopSyncServiceMenuOption.setVisible(true);
            } else {
                startSyncServiceMenuOption.setVisible(true);
                stopSyncServiceMenuOption.setVisible(false);
            }

            // Stopping sync is disabled while CENTRALITY_CONTINUE_SYNC is on.
            stopSyncServiceMenuOption.setEnabled(!settings.CENTRALITY_CONTINUE_SYNC.get());

            if (taskFilter.hasFiltersActivated()) {
                filterRemoveMenuIcon.setVisible(true);
            } else {
                filterRemoveMenuIcon.setVisible(false);
            }

            if (taskManager.isUsingTags()) {
                filterTagRemoveMenuIcon.setVisible(true);
            } else {
                filterTagRemoveMenuIcon.setVisible(false);
            }

            if (taskManager.hasTags()) {
                filterTagMenuIcon.setVisible(true);
            } else {
                filterTagMenuIcon.setVisible(false);
            }
        }

        // Start for the pending-activity service is offered only when pending activities exist and
        // the service is not already running.
        if (startPendingActivityServiceMenuOption != null) {
            boolean hasActivitiesPending = app.getPendingActivityManager().existsPendingActivities();
            if (!GNATUtils.isServiceRunning(this, "com.zenlavan.PendingActivityService") && hasActivitiesPending) {
                startPendingActivityServiceMenuOption.setVisible(true);
            } else {
                startPendingActivityServiceMenuOption.setVisible(false);
            }

        }

        // Stop for the pending-activity service is shown exactly when the service runs.
        if (stopPendingActivityServiceMenuOption != null) {
            stopPendingActivityServiceMenuOption.setVisible(GNATUtils.isServiceRunning(this, "com.zenlavan.PendingActivityService"));
        }
    }

    /**
     * Most items hand off to GeneralMenuActions; the filter, tag and order items open dialogs or
     * clear filters in this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        GeneralMenuActions gma = new GeneralMenuActions(this);

        switch (menuItemId) {
            case R.id.connection_info:
                gma.onShowTerminalInfo();
                break;
            case R.id.tables_and_downloads:
                gma.onTablesAndDownloads();
                break;
            case R.id.privacy_policy:
                gma.onPrivacyPolicy();
                break;
            case R.id.centrality_messages:
                gma.onCentralityMessageListActivity();
                break;
            case R.id.announcements_and_surveys:
                gma.onNoticeAndServiceActivity(null);
                break;
            case R.id.maps_status:
                gma.onShowMapsStatusInfo();
                break;
            case R.id.global_variables_list_activity:
                gma.onShowGlobalVariales();
                break;
            case R.id.save_logcat:
                gma.onSaveLogcat();
                break;
            case R.id.send_logcat:
                gma.onSendLogcat();
                break;
            case R.id.sync_now:
                gma.onSyncNow();
                break;
            case R.id.start_sync_service:
                gma.onStartSyncService();
                break;
            case R.id.stop_sync_service:
                gma.onStopSyncService();
                break;
            case R.id.move_big_pending_message:
                gma.onMoveBigPendingMessage();
                break;
            case R.id.user_activity_log:
                gma.onUserActivityLogActivity();
                break;
            case R.id.start_pending_activity_service:
                gma.onStartPendingActivityService();
                break;
            case R.id.stop_pending_activity_service:
                gma.onStopPendingActivityService();
                break;

            // Home goes back and returns true without calling the superclass.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_id_one:
                showPopupTagFilter();
                break;

            case R.id.menu_id_two:
                cleanTagFilter(true);
                break;

            case R.id.menu_id_three:
                showPopupFilter();
                break;

            case R.id.menu_id_four:
                cleanFilters(true);
                break;

            case R.id.menu_id_five:
                showPopupOrder();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true keeps the menu displayable; visibility is refreshed every time it is about to
     * open.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        visibilityMenuOptionsControl();
        return true;
    }

    // order
    public void showPopupOrder() {
        // Reads the current order and whether work orders can run, so the dialog can preselect the
        // order and offer the work-order option.
        order = settings.CENTRALITY_INBOX_TASKS_ORDER.get();
        allowsExecutionWorkOrder = settings.ALLOWS_EXECUTION_WORK_ORDER.get();
        AlertDialogOrderOptions aor = new AlertDialogOrderOptions();
        aor.orderDialog(TasksActivity.this, order, allowsExecutionWorkOrder, new AlertDialogOrderOptions.OnOk() {
            @Override
            public void hereIsYourOrdenamiento(int i) {
                onOrderOptionsPositiveClick(i);
            }
        });
    }

    /**
     * Saves the chosen order, re-sorts, then scrolls back to presentElement so the current card
     * stays in view.
     */
    public void onOrderOptionsPositiveClick(int which) {
        settings.CENTRALITY_INBOX_TASKS_ORDER.set(which);
        taskAdapter.sortBy(getComparator(which));
        searchAndFocus(presentElement);
    }

    public void searchAndFocus(String presentElement) {
        // didIFoundIt is set by this scan and must be checked before the position is used.
        int position = getPositionOnList(presentElement);

        if (didIFoundIt) {
            setSelectedTask(taskAdapter.getTask(position));
            // Selection moves immediately; the smooth scroll then brings the card to offsetItem
            // pixels below the top over 100 ms.
            lstTasks.setSelection(position);

            // smooth scroll to the element keeping a vertical offset from the top
            lstTasks.smoothScrollToPositionFromTop(position, this.offsetItem, 100);
        }
    }

    /**
     * Linear scan for the first card with that business id; when none matches it returns 0 with
     * didIFoundIt false.
     */
    protected int getPositionOnList(String presentElement) {
        int nPosition = 0;
        didIFoundIt = false;
        for (int i = 0, len = lstTasks.getCount(); i < len; i++) {
            if (taskAdapter.getTask(i).getBusinessId().equals(presentElement)) {
                didIFoundIt = true;
                nPosition = i;
                break;
            }
        }
        return nPosition;
    }

    /**
     * Each comparator delegates to a TaskPoint compare method; the distance-based ones read the
     * location field at comparison time, so a new position is used on the next sort. An unknown
     * position returns null.
     */
    private Comparator<TaskPoint> getComparator(int orderByPosition) {
        switch (orderByPosition) {
            case AlertDialogOrderOptions.ORDER_BY_PRIORITY_POSITION:
                return new Comparator<TaskPoint>() {
                    @Override
                    public int compare(TaskPoint giTaskPoint1, TaskPoint giTaskPoint2) {
                        return giTaskPoint1.comparePriorityBusinessId(giTaskPoint2);
                    }
                };
            case AlertDialogOrderOptions.ORDER_BY_DISTANCE_POSITION:
                return new Comparator<TaskPoint>() {
                    @Override
                    public int compare(TaskPoint giTaskPoint1, TaskPoint giTaskPoint2) {
                        return giTaskPoint1.compareDistanceBusinessId(giTaskPoint2, location);
                    }
                };
            case AlertDialogOrderOptions.ORDER_BY_TASK_TYPE_POSITION:
                return new Comparator<TaskPoint>() {
                    @Override
                    public int compare(TaskPoint giTaskPoint1, TaskPoint giTaskPoint2) {
                        return giTaskPoint1.compareTaskTypeBusinessId(giTaskPoint2);
                    }
                };
            case AlertDialogOrderOptions.ORDER_BY_DATE_DISTANCE_POSITION:
                return new Comparator<TaskPoint>() {
                    @Override
                    public int compare(TaskPoint giTaskPoint1, TaskPoint giTaskPoint2) {
                        return giTaskPoint1.compareDateDistance(giTaskPoint2, location);
                    }
                };
            case AlertDialogOrderOptions.ORDER_BY_DATE_PRIORITY_DISTANCE_POSITION:
                return new Comparator<TaskPoint>() {
                    @Override
                    public int compare(TaskPoint giTaskPoint1, TaskPoint giTaskPoint2) {
                        return giTaskPoint1.compareDatePriorityDistance(giTaskPoint2, location);
                    }
                };
            case AlertDialogOrderOptions.ORDER_BY_BUSINESS_ID_POSITION:
                return new Comparator<TaskPoint>() {
                    @Override
                    public int compare(TaskPoint giTaskPoint1, TaskPoint giTaskPoint2) {
                        return giTaskPoint1.compareBusinessIdTaskType(giTaskPoint2);
                    }
                };
            case AlertDialogOrderOptions.ORDER_BY_PRIORITY_DISTANCE_POSITION:
                return new Comparator<TaskPoint>() {
                    @Override
                    public int compare(TaskPoint giTaskPoint1, TaskPoint giTaskPoint2) {
                        return giTaskPoint1.comparePriorityDistance(giTaskPoint2, location);
                    }
                };

            case AlertDialogOrderOptions.ORDER_BY_WORK_ORDER_POSITION:
                return new Comparator<TaskPoint>() {
                    @Override
                    public int compare(TaskPoint giTaskPoint1, TaskPoint giTaskPoint2) {
                        return giTaskPoint1.compareWorkOrder(giTaskPoint2);
                    }
                };
        }
        return null;
    }

    /**
     * The dialog reports back through onFilterOptionsPositiveClick, which this activity
     * implements.
     */
    public void showPopupFilter() {
        FragmentManager fm = getFragmentManager();
        AlertDialogFilterOptions filterOptions = new AlertDialogFilterOptions();
        filterOptions.show(fm, "alert_dialog_filter_options");
    }

    /**
     * Clears the cache, reloads the filter state and reapplies it so the list is rebuilt with the
     * new criteria.
     */
    @Override
    public void onFilterOptionsPositiveClick() {
        taskManager.clearCachedTask();
        taskFilter.refresh();
        taskAdapter.setTaskFilter(taskFilter);
        refreshTaskList();
    }

    /**
     * Clears the search box and the search value, resets every filter and reloads; showToast only
     * controls the confirmation message.
     */
    public void cleanFilters(boolean showToast) {
        if (!upperSearchFilter.getText().equals("")) {
            upperSearchFilter.getText().clear();

            taskFilter.setTTSearchValue("");

            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(upperSearchFilter.getWindowToken(), 0);
        }
        // The same filter object stays attached to the adapter after cleaning, so later reloads
        // keep using it.
        taskFilter.clean();
        taskAdapter.setTaskFilter(taskFilter);
        refreshTaskList();
        if (showToast) {
            Toast.makeText(getApplicationContext(), getString(R.string.task_filters_removed), Toast.LENGTH_SHORT).show();
        }
    }

    // to search in cardList
    private void useTTSearchFilter(String value) {
        // Turns on text search with the typed value; the caller reloads the list.
        taskFilter.setByTTSearch(true);
        taskFilter.setTTSearchValue(value);
    }

    /**
     * Clearing the text here fires the box's text watcher again, which only repeats this reset on
     * empty text.
     */
    private void clearTTSearchFilter() {
        taskFilter.setByTTSearch(false);
        taskFilter.setTTSearchValue("");
        upperSearchFilter.getText().clear();
    }

    // tag panel
    public void showPopupTagFilter() {
        // The "activity" argument tells the tag dialog which screen opened it.
        AlertDialogTagFilterOptions filterTagOptions = new AlertDialogTagFilterOptions();
        Bundle b = new Bundle();
        b.putString("activity", "TasksActivity");
        FragmentManager fm = getFragmentManager();
        filterTagOptions.setArguments(b);
        filterTagOptions.show(fm, "alert_dialog_filter_options");
    }

    /**
     * Tag selections are not part of taskFilter, so a cache clear and reload is enough to apply
     * them.
     */
    public void onTagFilterOptionsPositiveClick() {
        taskManager.clearCachedTask();
        refreshTaskList();
    }

    /**
     * Tag filters are stored on the application, so they are cleared there, and then the list is
     * reloaded with the remaining filters.
     */
    public void cleanTagFilter(boolean showToast) {
        this.taskManager.clearCachedTask();
        this.app.cleanAllTagFilters();
        taskAdapter.setTaskFilter(taskFilter);
        refreshTaskList();
        if (showToast) {
            Toast.makeText(getApplicationContext(), getString(R.string.task_tag_filters_removed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignores further taps on the list for 500 ms, records the tapped card as current, and opens
     * it.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        GNATUtils.delayEnabledControl(l, 500);

        TaskPoint task = taskAdapter.getTask(position);
        order = settings.CENTRALITY_INBOX_TASKS_ORDER.get();

        if (order == ORDER_BY_BUSINESS_ID_POSITION) {
            getNextElementOnList(position);
        }

        // presentElement and saveElementPos are what nextAndMove and searchAndFocus later start
        // from.
        presentElement = elementByPos(position);
        saveElementPos = position;

        onOpenTask(task);
    }

    /**
     * Business id of the card at that position, through getTask and its out-of-range fallback.
     */
    public String elementByPos(int nPosition) {
        return taskAdapter.getTask(nPosition).getBusinessId();
    }

    /**
     * Returns the position of the card after nPosition, or nPosition itself on the last card.
     */
    private int getNextElementOnList(int nPosition) {
        int len = lstTasks.getAdapter().getCount();
        int nPositionToSearch;
        // With 5 cards, position 2 gives 3, while position 4 (the last) gives 4.
        nPositionToSearch = (len != nPosition + 1) ? nPosition + 1 : nPosition;
        String strElementToSearch = taskAdapter.getTask(nPositionToSearch).getBusinessId();
        // The id is looked up again, which also sets didIFoundIt for the caller.
        int nNewPosition = getPositionOnList(strElementToSearch);
        return nNewPosition;
    }

    /**
     * Opens the task's form only if the task still exists; otherwise it warns, clears the cache
     * and reloads so the stale card disappears.
     */
    private void onOpenTask(TaskPoint point) {
        // check existence of task
        if (taskManager.existsTaskById(point.getId()) == true) {
            setSelectedTask(point);
            Intent intent = new Intent(this, FormDataActivity.class);
            Bundle b = new Bundle();
            b.putString("access_from", "task");
            // The form record id is passed as "ID"; when the card has no record, the task is
            // reloaded by business id to find one, and "ID" is omitted if there is still none.
            if (point.getRecord() != null) {
                b.putLong("ID", point.getRecord().getId());
            } else {
                TaskPoint aux;
                try {
                    aux = taskManager.getTaskByBusinessId(point.getBusinessId());
                    if (aux != null && aux.getRecord() != null) {
                        b.putLong("ID", aux.getRecord().getId());
                    }
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
            }
            intent.putExtras(b);
            startActivity(intent);
        } else {
            Toast.makeText(this, "La tarea ya no existe.", Toast.LENGTH_LONG).show();
            taskManager.clearCachedTask();
            refreshTaskList();
        }
    }

    /**
     * Shows a quick action popup for the card with map and directions actions, plus a work-order
     * action when allowed; returns true in both branches to consume the long press.
     */
    private boolean onListItemLongClick(View v, final int position, long id) {
        final QuickAction qa = new QuickAction(v);
        final TaskPoint task = taskAdapter.getTask(position);
        // check existence cause it may have deleted
        if (taskManager.existsTaskById(task.getId())) {
            // Selecting the task first highlights the card and makes it the current card.
            setSelectedTask(task);
            String taskTitle = task.getTaskTypeDisplayName();
            String businessId = task.getBusinessId();
            String strPriority = getResources().getString(R.string.priority);
            String strPriorityCode = GNATUtils.getPriority(this, task.getPriority());
            String infoTitle = task.getSummary();
            LatLon latLon = new LatLon(task.getLatitude(), task.getLongitude());

            View.OnClickListener li = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    settings.SHOW_TASKS.set(true);
                }
            };
            // The popup caption has four lines: task type, business id, priority and summary.
            MapActivityActions.createDirectionsActions(qa, latLon, task, taskTitle + "\n" + businessId + "\n" + strPriority + ": " + strPriorityCode + "\n" + infoTitle, settings.getLastKnownMapZoom(), TasksActivity.this, true, li);

            WorkOrderManager workOrderMgr = app.getWorkOrderManager();
            // The work-order action is added only when executing work orders is allowed, the task
            // names a work order and that work order is stored.
            if (settings.ALLOWS_EXECUTION_WORK_ORDER.get() && task.getWorkOrder() != null && workOrderMgr.getWorkOrder(task.getWorkOrder()) != null) {
                ActionItem executeWorkOrder = new ActionItem();
                executeWorkOrder.setIcon(getResources().getDrawable(R.drawable.start_work_order_mode));
                executeWorkOrder.setTitle(getString(R.string.start_work_order_mode));
                executeWorkOrder.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GeneralMenuActions gma = new GeneralMenuActions(TasksActivity.this);
                        gma.startWorkOrderMode(workOrderMgr.getWorkOrder(task.getWorkOrder()));
                        qa.dismiss();
                    }
                });
                // Index 0 puts the work-order action first in the popup.
                qa.addActionItem(executeWorkOrder, 0);
            }
            qa.show();
        } else {
            Toast.makeText(this, "La tarea ya no existe.", Toast.LENGTH_LONG).show();
            taskManager.clearCachedTask();
            refreshTaskList();
        }
        return true;
    }

    /**
     * Makes the task current, recomputes its list position and redraws so the highlight moves; a
     * null task changes nothing.
     */
    private void setSelectedTask(TaskPoint point) {
        if (point != null) {
            selectedTask = point;
            presentElement = selectedTask.getBusinessId();
            saveElementPos = getPositionOnList(presentElement);
            if (selectedTask != null) {
                taskAdapter.notifyDataSetChanged();
            }
        }
    }

    private void rejectedTaskDialog(final int position) {
        openTaskStateReasonDialog(position, "rejected");
    }

    private void stopTaskDialog(final int position) {
        openTaskStateReasonDialog(position, "stopped");
    }

    /**
     * Asks for a comment and then sets the card's task to "rejected" or "stopped"; any other state
     * returns before a dialog is built.
     */
    private void openTaskStateReasonDialog(final int position, String state) {
        final TaskPoint task = taskAdapter.getTask(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        // The toast text defaults to the reject message and switches to the suspend message for
        // "stopped".
        String toastMessage = getString(R.string.msg_reject_task);
        if (state.equals("rejected")) {
            builder.setTitle(R.string.reject_task);
        } else {
            if (state.equals("stopped")) {
                builder.setTitle(R.string.stop_task);
                toastMessage = getString(R.string.msg_suspend_task);
            } else {
                return;
            }
        }

        // Inflated with lstTasks as parent only for layout parameters; the view is not attached to
        // the list.
        View v = this.getLayoutInflater().inflate(R.layout.change_task_state_dialog, lstTasks, false);
        final EditText editaComentario = v.findViewById(R.id.comment);
        Button btnOk = v.findViewById(R.id.btnYes);
        Button btnCancel = v.findViewById(R.id.btnCancel);

        builder.setCancelable(true);
        builder.setView(v);
        final AlertDialog alert = builder.show();
        final String toastMessageHelp = toastMessage;
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment is stored with the new state; the toast, formatted with the business
                // id, appears only on success, while the dialog closes either way.
                if (taskAdapter.setStatusTask(position, state, editaComentario.getText().toString())) {
                    Toast.makeText(TasksActivity.this, MessageFormat.format(toastMessageHelp, task.getBusinessId()), Toast.LENGTH_LONG).show();
                }
                alert.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        editaComentario.requestFocus();
    }

    /**
     * Adapter that reloads, sorts and trims the task list, and binds each card's fields and state
     * buttons.
     */
    class TaskAdapter extends ArrayAdapter<TaskPoint> {
        /**
         * List given to the ArrayAdapter constructor; getTask and getPositionFromId read positions
         * from it.
         */
        private List<TaskPoint> sourceTasks;
        /**
         * Filter used only for the result-quantity limit; null means no limit.
         */
        private TaskFilter taskFilter = null;
        /**
         * Current sort order, replaced by sortBy.
         */
        private Comparator<TaskPoint> comparator;

        public TaskAdapter(List<TaskPoint> taskPoints, Comparator<TaskPoint> c) {
            super(TasksActivity.this, R.layout.task_list_item, taskPoints);
            this.comparator = c;
            // Loads, sorts and filters straight away so the list is ready before it is attached to
            // the view.
            setTasks(taskPoints);
        }

        public void setTaskFilter(TaskFilter filter) {
            this.taskFilter = filter;
        }

        public void setTasks(List<TaskPoint> taskPoints) {
            this.sourceTasks = taskPoints;
            synchronizeTasks();
        }

        public void sort() {
            super.sort(comparator);
        }

        /**
         * With a quantity limit active, a plain sort would only reorder the kept cards, so the
         * full set is reloaded and cut again in the new order; e.g. with a limit of 5 the first
         * five under the new order are kept.
         */
        public void sortBy(Comparator<TaskPoint> comparator) {
            this.comparator = comparator;
            if (this.taskFilter != null && this.taskFilter.getByTaskQuantity() && this.taskFilter.getTaskQuantitySelectedItem() != -1) {
                synchronizeTasks();
            } else this.sort();
        }

        /**
         * Scans the whole list and returns the last index holding that id, or -1 when none does.
         */
        public int getPositionFromId(long id) {
            int posicion = -1;
            for (int i = 0; i < sourceTasks.size(); i++) {
                if (sourceTasks.get(i).getId() == id) {
                    posicion = i;
                }
            }
            return posicion;
        }

        /**
         * Stores the new state with the current position, runs side effects for some states, and
         * reloads the list whatever the outcome.
         */
        public boolean setStatusTask(int position, String state, String comment) {
            boolean response = false;
            try {
                TaskPoint task = getTask(position);
                response = taskManager.updateStateTaskById(task.getId(), state, comment, GNATUtils.getActualPointLocation(TasksActivity.this));
                // Starting a task ends any route being calculated or followed, restores the
                // previous application mode and reloads target points, then broadcasts a
                // stop-service action.
                if (response && state.equals("started")) {
                    OsmandApplication app = TasksActivity.this.app;
                    RoutingHelper routingHelper = app.getRoutingHelper();
                    if (routingHelper.isRouteCalculated() || routingHelper.isFollowingMode() || routingHelper.isRouteBeingCalculated()) {
                        routingHelper.setFinalAndCurrentLocation(null, new ArrayList<>(), null, routingHelper.getCurrentGPXRoute());
                        settings.APPLICATION_MODE.set(settings.PREV_APPLICATION_MODE.get());
                        app.getTargetPointsHelper().forceReadFromSettings(settings);
                    }

                    Intent serviceTerminate = new Intent("OSMAND_STOP_SERVICE_ACTION");
                    LocalBroadcastManager.getInstance(TasksActivity.this).sendBroadcast(serviceTerminate);
                }
                // A successful change to any of these six states starts a sync when SyncService is
                // running.
                if (response && (state.equals("accepted") || state.equals("started") || state.equals("completed") || state.equals("stopped") || state.equals("rejected") || state.equals("return_to_sender"))) {
                    if (GNATUtils.isServiceRunning(TasksActivity.this, "com.zenlavan.SyncService")) {
                        new GeneralMenuActions(TasksActivity.this).onSyncNow();
                    }
                }
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
            // Reloaded even after a failure or parse error, so the cards show the stored state.
            synchronizeTasks();
            return response;
        }

        // Recarga las tareas del adaptador desde el administrador de tareas
        public void synchronizeTasks() {
            // Rebuilds from scratch: reload, sort, drop route-mode work orders, keep only
            // card-mode ids, then cut to the quantity limit.
            clear();
            addAll(getTasksForAdapter());
            sort();
            // Notifies early only if route-mode tasks were removed; the closing notify covers
            // every case anyway.
            if (filterByMode()) {
                notifyDataSetChanged();
            }

            // Loop below walks from the end so removing a card never shifts the indices still to
            // be checked.
            List<Long> idList = taskManager.getTaskIdsForCardUsageMode();

            // Elimina las tareas que no se deben mostrar
            for (int i = this.getCount() - 1; i >= 0; i--) {
                if (!idList.contains(getItem(i).getId())) {
                    remove(getItem(i));
                }
            }

            // Filtro de la lista por cantidad de rsultados.
            TaskFilter filter = this.taskFilter;
            // The limit applies only with quantity filtering on and an item chosen; -1 means no
            // choice.
            if (filter != null && filter.getByTaskQuantity() && filter.getTaskQuantitySelectedItem() != -1) {
                // Suspends per-removal notifications; the closing notifyDataSetChanged sends one
                // and turns them back on in ArrayAdapter.
                this.setNotifyOnChange(false);

                // Removes every index at or above the limit; with 12 cards and a limit of 5,
                // indices 11 down to 5 go and 0 to 4 stay, in sorted order.
                for (int i = this.getCount() - 1; i >= 0; i--) {
                    if (i >= filter.getTaskQuantityValue()) {
                        remove(getItem(i));
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Removes tasks whose work order is in "route" mode, walking backwards, and reports
         * whether any were removed.
         */
        private boolean filterByMode() {
            boolean filtered = false;

            WorkOrderManager workOrderManager = app.getWorkOrderManager();

            // remove the tasks whose work order is in route mode
            for (int i = this.getCount() - 1; i >= 0; i--) {
                String workOrder = getItem(i).getWorkOrder();

                if (workOrder != null) {
                    // Tasks without a work order are never removed here.
                    if (workOrderManager.checkWorkModeForFilter(workOrder, "route")) {
                        remove(getItem(i));
                        filtered = true;
                    }
                }
            }

            return filtered;
        }

        /**
         * Returns the card at the position; an out-of-range position is logged and answered with
         * the first card.
         */
        public TaskPoint getTask(int position) {
            try {
                return sourceTasks.get(position);
            } catch (IndexOutOfBoundsException iobe) {
                Log.w("GNAT Mobile", "Listado de tareas con diferente tamaño al inicial, se devuelve la posición 0");
                return sourceTasks.get(0);
            }
        }

        /**
         * Binds one state button of a card: finds it in the row, installs the click flow for the
         * target state and applies the custom caption when one was loaded.
         */
        private Button getButtonAndSetListener(final TaskPoint task, final View row, final int position, int buttonId, final String state, final int toastMsgId, String buttonText) {
            Button btn = row.findViewById(buttonId);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disables the button for 500 ms against double taps.
                    GNATUtils.delayEnabledControl(v, 500);
                    // Rejecting always asks for a reason; stopping asks only when
                    // CENTRALITY_STOP_TASK_FORCE_REASON is on, otherwise it is applied directly.
                    if (state.equals("rejected")) {
                        rejectedTaskDialog(position);
                    } else {
                        if (state.equals("stopped") && settings.CENTRALITY_STOP_TASK_FORCE_REASON.get()) {
                            stopTaskDialog(position);
                        } else {
                            // Completion needs confirmation in a non-cancelable dialog; other
                            // states are applied directly.
                            if (state.equals("completed")) {
                                AlertDialog.Builder builderRegistrarAction = new AlertDialog.Builder(TasksActivity.this, R.style.CustomRoundAlertDialog);

                                View promptView = LayoutInflater.from(TasksActivity.this).inflate(R.layout.activity_dialog_two_buttons, null);
                                builderRegistrarAction.setView(promptView);
                                builderRegistrarAction.setTitle(getResources().getString(R.string.dialog_confirm_complete_title));
                                builderRegistrarAction.setMessage(getResources().getString(R.string.dialog_confirm_complete_messsage));
                                builderRegistrarAction.setCancelable(false);

                                Button btnYes = promptView.findViewById(R.id.btnYes);
                                Button btnCancel = promptView.findViewById(R.id.btnCancel);

                                final AlertDialog alertRegistrarAction = builderRegistrarAction.show();

                                btnYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // On success the finished card becomes current and the
                                        // list moves to the next card; on cancel only a message is
                                        // shown.
                                        boolean setStatusTask = setStatusTask(position, state, null);

                                        if (setStatusTask) {
                                            Toast.makeText(app, MessageFormat.format(getString(toastMsgId), task.getBusinessId()), Toast.LENGTH_SHORT).show();
                                            saveElementPos = position;
                                            nextAndMove();
                                        }
                                        alertRegistrarAction.dismiss();
                                    }
                                });
                                btnCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_confirm_complete_cancelation), Toast.LENGTH_SHORT).show();
                                        alertRegistrarAction.dismiss();
                                    }
                                });


                            } else {
                                // A started task is opened right away so work on its form can
                                // begin.
                                boolean setStatusTask = setStatusTask(position, state, null);

                                if (setStatusTask) {
                                    Toast.makeText(app, MessageFormat.format(getString(toastMsgId), task.getBusinessId()), Toast.LENGTH_SHORT).show();
                                    if (state.equals("started")) {
                                        onOpenTask(task);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            if (buttonText != null) {
                btn.setText(buttonText);
            }
            return btn;
        }

        /**
         * Reuses a recycled row through its ViewHolderTask, then fills every field, colour, font
         * and button from the task, resetting each because a recycled row keeps the previous
         * task's values.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = null;
            ViewHolderTask holder;
            // A new row is inflated and its views are looked up once, then kept in the tag for
            // reuse.
            if (convertView == null) {
                row = TasksActivity.this.getLayoutInflater().inflate(R.layout.task_list_item, parent, false);
                holder = new ViewHolderTask();
                holder.checkBox = row.findViewById(R.id.checkBox);
                holder.layoutCheckBox =  row.findViewById(R.id.layoutCheckBox);
                holder.layout_large = row.findViewById(R.id.layout_large);
                holder.businessId = row.findViewById(R.id.lblBusinessId);
                holder.tag = row.findViewById(R.id.lblTag);
                holder.priority = row.findViewById(R.id.lblPriority);
                holder.depends = row.findViewById(R.id.lblDepends);
                holder.workOrder = row.findViewById(R.id.lblWorkOrder);
                holder.workOrderStep = row.findViewById(R.id.lblWorkOrderStep);
                holder.joinedTasks = row.findViewById(R.id.lblJoinedTasks);
                holder.taskType = row.findViewById(R.id.lblTaskType);
                holder.summary = row.findViewById(R.id.lblSummary);
                holder.dispatcherComments = row.findViewById(R.id.lblDispatcherComments);
                holder.scheduledBegin = row.findViewById(R.id.lblScheduledBegin);
                holder.dueTime = row.findViewById(R.id.lblDueTime);
                holder.state = row.findViewById(R.id.lblStatus);
                holder.textToSearchReference = row.findViewById(R.id.lblTextToSearchReference);
                holder.textToSearch = row.findViewById(R.id.lblTextToSearch);
                holder.address = row.findViewById(R.id.lblAddress);
                holder.distance = row.findViewById(R.id.lblDistance);
                holder.authCode = row.findViewById(R.id.lblAuthCode);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolderTask) row.getTag();
            }

            // Taken from sourceTasks by position, the same source the button listeners use.
            TaskPoint task = getTask(position);

            // Buttons are rebound on every call because a recycled row may now show another
            // position.
            final Button btnAccept = getButtonAndSetListener(task, row, position, R.id.btnAccept, "accepted", R.string.msg_accept_task, labelAcceptBtn);
            final Button btnStart = getButtonAndSetListener(task, row, position, R.id.btnStart, "started", R.string.msg_start_task, labelStartBtn);
            final Button btnFinalize = getButtonAndSetListener(task, row, position, R.id.btnFinalize, "completed", R.string.msg_finalize_task, labelFinalizeBtn);
            final Button btnReject = getButtonAndSetListener(task, row, position, R.id.btnReject, "rejected", R.string.msg_reject_task, labelRejectBtn);
            final Button btnStop = getButtonAndSetListener(task, row, position, R.id.btnStop, "stopped", R.string.msg_suspend_task, labelStopBtn);

            holder.state.setText(task.getDisplayState(app));

            // define drawable
            int resourceToUse = 0;
            // New tasks get the new icon, closed states the sync icon, and every other state the
            // plain task icon.
            if (task.getState().equals("assigned")) {
                resourceToUse = R.drawable.ic_task_new;
            } else {
                resourceToUse = (task.getState().equals("completed")
                        || task.getState().equals("rejected")
                        || task.getState().equals("return_to_sender")) ?
                        R.drawable.ic_task_sync : R.drawable.ic_task;
            }

            holder.checkBox.setButtonDrawable(resourceToUse);
            // Ticking a card selects it; unticking clears the selection and redraws.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox checkBox = (CheckBox) view;
                    final boolean checked = checkBox.isChecked();
                    if (checked) {
                        setSelectedTask(task);
                    } else {
                        selectedTask = null;
                        notifyDataSetChanged();
                    }
                }
            });
            final CheckBox cb = holder.checkBox;

            // Tapping the checkbox area toggles the box first, then applies the same select or
            // clear logic as a direct tap.
            holder.layoutCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cb.toggle();
                    final boolean checked = cb.isChecked();
                    if (checked) {
                        setSelectedTask(task);
                    } else {
                        selectedTask = null;
                        notifyDataSetChanged();
                    }
                }
            });

            holder.businessId.setText("" + task.getBusinessId());

            SpannableString taskTags = taskManager.getTaskTags(task.getId());

            // Tags are shown unless empty or containing the "no tag" checkbox text.
            if (taskTags.length() > 0 && !taskTags.toString().contains(getString(R.string.no_tag_checkbox))) {
                holder.tag.setText(taskTags);
                holder.tag.setVisibility(View.VISIBLE);
            } else {
                holder.tag.setText("");
                holder.tag.setVisibility(View.GONE);
            }


            GNATUtils.setFormatPriorityTextView(getApplicationContext(), holder.priority, task.getPriority());

            if (task.getAuthCode() != null && task.getAuthCode().trim().length() > 0) {
                holder.authCode.setText(getString(R.string.authorization_code) + ": " + task.getAuthCode());
                holder.authCode.setVisibility(View.VISIBLE);
            } else {
                holder.authCode.setText("");
                holder.authCode.setVisibility(View.GONE);
            }

            ArrayList businessIdsJoinedTasks = taskManager.getBusinessIdsJoinedTasks(task);
            if (businessIdsJoinedTasks.isEmpty() == true) {
                holder.joinedTasks.setText("");
                holder.joinedTasks.setVisibility(View.GONE);
            } else {
                // ArrayList.toString gives the bracketed list, e.g. "[A1, B2]".
                String aux = businessIdsJoinedTasks.toString();
                holder.joinedTasks.setText(getString(R.string.joined_tasks) + ": " + aux);
                holder.joinedTasks.setVisibility(View.VISIBLE);
            }

            // The task type is hidden when its display name is the literal text "null".
            if (!task.getTaskTypeDisplayName().equals("null")) {
                holder.taskType.setText(task.getTaskTypeDisplayName());
                holder.taskType.setVisibility(View.VISIBLE);
            } else {
                holder.taskType.setText("");
                holder.taskType.setVisibility(View.GONE);
            }

            if (task.getSummary() != null) {
                holder.summary.setText(GNATUtils.getFirstLine(task.getSummary()));
                holder.summary.setVisibility(View.VISIBLE);
            } else {
                holder.summary.setText("");
                holder.summary.setVisibility(View.GONE);
            }

            if (task.getDispatcherComments() != null) {
                holder.dispatcherComments.setText(GNATUtils.getFirstLine(task.getDispatcherComments()));
                holder.dispatcherComments.setVisibility(View.VISIBLE);
            } else {
                holder.dispatcherComments.setText("");
                holder.dispatcherComments.setVisibility(View.GONE);
            }

            if (task.getScheduledBegin() != null) {
                holder.scheduledBegin.setText(GNATUtils.calendarDateTimeToDisplayString(task.getScheduledBegin()) + " (" + getString(R.string.scheduled_begin) + ")");
                holder.scheduledBegin.setVisibility(View.VISIBLE);
            } else {
                holder.scheduledBegin.setText("");
                holder.scheduledBegin.setVisibility(View.GONE);
            }

            if (task.getDueTime() != null) {
                holder.dueTime.setText(GNATUtils.calendarDateTimeToDisplayString(task.getDueTime()) + " (" + getString(R.string.expiration) + ")");
                holder.dueTime.setVisibility(View.VISIBLE);
            } else {
                holder.dueTime.setText("");
                holder.dueTime.setVisibility(View.GONE);
            }

            if (task.getDepends() != null) {
                holder.depends.setText(MessageFormat.format(getString(R.string.dependencies), task.getDepends()));
                holder.depends.setVisibility(View.VISIBLE);
            } else {
                holder.depends.setText("");
                holder.depends.setVisibility(View.GONE);
            }

            if (task.getWorkOrder() != null) {
                holder.workOrder.setText(MessageFormat.format(getString(R.string.work_order), task.getWorkOrder()));
                holder.workOrder.setVisibility(View.VISIBLE);
            } else {
                holder.workOrder.setText("");
                holder.workOrder.setVisibility(View.GONE);
            }

            if (task.getTextToSearch() != null) {
                holder.textToSearch.setText(task.getTextToSearch());
                holder.textToSearchReference.setVisibility(View.VISIBLE);
                holder.textToSearch.setVisibility(View.VISIBLE);
            } else {
                holder.textToSearch.setText("");
                holder.textToSearchReference.setVisibility(View.GONE);
                holder.textToSearch.setVisibility(View.GONE);
            }

            // A step of 0 counts as no step and hides the line.
            if (task.getWorkOrderStep() != 0) {
                holder.workOrderStep.setText(MessageFormat.format(getString(R.string.wo_step), task.getWorkOrderStep()));
                holder.workOrderStep.setVisibility(View.VISIBLE);
            } else {
                holder.workOrderStep.setText("");
                holder.workOrderStep.setVisibility(View.GONE);
            }

            // Backgrounds:
            if (task.getState().equals("assigned")) {
                // New tasks use a background that depends on being scheduled and bold text;
                // started tasks use their own background and bold; all other states use regular
                // text.
                if (task.getScheduledBegin() != null) {
                    row.setBackgroundColor(getResources().getColor(R.color.background_new_scheduled_task));
                } else {
                    row.setBackgroundColor(getResources().getColor(R.color.background_new_task));
                }

                holder.priority.setTypeface(null, Typeface.BOLD);
                holder.taskType.setTypeface(null, Typeface.BOLD);
                holder.summary.setTypeface(null, Typeface.BOLD);
                holder.dispatcherComments.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.scheduledBegin.setTypeface(null, Typeface.BOLD);
                holder.dueTime.setTypeface(null, Typeface.BOLD);
                holder.businessId.setTypeface(null, Typeface.BOLD);
                holder.textToSearchReference.setTypeface(null, Typeface.BOLD);
                holder.textToSearch.setTypeface(null, Typeface.BOLD);
                holder.address.setTypeface(null, Typeface.BOLD);
                holder.distance.setTypeface(null, Typeface.BOLD);
                holder.depends.setTypeface(null, Typeface.BOLD);
                holder.workOrder.setTypeface(null, Typeface.BOLD);
                holder.workOrderStep.setTypeface(null, Typeface.BOLD);
            } else {
                if (task.getState().equals("started")) {
                    row.setBackgroundColor(getResources().getColor(R.color.background_started_task));

                    holder.priority.setTypeface(null, Typeface.BOLD);
                    holder.taskType.setTypeface(null, Typeface.BOLD);
                    holder.summary.setTypeface(null, Typeface.BOLD);
                    holder.dispatcherComments.setTypeface(null, Typeface.BOLD_ITALIC);
                    holder.scheduledBegin.setTypeface(null, Typeface.BOLD);
                    holder.dueTime.setTypeface(null, Typeface.BOLD);
                    holder.businessId.setTypeface(null, Typeface.BOLD);
                    holder.textToSearchReference.setTypeface(null, Typeface.BOLD);
                    holder.textToSearch.setTypeface(null, Typeface.BOLD);
                    holder.address.setTypeface(null, Typeface.BOLD);
                    holder.distance.setTypeface(null, Typeface.BOLD);
                    holder.depends.setTypeface(null, Typeface.BOLD);
                    holder.workOrder.setTypeface(null, Typeface.BOLD);
                    holder.workOrderStep.setTypeface(null, Typeface.BOLD);
                } else {
                    // Accepted, stopped and closed tasks share these colours, with scheduled ones
                    // set apart.
                    if (task.getScheduledBegin() != null) {
                        row.setBackgroundColor(getResources().getColor(R.color.background_acepted_scheduled_task));
                    } else {
                        row.setBackgroundColor(getResources().getColor(R.color.background_old_task));
                    }

                    holder.priority.setTypeface(null, Typeface.NORMAL);
                    holder.taskType.setTypeface(null, Typeface.NORMAL);
                    holder.summary.setTypeface(null, Typeface.NORMAL);
                    holder.dispatcherComments.setTypeface(null, Typeface.ITALIC);
                    holder.scheduledBegin.setTypeface(null, Typeface.NORMAL);
                    holder.dueTime.setTypeface(null, Typeface.NORMAL);
                    holder.businessId.setTypeface(null, Typeface.NORMAL);
                    holder.textToSearchReference.setTypeface(null, Typeface.NORMAL);
                    holder.textToSearch.setTypeface(null, Typeface.NORMAL);
                    holder.address.setTypeface(null, Typeface.NORMAL);
                    holder.distance.setTypeface(null, Typeface.NORMAL);
                    holder.depends.setTypeface(null, Typeface.NORMAL);
                    holder.workOrder.setTypeface(null, Typeface.NORMAL);
                    holder.workOrderStep.setTypeface(null, Typeface.NORMAL);
                }
            }

            // The selected card overrides the state background with orange and shows its checkbox
            // ticked; every other card is unticked.
            if (selectedTask != null && selectedTask.getBusinessId().equals(task.getBusinessId())) {
                row.setBackgroundColor(getResources().getColor(R.color.color_orange));
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            // Tapping the card body opens the task; a long press opens the quick actions, as a
            // long press on the list does.
            holder.layout_large.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOpenTask(task);
                }
            });

            holder.layout_large.setOnLongClickListener(v -> {
                TasksActivity.this.onListItemLongClick(v, position, 1L);
                return true;
            });

            holder.address.setText(task.getAddress());

            // Without a known location the distance line is hidden.
            if (location != null) {
                // Straight-line distance in metres, truncated to an int before formatting.
                int distance = (int) MapUtils.getDistance(task.getLatitude(), task.getLongitude(), location.getLatitude(), location.getLongitude());
                holder.distance.setText(MessageFormat.format(getApplicationContext().getString(R.string.distance_task), OsmAndFormatter.getFormattedDistance(distance, (ClientContext) TasksActivity.this.getApplication())));
                holder.distance.setVisibility(View.VISIBLE);
            } else {
                holder.distance.setVisibility(View.GONE);
            }

            // All five buttons start hidden so a recycled row shows only those the current state
            // turns on.
            btnAccept.setVisibility(View.GONE);
            btnStart.setVisibility(View.GONE);
            btnFinalize.setVisibility(View.GONE);
            btnReject.setVisibility(View.GONE);
            btnStop.setVisibility(View.GONE);

            // check for flag accepted with restriction
            boolean awr = settings.CENTRALITY_TASK_ACCEPTED_WITH_RESTRICTION.get();
            // awr is the accepted-with-restriction setting; it tightens accepting and changes how
            // stopped tasks restart.
            String state = task.getState();
            if (state.equals("assigned")) {
                btnAccept.setVisibility(View.VISIBLE);
                boolean canAcceptOrReject = taskManager.canAcceptOrRejectTask(task);
                // With awr off, accept is enabled when canAcceptOrReject holds; with awr on,
                // canAcceptTask must hold as well.
                boolean enabled = canAcceptOrReject && ((!awr) || ((awr && taskManager.canAcceptTask(task))));

                btnAccept.setEnabled(enabled);
                buttonEnableDisableEffect(btnAccept, enabled);

                // Reject is shown only if the task allows rejection and is enabled under the same
                // rule as accept, without the restriction check.
                if (task.isRejectionAllowed()) {
                    btnReject.setVisibility(View.VISIBLE);
                    btnReject.setEnabled(canAcceptOrReject);
                }
            } else if (state.equals("accepted")) {
                // Se valida si se puede iniciar para habilitar el boton.
                btnStart.setVisibility(View.VISIBLE);
                // Accepted tasks offer only start, enabled when the task manager allows starting.
                boolean canStartTask = taskManager.canStartTask(task);
                btnStart.setEnabled(canStartTask);
                buttonEnableDisableEffect(btnStart, canStartTask);
            } else if (state.equals("rejected")) {
            } else if (state.equals("started")) {
                // Finish appears only once the form record has been validated; when the card has
                // no record, the task is reloaded by business id to check its record.
                TaskPoint workingTask = null;
                if (task.getRecord() != null) {
                    if (task.getRecord().hasBeenValidated()) {
                        btnFinalize.setVisibility(View.VISIBLE);
                    }
                } else {
                    try {
                        workingTask = taskManager.getTaskByBusinessId(task.getBusinessId());
                        if (workingTask != null) {
                            if (workingTask.getRecord() != null && workingTask.getRecord().hasBeenValidated()) {
                                btnFinalize.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                }
                // Si tiene la opcion de stop tarea permitida entonces siempre es viisble la opcion de pausa
                if (task.isStopAllowed()) {
                    // Stop is shown for started tasks that allow stopping, whether or not the form
                    // is validated.
                    btnStop.setVisibility(View.VISIBLE);
                }
            } else if (state.equals("stopped")) {
                // Se valida si se puede aceptar o iniciar para habilitar el boton.
                btnStart.setVisibility(View.VISIBLE);
                // Resuming a stopped task needs canStartTask when awr is off, and canAcceptTask
                // when it is on.
                boolean enabled = (!awr && taskManager.canStartTask(task)) || (awr && taskManager.canAcceptTask(task));
                btnStart.setEnabled(enabled);
                buttonEnableDisableEffect(btnStart, enabled);
            } else if (state.equals("completed")) {
            }

            // Joined tasks stay in the adapter, so positions still match, but their row is
            // collapsed to 1 px and made invisible.
            if (taskManager.isJoinedTask(task)) {
                row.setVisibility(View.INVISIBLE);
                row.getLayoutParams().height = 1;
            } else {
                // Height is restored for other tasks because a recycled row may have been
                // collapsed.
                row.setVisibility(View.VISIBLE);
                row.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            return row;
        }

        /**
         * Marks a disabled button with a foreground overlay and restores the normal overlay
         * otherwise.
         */
        private void buttonEnableDisableEffect(Button button, boolean isEnabled) {
            if (!isEnabled) {
                button.setForeground(getResources().getDrawable(R.drawable.task_button_disabled_effect));
            } else {
                button.setForeground(getResources().getDrawable(R.drawable.task_button_enabled_effect));
            }
        }

        /**
         * Views of one card row, looked up once at inflation and reused while the row is recycled.
         */
        private class ViewHolderTask {
            RelativeLayout layout_large;
            RelativeLayout layoutCheckBox;
            CheckBox checkBox;
            TextView priority;
            TextView depends;
            TextView workOrder;
            TextView workOrderStep;
            TextView businessId;
            TextView tag;
            TextView joinedTasks;
            TextView taskType;
            TextView summary;
            TextView dispatcherComments;
            TextView scheduledBegin;
            TextView dueTime;
            TextView state;
            TextView textToSearchReference;
            TextView textToSearch;
            TextView address;
            TextView distance;
            TextView authCode;
        }
    }
}
