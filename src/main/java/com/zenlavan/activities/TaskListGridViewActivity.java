/*
 * Shows the tasks of the work order named in settings as a sortable, filterable grid in a
 * RecyclerView, and lets the crew close the order or create a new task on the spot. Every change
 * goes through refreshView, which rebuilds taskPointArray from TaskManager using the shared
 * TaskFilter, reapplies the sort stored in settings through refreshOrder, binds a new
 * GridViewAdapter and recounts finished and remaining tasks. Search text, the pending-only toggle,
 * the filter dialogs, header clicks, a local broadcast and lifecycle callbacks all feed that same
 * path. Creating a task is a chain of calls: the entry dialog, the map picker started for a
 * result, a confirmation dialog in onActivityResult, and then createTaskFromDocumentType, with the
 * pending values kept in fields that survive recreation. When no incomplete tasks remain, the
 * work-order settings are cleared and the screen exits to the main menu.
 */
package com.zenlavan.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavan.FormManager;
import com.zenlavan.GNATUtils;
import com.zenlavan.PointLocation;
import com.zenlavan.RemoteDocumentType;
import com.zenlavan.TaskFilter;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.adapters.GridViewAdapter;
import com.zenlavan.db.table.CrewMemberManager;
import com.zenlavan.db.table.RemoteTaskTypeDef;
import com.zenlavan.db.table.RemoteTaskTypeDefManager;
import com.zenlavan.db.table.TranslationManager;
import com.zenlavan.db.table.UserActivityLog;
import com.zenlavan.db.table.WorkOrder;
import com.zenlavan.db.table.WorkOrderManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.PermissionHelper;
import com.zenlavan.views.AlertDialogFilterOptions;
import com.zenlavan.views.AlertDialogTagFilterOptions;
import com.zenlavan.widget.GeneralMenu;
import com.zenlavan.widget.GeneralMenuActions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.OsmandIntents;

import use.net.osmand.osm.LatLon;
import use.net.osmand.plus.OsmandSettings;

/**
 * Acts as the adapter's event sink through onItemClicked and as the filter dialog's positive-click
 * listener, so both call back into this activity to show row details or rebuild the list.
 */
public class TaskListGridViewActivity extends Activity implements AlertDialogFilterOptions.AlertPositiveFilterOptionsListener, GridViewAdapter.GridViewAdapterEvents {

    /**
     * Request code for the map picker started by getCoordinatesManuallyToNewTask; onActivityResult
     * matches it to read the picked coordinates.
     */
    public static final int REQUEST_MAP_CODE = 1913;
    /**
     * Prefix of business IDs made by getNewBusinessId for tasks created here, giving IDs of the
     * form mb-<device id>-<milliseconds>.
     */
    public static final String REMOTE_TASK_BUSINESS_ID_PREFIX = "mb-";
    /**
     * Per-column width in pixels, set by adjustColumnWidth only on screens wider than 480 dp;
     * being static it outlives an instance until onDestroy resets it to 0.
     */
    public static int columnWidth;// TABLE COLUMN SIZES FOR All DEVICES
    private GridViewAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Rows currently shown, in display order; refreshListContent replaces it on every refresh, the
     * header sorts reorder it in place, and the work-order-step sort swaps in the list that
     * TaskPoint returns.
     */
    ArrayList<TaskPoint> taskPointArray=new ArrayList<>();
    /**
     * Adapter index of the first fully visible row, saved on pause and before broadcast refreshes
     * so that refreshView can scroll back to it.
     */
    private int lastFirstVisiblePosition;
    private OsmandSettings settings;
    /**
     * Current sort code, persisted to CENTRALITY_TASK_GRID_ORDER_SELECTION: 1 and 2 are business
     * ID descending and ascending, 3 and 4 address, 5 and 6 the display column, 9 and 10 the
     * work-order step.
     */
    private int orderSelection;
    /**
     * Direction flags per sortable column: true means the last sort on that column was ascending,
     * so the next click sorts descending; refreshOrder presets them so a stored order is
     * reproduced.
     */
    private Boolean businessIdASC;
    private Boolean addressASC;
    private Boolean ttsDisplayColumnNameASC;
    private Boolean addressOthersASC;
    private Boolean workOrderStepASC;
    private TextView businessId;
    private TextView addressStreet;
    private TextView addressNumber;
    private TextView addressOthers;
    private TextView ttsDisplayColumnName;
    private TextView  workOrderStep;
    private OsmandApplication app;
    private EditText searchTask;
    /**
     * Search box text as of the last list rebuild; while it is non-empty refreshView does not
     * scroll back to the saved position.
     */
    private String searchTaskText;
    private TextView fullDataOnLongClic;
    private ImageView QRBtn;
    private FormManager formManager;
    /**
     * Pending values for the task being created, held between the entry dialog and the map result;
     * onSaveInstanceState stores them so they survive recreation while the map activity is in
     * front.
     */
    private RemoteDocumentType createDocumentType;
    private String createAuthorizationCode;
    private String createSummary;
    /**
     * Coordinates picked on the map for the pending task; reset to null each time the map picker
     * is started.
     */
    private LatLon returnedLatLon;
    private ImageView tagFilterBtn;
    private ImageView tagFilterBtnRemove;
    private ImageView filterBtn;
    private ImageView filterRemoveBtn;
    private Button clearSearchBtn;
    private ToggleButton pendingTasksToggleBtn;
    private WorkOrderManager workOrderManager;
    private String workOrderName;
    private WorkOrder workOrder;
    private Boolean strictOrder;
    private RemoteTaskTypeDefManager remoteTaskTypeDefManager;
    /**
     * Remote task type configured for the work order, refreshed by showAddRemoteTaskButton and
     * read when the add-task button is tapped.
     */
    private String currentRemoteTaskType;
    private FloatingActionButton btnSendTasks;
    private FloatingActionButton btnRemoteTasks;
    private FrameLayout frameLayoutFloatingBtnSendTasks;
    private FrameLayout frameLayoutFloatingBtnRemoteTasks;
    private TextView finalizedTasksResult;
    private TextView remainingTasksResult;
    private ImageView sendTasksSymbol;
    private ImageView remoteTaksSymbol;
    /**
     * Header text for the display column: the work order's TTS column name, or the address_others
     * string when none is configured; also labels that field in the long-press detail line.
     */
    private String columnName="";
    /**
     * Extra pixels given to the street column: 10 sp converted once, at class load, with the
     * system display metrics.
     */
    public static int columnWidthSymbolAdjust= spToPx(10);// TABLE COLUMN SIZE ADJUSTMENT

    /**
     * Device position used as the distance reference by the work-order-step sort; set by
     * refreshLocation on each resume.
     */
    private LatLon location;
    /**
     * Set to true at the end of onCreate and reported by getOrigin.
     */
    boolean workingInGridView=false;
    /**
     * True between onResume and onPause; the broadcast receiver ignores refresh requests while it
     * is false.
     */
    private Boolean isActivityVisible=false;
    private TaskFilter taskFilter;
    private String screenDensity;
    /**
     * Guards exitFromGridView so the exit dialog is shown once, even though refreshView can run
     * several times after all tasks are done.
     */
    private Boolean showingFinalDialog;
    private TaskManager taskManager;
    /**
     * Last no-results toast, cancelled before a new one is shown so fast typing does not queue
     * messages.
     */
    private Toast toast;
    /**
     * Search text of each row, at the same index as in taskPointArray, rebuilt together with the
     * list.
     */
    private String[] textToSearchArray;
    private String addressOthersTranslatedColumnName;
    private TranslationManager translationManager;

    // this broadcast will be received when a new task is added
    private final BroadcastReceiver receiver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            Log.i("GNAT Mobile","intent: "+intent);
            final String action=intent.getAction();
            // Broadcasts arriving while the screen is hidden are dropped; onResume runs
            // refreshView anyway when the screen returns.
            if(!isActivityVisible) return;
            // The filter registered in onStart also accepts the CHANGE_FILTER category, but only
            // intents carrying NEW_TASKS rebuild the list here.
            if(action!=null && action.equals("com.zenlavan.intent.action.REFRESH_TASKS_ACTIVITY") && intent.hasCategory("com.zenlavan.intent.category.NEW_TASKS")){
                LinearLayoutManager linearLayoutManager=(LinearLayoutManager)recyclerView.getLayoutManager();
                // The scroll position is stored first because refreshView builds a new adapter and
                // then scrolls back to this index.
                lastFirstVisiblePosition=linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                refreshView();
            }
        }
    };


    /**
     * Wires the screen once: permission prompts, the managers from the application, the current
     * work order, header and button listeners and the search watcher. List content is not loaded
     * here; onResume loads it through refreshView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_grid_view);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Location permission comes first; the background-location prompt is offered only on
        // Android 10 and later, and only once both foreground location permissions are granted.
        verifyPermissions();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.showDialogForLocation(this);
        }else {
            if( Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q){
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    PermissionHelper.showDialogForBackground(this);
                }
            }
        }
        translationManager = new TranslationManager(this);
        final String addressOthersDefaultColumnName = getResources().getString(R.string.address_others_grid_view);
        // Header text for the address-others column comes from the translation table, with the
        // bundled string as fallback.
        this.addressOthersTranslatedColumnName = this.translationManager.optTranslation("gridview_column::address_others", addressOthersDefaultColumnName);
        searchTaskText ="";
        recyclerView = findViewById(R.id.gridViewRecyclerView);
        lastFirstVisiblePosition = 0;
        finalizedTasksResult = findViewById(R.id.finalizedTasksResult);
        remainingTasksResult = findViewById(R.id.remainingTasksResult);
        this.app = (OsmandApplication) getApplication();
        this.taskManager = app.getTaskManager();
        this.formManager = app.getFormManager();
        this.workOrderManager = app.getWorkOrderManager();
        this.remoteTaskTypeDefManager = app.getRemoteTaskTypeDefManager();
        this.settings = this.app.getSettings();
        // Restore the creation fields kept while the map picker was open.
        if (savedInstanceState != null && savedInstanceState.containsKey("create_document_type")) {
            // These keys exist only if a creation was pending when state was saved; the document
            // type is stored by name and looked up again here.
            createDocumentType = remoteTaskTypeDefManager.getRemoteDocumentTypeByTaskName(savedInstanceState.getString("create_document_type"));
            createAuthorizationCode = savedInstanceState.getString("create_authorization_code");
            createSummary = savedInstanceState.getString("create_summary");
        }
        // Set to true on every open, before the TaskFilter is built.
        this.settings.IGNORE_WORK_ORDER_IN_FILTER.set(true);
        this.taskFilter = new TaskFilter(this.app);
        this.businessIdASC = false;
        this.addressASC = false;
        this.ttsDisplayColumnNameASC= false;
        this.addressOthersASC = false;
        this.workOrderStepASC = false;
        this.screenDensity = GNATUtils.getDeviceScreenDensity(getApplicationContext());
        this.businessId = findViewById(R.id.businessId);
        this.addressStreet = findViewById(R.id.addressStreet);
        this.addressNumber = findViewById(R.id.addressNumber);
        this.addressOthers = findViewById(R.id.addressOthers);
        this.ttsDisplayColumnName = findViewById(R.id.ttsDisplayColumnName);
        this.workOrderStep = findViewById(R.id.workOrderStep);
        this.fullDataOnLongClic = findViewById(R.id.fullDataOnLongClic);
        this.QRBtn = findViewById(R.id.gridQR);
        this.tagFilterBtn = findViewById(R.id.gridTag);
        this.tagFilterBtnRemove = findViewById(R.id.gridTagRemove);
        this.filterBtn = findViewById(R.id.gridFilter);
        this.filterRemoveBtn = findViewById(R.id.gridFilteRemove);
        this.clearSearchBtn = findViewById(R.id.clearSearchBtn);
        this.pendingTasksToggleBtn = findViewById(R.id.pendingTasksToggleBtn);
        // The pending-only toggle starts checked when the filter already restricts completeness to
        // value 1.
        if (taskFilter.getByCompleteness() && taskFilter.getCompletenessValue() == 1) {
            pendingTasksToggleBtn.setChecked(true);
        }
        // The work order is looked up by the name held in WORK_ORDER_EXECUTION; its strict-order
        // flag decides whether the headers can be clicked to sort.
        this.workOrderName = settings.WORK_ORDER_EXECUTION.get();
        this.workOrder = workOrderManager.getWorkOrder(workOrderName);
        this.strictOrder = this.workOrder.getStrictOrder();

        // With strict order the headers get no click listeners and refreshOrder always forces code
        // 9; otherwise every header click sets CENTRALITY_SORTED_METHOD_APPLIED before sorting.
        if (!strictOrder) {
            businessId.setOnClickListener(v -> {
                settings.CENTRALITY_SORTED_METHOD_APPLIED.set(true);
                sortListByBusinessId();
            });
            // Street, number and others headers all call sortListByAddress and share the single
            // addressASC flag, so clicking any of them flips the direction for all three.
            addressStreet.setOnClickListener(v -> {
                settings.CENTRALITY_SORTED_METHOD_APPLIED.set(true);
                sortListByAddress();
            });
            addressNumber.setOnClickListener(v -> {
                settings.CENTRALITY_SORTED_METHOD_APPLIED.set(true);
                sortListByAddress();
            });
            addressOthers.setOnClickListener(v -> {
                settings.CENTRALITY_SORTED_METHOD_APPLIED.set(true);
                sortListByAddress();
            });
            ttsDisplayColumnName.setOnClickListener(v -> {
                settings.CENTRALITY_SORTED_METHOD_APPLIED.set(true);
                sortListByTTSDisplayColumnName();
            });
            workOrderStep.setOnClickListener(v -> {
                settings.CENTRALITY_SORTED_METHOD_APPLIED.set(true);
                sortListByWorkOrderStep();
            });
        }
        QRBtn.setOnClickListener(view -> QRScan());
        this.tagFilterBtn.setOnClickListener(view -> showPopupTagFilter());
        this.tagFilterBtnRemove.setOnClickListener(view -> clearTagFilters());
        this.filterBtn.setOnClickListener(view -> showPopupFilter());
        // Clears the search text and its filter first, then cleanFilters resets the grid filters,
        // rebuilds the list and shows a toast.
        this.filterRemoveBtn.setOnClickListener(view -> {
            clearTTSearchFilter();
            cleanFilters(true);
        });
        this.pendingTasksToggleBtn.setOnClickListener(view -> togglePreCompletedFilter());
        //CARGA NOMBRE DE LA COLUMNA EN EL GRID VIEW
        addressOthers.setText(addressOthersTranslatedColumnName);
        // A null or empty configured name falls back to the address_others string.
        this.columnName = workOrderManager.getTTSColumnName(this.workOrderName);
        if (columnName == null || columnName.equals("")){
            columnName = getResources().getString(R.string.address_others);
        }
        ttsDisplayColumnName.setText(columnName);
        frameLayoutFloatingBtnSendTasks = findViewById(R.id.frameLayoutFloatingBtnSendTasks);
        frameLayoutFloatingBtnRemoteTasks = findViewById(R.id.frameLayoutFloatingBtnRemoteTasks);
        sendTasksSymbol = findViewById((R.id.send_tasks_symbol));
        // Raises the symbol icons above the floating buttons so they are drawn on top of them.
        sendTasksSymbol.setZ(20);
        remoteTaksSymbol = findViewById((R.id.remote_tasks_symbol));
        remoteTaksSymbol.setZ(20);
        btnSendTasks = findViewById(R.id.floatingBtnSendTasks);
        btnRemoteTasks = findViewById(R.id.floatingBtnRemoteTasks);

        // Asks for confirmation before closing the work order. The count is read back from
        // remainingTasksResult, which updateRemainingTasksCount fills with a plain integer; any
        // other text would make parseInt throw.
        btnSendTasks.setOnClickListener(v -> {
            int createdTasks = Integer.parseInt(remainingTasksResult.getText().toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.dialog_layout_confirmation_checkbox,null);
            TextView dialogMessage = view.findViewById(R.id.dialogMessage);
            CheckBox checkBox = view.findViewById(R.id.checkBox);
            builder.setTitle(R.string.dialog_confirm_route_complete_title);
            if (createdTasks > 0) {
                final String msgWarningWithPendingTasks = getResources().getString(R.string.dialog_confirm_completed_tasks_message_with_remaining_tasks);
                final String translatedMsgWarningWithPendingTasks = this.translationManager.optTranslation("gridview_btn_send::msg_warning_with_pending_tasks", msgWarningWithPendingTasks);
                // MessageFormat fills the argument of the translated pattern with the pending
                // count.
                String messageWithRemainingTasks = MessageFormat.format(translatedMsgWarningWithPendingTasks, createdTasks);
                dialogMessage.setText(messageWithRemainingTasks);
            }else {
                final String msgWarningWithoutPendingTasks = getResources().getString(R.string.dialog_confirm_completed_tasks_message);
                dialogMessage.setText(this.translationManager.optTranslation("gridview_btn_send::msg_warning_without_pending_tasks", msgWarningWithoutPendingTasks));
            }
            builder.setCancelable(false);
            builder.setPositiveButton(getText(R.string.default_buttons_yes), (dialog, which) -> {
                CrewMemberManager crewMemberManager = new CrewMemberManager(this);
                String selectedCrewMemberJSON = crewMemberManager.getSelectedCrewMembers();
                // The animation also starts a sync and disables the button for three seconds
                // before the close is attempted.
                floatButtonAnimationEffect(frameLayoutFloatingBtnSendTasks, sendTasksSymbol);
                // On a successful close the task cache is dropped, work-order mode is stopped and
                // the grid is refreshed; a second sync runs only when SyncService is running.
                if (workOrderManager.closeWorkOrder(workOrderName, selectedCrewMemberJSON, GNATUtils.getActualPointLocation(this))){
                    taskManager.clearCachedTask();
                    GeneralMenuActions generalMenuActions = new GeneralMenuActions(this);
                    generalMenuActions.onStopWorkOrderMode(false);
                    refreshView();
                    if(GNATUtils.isServiceRunning(this, "com.zenlavan.SyncService")) {
                        generalMenuActions.onSyncNow();
                    }
                }else {
                    // A failed close leaves the work order and list unchanged and only shows a
                    // long toast and a log line.
                    Toast.makeText(app, "No se pudieron completar todas las tareas", Toast.LENGTH_LONG).show();
                    Log.d("GNAT Mobile", "No se pudieron completar todas las tareas");
                }
            });
            builder.setNeutralButton(getText(R.string.default_buttons_no), (dialog, listener) -> {});
            builder.setView(view);
            AlertDialog dialog = builder.create();
            dialog.show();
            // Dialog buttons exist only after show, so their layout params are set here, both with
            // weight 2 and no margins.
            Button noBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            Button yesBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
            layoutParams.setMargins(0, 0, 0, 0);
            noBtn.setLayoutParams(layoutParams);
            yesBtn.setLayoutParams(layoutParams);
            // Work orders that require a check keep Yes disabled until the checkbox is ticked; for
            // the others the checkbox is hidden.
            if (this.workOrder.allowCheckToClose()) {
                yesBtn.setEnabled(false);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            checkBox.setOnCheckedChangeListener((view1, isChecked) -> yesBtn.setEnabled(view1.isChecked()));
        });
        searchTask = findViewById(R.id.search);
        // Work orders that allow numeric search switch the keyboard to digits.
        if (this.workOrderManager.getWorkOrder(this.workOrderName).allowsNumericSearchType()) {
            searchTask.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        searchTask.clearFocus();
        searchTask.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            // Each edit rebuilds the list: empty text turns the search filter off and hides the
            // clear button, otherwise the filter uses the full text. The task cache is cleared
            // before refreshView.
            @Override
            public void afterTextChanged(Editable s) {
                if (searchTask.getText().toString().length() == 0) {
                    clearSearchBtn.setVisibility(View.GONE);
                    clearTTSearchFilter();
                }else {
                    clearSearchBtn.setVisibility(View.VISIBLE);
                    useTTSearchFilter(searchTask.getText().toString());
                }
                taskManager.clearCachedTask();
                refreshView();
            }
        });
        // The button is visible only when showAddRemoteTaskButton found a known remote task type,
        // which it stored in currentRemoteTaskType.
        this.btnRemoteTasks.setOnClickListener((v)->{
            RemoteDocumentType remoteDocumentType = remoteTaskTypeDefManager.getRemoteDocumentTypeByTaskName(this.currentRemoteTaskType);
            createTaskDialogFromGridView(remoteDocumentType);
        });
        btnSendTasks.setOnLongClickListener(v -> {
            Toast.makeText(app, getString(R.string.btn_complete_all_tasks), Toast.LENGTH_LONG).show();
            return true;
        });
        btnRemoteTasks.setOnLongClickListener(v -> {
            Toast.makeText(app, getString(R.string.btn_add_remote_task), Toast.LENGTH_LONG).show();
            return true;
        });
        // When the box holds text, clearing it fires the search watcher, which then rebuilds the
        // list.
        clearSearchBtn.setOnClickListener(view -> {
            clearTTSearchFilter();
        });
        this.workingInGridView = true;
        this.showingFinalDialog = false;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.toast = new Toast(this);
    }

    /**
     * Turns the text-search filter off and empties the search box; emptying the box goes through
     * the same watcher as typing.
     */
    private void clearTTSearchFilter() {
        taskFilter.setByTTSearch(false);
        taskFilter.setTTSearchValue("");
        searchTask.getText().clear();
    }

    /**
     * The search mode comes from the work order, so how the value is matched is set by the work
     * order's configuration.
     */
    private void useTTSearchFilter(String value) {
        taskFilter.setByTTSearch(true);
        taskFilter.setTTSearchValue(value);
        taskFilter.setTTSearchMode(workOrder.getTaskTTSSearchMode());
    }

    /**
     * Switches between no completeness filter and completeness value 1, then drops the cache,
     * refreshes the filter and rebuilds; refreshTitle then syncs the toggle with the result.
     */
    private void togglePreCompletedFilter() {
        if (taskFilter.getByCompleteness() && taskFilter.getCompletenessValue() == 1) {
            this.taskFilter.setByCompleteness(false);
        } else {
            this.taskFilter.setByCompleteness(true);
            this.taskFilter.setCompletenessValue(1);
        }
        taskManager.clearCachedTask();
        taskFilter.refresh();
        refreshView();
    }

    /**
     * Requests the whole permission set when any one of camera, location, background location on
     * Android 10 and later, notifications, media images, media video or storage is missing.
     */
    private void verifyPermissions(){
        if (!PermissionHelper.isGrantedCameraPermission(this)
            || !PermissionHelper.isGrantedLocationPermission(this)
            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PermissionHelper.isGrantedBackgroundLocationPermission(this)
            || !PermissionHelper.isGrantedPostNotificationsPermission(this)
            || !PermissionHelper.isGrantedReadMediaImagesPermission(this)
            || !PermissionHelper.isGrantedReadMediaVideoPermission(this)
            || !PermissionHelper.isGrantedStoragePermission(this)) {
            requestPermissions();
        }
    }
    /**
     * Media-image and notification requests are made only on Android 13 and later.
     */
    private void requestPermissions() {
        PermissionHelper.requestCameraStorageLocationPermissions(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionHelper.requestReadMediaImagesPermission(this);
            PermissionHelper.requestPostNotificationsPermission(this);
        }
    }

    /**
     * Saves the pending creation only when a document type is set, which is the same condition
     * onCreate tests through the create_document_type key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (createDocumentType != null) {
            outState.putString("create_document_type", createDocumentType.getName());
            outState.putString("create_authorization_code", createAuthorizationCode);
            outState.putString("create_summary", createSummary);
        }
    }

    /**
     * After a granted location request, offers the background-location prompt on Android 10 and
     * later if that permission is still missing; only the first result entry is checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionHelper.onRequestPermissionResult(this, requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && requestCode == PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.showDialogForBackground(this);
            }
        }
    }

    /**
     * Shows the add-task button and its symbol only when the work order names a creation type that
     * exists in the remote task type definitions.
     */
    private void showAddRemoteTaskButton(String workOrderName) {
        this.currentRemoteTaskType = workOrderManager.getRemoteCreationTaskType(workOrderName);
        if (this.currentRemoteTaskType!= null && this.remoteTaskTypeDefManager.existsInRemoteTaskTypeDef(this.currentRemoteTaskType)) {
            btnRemoteTasks.setVisibility(View.VISIBLE);
            remoteTaksSymbol.setVisibility(View.VISIBLE);
        } else {
            btnRemoteTasks.setVisibility(View.GONE);
            remoteTaksSymbol.setVisibility(View.GONE);
        }
    }

    /**
     * Plays a pop-down, disables the button, hides its symbol and starts a sync; a three-second
     * CountDownTimer then restores the symbol, plays a pop-up and enables the button again. The
     * one-second ticks do nothing.
     */
    private void floatButtonAnimationEffect(FrameLayout frameLayoutFloatingButton, ImageView symbol){
        Animation animation = AnimationUtils.loadAnimation(frameLayoutFloatingButton.getContext(),R.anim.pop_down);
        animation.setDuration(300);
        frameLayoutFloatingButton.startAnimation(animation);
        frameLayoutFloatingButton.setEnabled(false);
        symbol.setVisibility(View.INVISIBLE);
        GeneralMenuActions generalMenuActions = new GeneralMenuActions(this);
        generalMenuActions.onSyncNow();
        Toast.makeText(this, getString(R.string.synchronizing), Toast.LENGTH_SHORT).show();
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                symbol.setVisibility(View.VISIBLE);
                Animation animationPopUp = AnimationUtils.loadAnimation(frameLayoutFloatingButton.getContext(),R.anim.pop_up);
                animationPopUp.setDuration(300);
                frameLayoutFloatingButton.startAnimation(animationPopUp);
                frameLayoutFloatingButton.setEnabled(true);
            }
        }.start();
    }

    /**
     * Order matters: location is refreshed first because the work-order-step sort inside
     * refreshView uses it, then the list, the add-task button and the column widths.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.isActivityVisible= true;
        refreshLocation();
        refreshView();
        showAddRemoteTaskButton(this.workOrderName);
        adjustColumnWidth();


    }

    /**
     * Only a switch to landscape recomputes the widths and rebuilds; other configuration changes
     * keep the current widths.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE){
            adjustColumnWidth();
            refreshView();
        }
    }
    /**
     * Width in dp uses the activity's density, the conversion back to pixels uses the system's. On
     * a 1080 px screen at density 2.0 the width is 540 dp, above 480; at 320 dpi that is 1080 px
     * again, so each column gets 180 px and street gets 180 plus columnWidthSymbolAdjust. At 480
     * dp or less the layout widths stay as they are.
     */
    private void adjustColumnWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        if(dpWidth>480) {
            columnWidth = ((int) convertDpToPixel(dpWidth))/6;
            addressStreet.getLayoutParams().width = columnWidth+columnWidthSymbolAdjust;
            ViewGroup.LayoutParams paramsAdrNumber = addressNumber.getLayoutParams();
            ViewGroup.LayoutParams paramsAddrOthers = addressOthers.getLayoutParams();
            ViewGroup.LayoutParams paramsTTSDisplay = ttsDisplayColumnName.getLayoutParams();
            ViewGroup.LayoutParams paramsBusinessId = businessId.getLayoutParams();
            ViewGroup.LayoutParams paramsWorkOrderStep = workOrderStep.getLayoutParams();
            paramsWorkOrderStep.width = columnWidth;
            paramsBusinessId.width = columnWidth;
            paramsTTSDisplay.width = columnWidth;
            paramsAddrOthers.width = columnWidth;
            paramsAdrNumber.width = columnWidth;


        }
    }
    /**
     * Converts with the system densityDpi over the default 160 and rounds: 540 dp at 320 dpi gives
     * 540 × 2 = 1080 px.
     */
    public static float convertDpToPixel(float dp){
        return Math.round((float) dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Converts with the system display metrics and truncates the result to int.
     */
    public static int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }
    /**
     * Prefers the current device position and falls back to the last map location in settings when
     * none is available.
     */
    private void refreshLocation() {
        Location location = GNATUtils.getLatLonPosition(this);
        if(location!=null){
            locationUpdate(new LatLon(location.getLatitude(), location.getLongitude()));
        }else{
            locationUpdate(this.settings.getLastKnownMapLocation());
        }
    }

    public void locationUpdate(LatLon location) {
        this.location = location;
    }

    public boolean getOrigin(){
        return this.workingInGridView;
    }

    /**
     * The receiver is registered from onStart to onStop, so broadcasts sent while the screen is
     * stopped are not received.
     */
    @Override
    protected void onStart() {
        super.onStart();
        final IntentFilter intentFilter=new IntentFilter("com.zenlavan.intent.action.REFRESH_TASKS_ACTIVITY");
        intentFilter.addCategory("com.zenlavan.intent.category.NEW_TASKS");
        intentFilter.addCategory("com.zenlavan.intent.category.CHANGE_FILTER");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,intentFilter);

    }
    /**
     * Marks the screen hidden and saves the scroll position that the next refreshView restores.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.isActivityVisible= false;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        lastFirstVisiblePosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
    }
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Resets the shared static column width so the next instance starts from 0.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.columnWidth = 0; //REINICIALIZA VALORES DE COLUMNA
    }

    /**
     * Rebuild sequence used by every change: collapse the detail panel, rebuild and sort the rows,
     * then set the title, which reads the new row count, restore the scroll position and recount.
     * The recount can end the work order and open the exit dialog.
     */
    private void refreshView() {
        ViewGroup.LayoutParams fullDataParams = fullDataOnLongClic.getLayoutParams();
        fullDataParams.height=0; // OCULTA LA VISTA DE FULL DATA
        fullDataOnLongClic.setLayoutParams(fullDataParams);
        refreshListContent();
        refreshTitle();
        // The saved position is restored only when no search is active; searchTaskText was just
        // set by refreshListContent.
        if(this.searchTaskText.length() <= 0){
        ((LinearLayoutManager) this.recyclerView.getLayoutManager()).scrollToPositionWithOffset(this.lastFirstVisiblePosition, 0);
        }
        updateRemainingTasksCount();

        // Setting the scroll view's own params again requests a new layout pass for it.
        HorizontalScrollView horizontalScrollView = findViewById(R.id.horizontalScrollView);
        ViewGroup.LayoutParams scrollViewParams = horizontalScrollView.getLayoutParams();
        horizontalScrollView.setLayoutParams(scrollViewParams);
    }

    /**
     * Finalized shows the pre-completed count and remaining is total minus that; 10 tasks with 7
     * pre-completed show 7 and 3. createdTasks subtracts fully completed tasks instead, and when
     * it is 0, also the case for a route with no tasks, the work-order settings are cleared and
     * the exit dialog is shown.
     */
    private void updateRemainingTasksCount() {
        final int totalTasksForWorkOrder = this.taskManager.totalTasksForRoute(this.workOrderName);
        int remainingTasks = totalTasksForWorkOrder - this.taskManager.preCompletedTasksCount(this.workOrderName);
        int createdTasks = totalTasksForWorkOrder - this.taskManager.completedTasksCount(this.workOrderName);
        finalizedTasksResult.setText(Integer.toString(this.taskManager.preCompletedTasksCount(this.workOrderName)));
        remainingTasksResult.setText(Integer.toString(remainingTasks));
        // The send button appears only when the route has at least one task.
        if (totalTasksForWorkOrder > 0) {
            btnSendTasks.setVisibility(View.VISIBLE);
            sendTasksSymbol.setVisibility(View.VISIBLE);
        }else {
            btnSendTasks.setVisibility(View.GONE);
            sendTasksSymbol.setVisibility(View.GONE);
        }
        // Re-evaluated on every recount, so the add button follows the work order's current
        // configuration.
        showAddRemoteTaskButton(this.workOrderName);
        if(createdTasks == 0){
            //Si todas las tareas fueron completadas, salimos del modo ruta en marcha
            this.settings.IN_WORK_ORDER_MODE.set(false);
            this.settings.WORK_ORDER_EXECUTION.set(null);
            this.settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER.set(false);
            this.settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER_VALUE.set("");
            exitFromGridView();
        }
    }

    /**
     * Shows a non-cancellable notice whose Accept button starts NewMainMenuActivity with CLEAR_TOP
     * and SINGLE_TOP, so an existing main menu is reused and the activities above it are removed,
     * then finishes this activity.
     */
    private void exitFromGridView() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        dialogBuilder.setNeutralButton(getText(R.string.btn_accept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Activity activity = TaskListGridViewActivity.this;
                Intent mainMenu = new Intent(TaskListGridViewActivity.this, NewMainMenuActivity.class);
                mainMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(mainMenu);
                TaskListGridViewActivity.this.finish();
            }
        });
        dialogBuilder.setTitle(getResources().getString(R.string.information_title));
        dialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(getResources().getString(R.string.exiting_from_gridview));
        // Skipped when the activity is already finishing or the dialog has been shown once.
        if (!isFinishing() && !showingFinalDialog) {
            AlertDialog dialog = dialogBuilder.show();
            showingFinalDialog = true;
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams negativeButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            negativeButtonLL.setMargins(0, 0, 0, 0);
            negativeButton.setLayoutParams(negativeButtonLL);
        }
    }

    /**
     * Title is the route label, the work-order name and the row count in brackets. A red bold
     * subtitle marks any active tag or grid filter, and the remove buttons and pending toggle are
     * synced to the same filter state.
     */
    private void refreshTitle() {
        getActionBar().setTitle(getString(R.string.grid_view_activity_route_title)+" "+this.workOrderName+" ("+ taskPointArray.size()+")");
        if (this.settings.CENTRALITY_TASK_TAG_FILTER_ACTIVE.get() || this.taskFilter.hasFiltersActivatedFromGridView()){
            final String filterAplied = getString(R.string.filter_applied);
            SpannableString spannableString = new SpannableString(filterAplied);
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            getActionBar().setSubtitle(spannableString);
        }else{
            getActionBar().setSubtitle(null);
        }
        if (this.settings.CENTRALITY_TASK_TAG_FILTER_ACTIVE.get()){
            this.tagFilterBtnRemove.setVisibility(View.VISIBLE);
        }else {
            this.tagFilterBtnRemove.setVisibility(View.GONE);
        }
        // The tag filter button appears only when TaskManager reports tags.
        if (this.taskManager.hasTags()){
            this.tagFilterBtn.setVisibility(View.VISIBLE);
        }else {
            this.tagFilterBtn.setVisibility(View.GONE);
        }
        if (this.taskFilter.hasFiltersActivatedFromGridView()){
            this.filterRemoveBtn.setVisibility(View.VISIBLE);
        }else {
            this.filterRemoveBtn.setVisibility(View.GONE);
        }
        if (this.taskFilter.getByCompleteness() && this.taskFilter.getCompletenessValue() == 1) {
            this.pendingTasksToggleBtn.setChecked(true);
        } else {
            this.pendingTasksToggleBtn.setChecked(false);
        }
    }

    /**
     * Each header sort reorders the rows and installs a new adapter built with false as its third
     * argument, where refreshListContent passes true.
     */
    public void sortListByAddress() {
        ArrayList<TaskPoint> taskPointList= this.getListSortedByAddress();
        this.adapter=new GridViewAdapter(this, taskPointList,false, this);
        recyclerView.setAdapter(this.adapter);
    }
    public void sortListByBusinessId() {
        ArrayList<TaskPoint> taskPointList= this.getListSortedByBusinessId();
        this.adapter=new GridViewAdapter(this, taskPointList,false, this);
        recyclerView.setAdapter(this.adapter);
    }

    public void sortListByTTSDisplayColumnName() {
        ArrayList<TaskPoint> taskPointList= this.getListSortedByTTSDisplayColumnName();
        this.adapter=new GridViewAdapter(this, taskPointList,false, this);
        recyclerView.setAdapter(this.adapter);
    }

    public void sortListByWorkOrderStep() {
        ArrayList<TaskPoint> taskPointList= this.getListSortedByWorkOrderStep();
        this.adapter=new GridViewAdapter(this, taskPointList,false, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Toggles direction: from the initial false the first call sorts ascending and stores 2, the
     * next sorts descending and stores 1. The header gets an up or down arrow, every other header
     * gets its plain text back, and the code is persisted so refreshOrder can reapply it.
     */
    public ArrayList<TaskPoint> getListSortedByBusinessId() {
        if(businessIdASC){
            Collections.sort(this.taskPointArray,TaskPoint.comparatorBusinessIdDESC);;
            businessIdASC =false;
            businessId.setText(getResources().getString(R.string.task_business_id_grid_view)+"\u2193");
            orderSelection=1;
        }else{
            Collections.sort(this.taskPointArray,TaskPoint.comparatorBusinessIdASC);
            businessIdASC =true;
            businessId.setText(getResources().getString(R.string.task_business_id_grid_view)+"\u2191");
            orderSelection=2;
        }
        //reseteo de otros nombres de columnas
        workOrderStep.setText(getResources().getString(R.string.work_order_step));
        ttsDisplayColumnName.setText(this.columnName);
        addressStreet.setText(getResources().getString(R.string.address_street));
        addressNumber.setText(getResources().getString(R.string.address_number_grid_view));
        addressOthers.setText(this.addressOthersTranslatedColumnName);
        this.settings.CENTRALITY_TASK_GRID_ORDER_SELECTION.set(orderSelection);
        return this.taskPointArray;
    }

    /**
     * Same toggle for the three address headers together: 4 is ascending, 3 descending, and all
     * three headers show the arrow.
     */
    public ArrayList<TaskPoint> getListSortedByAddress() {
        if(addressASC){
            Collections.sort(this.taskPointArray,TaskPoint.comparatorAddressDESC);;
            addressASC =false;
            addressStreet.setText(getResources().getString(R.string.address_street)+"\u2193");
            addressNumber.setText(getResources().getString(R.string.address_number_grid_view)+"\u2193");
            addressOthers.setText(this.addressOthersTranslatedColumnName + "\u2193");
            orderSelection=3;
        }else{
            Collections.sort(this.taskPointArray,TaskPoint.comparatorAddressASC);
            addressASC =true;
            addressStreet.setText(getResources().getString(R.string.address_street)+"\u2191");
            addressNumber.setText(getResources().getString(R.string.address_number_grid_view)+"\u2191");
            addressOthers.setText(this.addressOthersTranslatedColumnName + "\u2191");
            orderSelection=4;
        }
        //reseteo de otros nombres de columnas
        workOrderStep.setText(getResources().getString(R.string.work_order_step));
        ttsDisplayColumnName.setText(this.columnName);
        businessId.setText(getResources().getString(R.string.task_business_id_grid_view));
        this.settings.CENTRALITY_TASK_GRID_ORDER_SELECTION.set(orderSelection);
        return this.taskPointArray;
    }

    /**
     * Display-column sort: 6 is ascending, 5 descending.
     */
    public ArrayList<TaskPoint> getListSortedByTTSDisplayColumnName() {
        if(this.ttsDisplayColumnNameASC){
            Collections.sort(this.taskPointArray,TaskPoint.comparatorTTSDisplayColumnNameDESC);;
            ttsDisplayColumnNameASC =false;
            ttsDisplayColumnName.setText(this.columnName+"\u2193");
            orderSelection=5;
        }else{
            Collections.sort(this.taskPointArray,TaskPoint.comparatorTTSDisplayColumnNameASC);
            ttsDisplayColumnNameASC =true;
            ttsDisplayColumnName.setText(this.columnName+"\u2191");
            orderSelection=6;
        }
        //reseteo de otros nombres de columnas
        workOrderStep.setText(getResources().getString(R.string.work_order_step));
        businessId.setText(getResources().getString(R.string.task_business_id_grid_view));
        addressStreet.setText(getResources().getString(R.string.address_street));
        addressNumber.setText(getResources().getString(R.string.address_number_grid_view));
        addressOthers.setText(this.addressOthersTranslatedColumnName);


        this.settings.CENTRALITY_TASK_GRID_ORDER_SELECTION.set(orderSelection);
        return this.taskPointArray;
    }

    /**
     * Sorts by work-order step and distance from the current location through TaskPoint, whose
     * returned list replaces taskPointArray; 10 is ascending, 9 descending.
     */
    public ArrayList<TaskPoint> getListSortedByWorkOrderStep() {
        if(workOrderStepASC){
            this.taskPointArray = TaskPoint.sortListByOrderAndDistanceDESC(this.taskPointArray, this.location);
            workOrderStepASC=false;
            workOrderStep.setText(getResources().getString(R.string.work_order_step)+"\u2193");
            orderSelection=9;
        }else{
            this.taskPointArray = TaskPoint.sortListByOrderAndDistanceASC(this.taskPointArray, this.location);
            workOrderStepASC=true;
            workOrderStep.setText(getResources().getString(R.string.work_order_step)+"\u2191");
            orderSelection=10;
        }
        //reseteo de otros nombres de columnas
        ttsDisplayColumnName.setText(this.columnName);
        businessId.setText(getResources().getString(R.string.task_business_id_grid_view));
        addressStreet.setText(getResources().getString(R.string.address_street));
        addressNumber.setText(getResources().getString(R.string.address_number_grid_view));
        addressOthers.setText(this.addressOthersTranslatedColumnName);


        this.settings.CENTRALITY_TASK_GRID_ORDER_SELECTION.set(orderSelection);
        return this.taskPointArray;
    }

    /**
     * Rebuilds the rows: fetch, trim to the task-quantity limit, index the search texts, sort, and
     * bind a new adapter.
     */
    private void refreshListContent() {
        this.taskFilter.hasFiltersActivatedFromGridView();
        if (taskPointArray != null) {
            taskPointArray.clear();
        }
        // The cast requires the list from TaskManager to be an ArrayList.
        this.taskPointArray = (ArrayList<TaskPoint>) this.getTasksForAdapter();
        // Trimming happens before sorting, so the first N tasks in TaskManager's order are kept;
        // 25 tasks with a limit of 10 lose the last 15. A limit of 0 or less keeps all.
        if(this.taskFilter.getByTaskQuantity() && this.taskFilter.getTaskQuantityValue()>0) {
            while (this.taskPointArray.size() > this.taskFilter.getTaskQuantityValue()) {
                this.taskPointArray.remove(this.taskPointArray.size() - 1);
            }
        }
        this.textToSearchArray = new String[this.taskPointArray.size()];
        for (int i = 0, length = this.taskPointArray.size(); i < length; ++i) {
            this.textToSearchArray[i] = this.taskPointArray.get(i).getTextToSearch();
        }
        refreshOrder();
        // The new layout manager and adapter replace any adapter the sort methods set during
        // refreshOrder; the order is kept because it lives in taskPointArray.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter=new GridViewAdapter(this, taskPointArray,true, this);
        recyclerView.setAdapter(adapter);
        this.taskFilter.hasFiltersActivatedFromGridView();
        this.searchTaskText = searchTask.getText().toString();
        // A search that leaves no rows shows a toast.
        if (!this.searchTaskText.equals("") && this.taskPointArray.size() == 0){
            noResultsFoundMessage();
        }
    }

    private void noResultsFoundMessage()  {
        final String msg = getString(R.string.results_not_found);
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Before the first adapter exists, returns every task point from TaskManager; afterwards
     * queries with the filter when any filter is active, else without one.
     */
    private List<TaskPoint> getTasksForAdapter() {
        List<TaskPoint> tasks = null;
        if (adapter != null) {
            if (this.taskFilter.hasFiltersActivated()) {
                tasks = this.taskManager.getTasks(this.taskFilter);
            } else {
                tasks = this.taskManager.getTasks(null);
            }
        }else {
            return this.taskManager.getTaskPoints();
        }
        return tasks;
    }

    /**
     * Returns the index of the first task whose business ID contains searchField, or whose
     * lowercased search text contains it, else -1. Matches are substrings, so 12 finds A-123 if
     * that row comes first; searchField itself is not lowercased.
     */
    private int searchPositionOnArray(ArrayList<TaskPoint> tasks,String searchField, boolean businessIdEvaluation) {
        int position = -1;
        for (int i=0; i<tasks.size();i++) {
            if(businessIdEvaluation){
                String businessId = tasks.get(i).getBusinessId();
                if(businessId!=null &&  businessId.contains(searchField)){
                    position = i;
                    break;
                }
            }else{
                String textToSearch = tasks.get(i).getTextToSearch();
                if(textToSearch!=null && textToSearch.toLowerCase().contains(searchField)){
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Reapplies the stored sort: strict order forces 9, otherwise the code comes from settings.
     * Each branch presets the flag opposite to the stored direction because the sort method flips
     * it; stored 4 sets addressASC false, so sortListByAddress sorts ascending and stores 4 again.
     * Codes 7 and 8 only set addressOthersASC without sorting.
     */
    private void refreshOrder() {
        if (this.strictOrder) {
            this.orderSelection = 9;
        } else {
            this.orderSelection = this.settings.CENTRALITY_TASK_GRID_ORDER_SELECTION.get();
        }
        if(this.orderSelection ==1 || this.orderSelection ==2){
            if(this.orderSelection ==1){
                this.businessIdASC=true;
            }else{
                this.businessIdASC=false;
            }
            this.sortListByBusinessId();
        }
        if(this.orderSelection ==3 || this.orderSelection ==4){
            if(this.orderSelection ==3){
                this.addressASC=true;
            }else{
                this.addressASC=false;
            }
            this.sortListByAddress();
        }
        if(this.orderSelection ==5 || this.orderSelection ==6){
            if(this.orderSelection ==5){
                this.ttsDisplayColumnNameASC=true;
            }else{
                this.ttsDisplayColumnNameASC=false;
            }
            this.sortListByTTSDisplayColumnName();
        }
        if(this.orderSelection ==7 || this.orderSelection ==8){
            if(this.orderSelection ==7){
                this.addressOthersASC=true;
            }else{
                this.addressOthersASC=false;
            }
        }
        if(this.orderSelection ==9 || this.orderSelection ==10){
            if(this.orderSelection ==9){
                this.workOrderStepASC=true;
            }else{
                this.workOrderStepASC=false;
            }
            this.sortListByWorkOrderStep();
        }
    }

    /**
     * Removes the tag filters app-wide and hides the remove button before rebuilding.
     */
    private void clearTagFilters() {
        this.taskFilter.refresh();
        this.taskManager.clearCachedTask();
        this.tagFilterBtnRemove.setVisibility(View.GONE);
        this.app.cleanAllTagFilters();
        this.refreshView();
    }

    /**
     * Created in onCreateOptionsMenu; onPrepareOptionsMenu and every item other than last task are
     * passed to it.
     */
    private GeneralMenu generalMenu = null;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.generalMenu = new GeneralMenu(this, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.generalMenu.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The last-task item scrolls to the first row whose business ID contains
     * CENTRALITY_CURRENT_SELECTED_ELEMENT, 100 px from the top; a toast reports when there is no
     * selection or no match.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.mnuLastTask:
                int position = -1;
                String selectedElement = this.settings.CENTRALITY_CURRENT_SELECTED_ELEMENT.get();
                LinearLayoutManager linearLayoutManager=( LinearLayoutManager ) recyclerView.getLayoutManager();
                if(linearLayoutManager!=null && selectedElement!=null && !selectedElement.equals("")) {
                    position = this.searchPositionOnArray(this.taskPointArray, selectedElement, true);
                    linearLayoutManager.scrollToPositionWithOffset(position, 100);
                }
                //TOAST NO ENCUENTRA LA POSICION
                if(position==-1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.last_task_not_found), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                return generalMenu.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Tells the tag dialog through the activity argument that it was opened from the grid.
     */
    public void showPopupTagFilter() {
        AlertDialogTagFilterOptions alertDialogTagFilterOptions = new AlertDialogTagFilterOptions();
        Bundle args = new Bundle();
        args.putString("activity", "TaskListGridView");
        FragmentManager fm = this.getFragmentManager();
        alertDialogTagFilterOptions.setArguments(args);
        alertDialogTagFilterOptions.show(fm, "alert_dialog_filter_options");
    }
    public void showPopupFilter() {
        FragmentManager fm = this.getFragmentManager();
        AlertDialogFilterOptions alertDialogFilterOptions = new AlertDialogFilterOptions();
        alertDialogFilterOptions.show(fm, "alert_dialog_filter_options");
    }
    /**
     * Grid filter accepted: drop the cache and refresh the filter before rebuilding.
     */
    @Override
    public void onFilterOptionsPositiveClick() {
        this.taskManager.clearCachedTask();
        this.taskFilter.refresh();
        this.synchronizeTasks();
    }
    /**
     * Tag filter accepted: only the cache is dropped before rebuilding; the TaskFilter is not
     * refreshed.
     */
    public void onTagFilterOptionsPositiveClick() {
        this.taskManager.clearCachedTask();
        this.synchronizeTasks();
    }
    public void synchronizeTasks() {
        this.refreshView();
    }

    /**
     * toastInfo decides whether the user is told that the filters were removed.
     */
    public void cleanFilters(boolean toastInfo) {
        this.taskManager.clearCachedTask();
        this.taskFilter.cleanFromGridView();
        this.taskFilter.refresh();
        this.refreshView();
        if(toastInfo) {
            Toast.makeText(getApplicationContext(), getString(R.string.task_filters_removed), Toast.LENGTH_SHORT).show();
        }
    }

    //**********LECTURA DE CAMARA Y RESULTADO DEL MAPA ***********
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Scanner result: the row whose search text equals the trimmed contents sets up agile
        // processing, storing the next row's business ID or turning agile processing off when it
        // is the last row; with no match neither setting changes. The task is then opened through
        // the adapter, and the format and contents are always toasted.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK) {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult != null) {
                try {
                    for(int i=0; i<taskPointArray.size(); i++) {
                        TaskPoint task = taskPointArray.get(i);
                        String businessId = task.getBusinessId();
                        if(task.getTextToSearch()!=null && task.getTextToSearch().equals(scanningResult.getContents().trim())) {
                            if(i+1 != taskPointArray.size()){
                                TaskPoint nextTask = taskPointArray.get(i+1);
                                this.settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.set(nextTask.getBusinessId());
                            }else{
                                this.settings.CENTRALITY_AGIL_TASK_PROCESSING.set(false);
                            }
                            break;
                        }
                    }
                    // An ArrayIndexOutOfBoundsException from this lookup or from opening is
                    // reported as a missing task or form.
                    adapter.onOpenTask(taskManager.getTaskByTextToSearch(scanningResult.getContents()), this);
                } catch (ParseException e) {
                    Log.d("GNAT Mobile", "ParseException: " + e);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Toast.makeText(this, getResources().getString(R.string.msg_dont_exists_task_or_form), Toast.LENGTH_LONG).show();
                }
                //we have a result
                Toast toast = Toast.makeText(this, scanningResult.getFormatName() + ": " + scanningResult.getContents(), Toast.LENGTH_LONG);
                toast.show();
            }
        }
        // Map result: latitude, longitude and control position must all be non-zero, so a
        // coordinate of exactly 0.0 or a missing control position ends the flow without a dialog.
        if (requestCode == REQUEST_MAP_CODE && resultCode == RESULT_OK) {
            double lat = 0.0d;
            double lon = 0.0d;
            int controlPositionOnMap = 0;
            if (intent.getExtras().containsKey("latitude")) {
                lat = intent.getDoubleExtra("latitude", 0.0d);
            }
            if (intent.getExtras().containsKey("longitude")) {
                lon = intent.getDoubleExtra("longitude", 0.0d);
            }
            if (intent.getExtras().containsKey("control_position")) {
                controlPositionOnMap = intent.getIntExtra("control_position", 0);
            }
            if (lat != 0.0 && lon != 0.0 && controlPositionOnMap != 0) {
                //ASIGNACION DE COORDENADAS OBTENIDAS DEL MAPA
                returnedLatLon = new LatLon(lat, lon);
                // A new business ID is made for each result; the confirmation lists it with the
                // pending code, summary and the coordinates.
                String newBusinessId = getNewBusinessId();

                StringBuilder description = new StringBuilder();
                description.append("  * Id: ").append(newBusinessId).append("\n");
                if (createAuthorizationCode != null && createAuthorizationCode.length() > 0) {
                    description.append("  * ").append(getString(R.string.authorization_code)).append(": ").append(createAuthorizationCode).append("\n");
                }
                if (createSummary != null && !createSummary.equals("")) {
                    description.append("  * ").append(getString(R.string.summary)).append(": ").append(createSummary).append("\n");
                }
                description.append("  * ").append(getString(R.string.latitude)).append(": ").append(returnedLatLon.getLatitude()).append("\n");
                description.append("  * ").append(getString(R.string.longitude)).append(": ").append(returnedLatLon.getLongitude()).append("\n");

                androidx.appcompat.app.AlertDialog.Builder dialogBuilder= new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
                LayoutInflater inflater = LayoutInflater.from(this);
                final View dialogReport = inflater.inflate(R.layout.activity_dialog_two_buttons, null);
                dialogBuilder.setView(dialogReport);
                dialogBuilder.setTitle(R.string.creating_task);
                dialogBuilder.setMessage("Se creará la tarea '"+createDocumentType.getDisplayName()+"': \n" + description.toString() + "Una vez creada no se podrá eliminar.\n¿Está seguro que quiere crearla?");
                Button aceptar = (Button) dialogReport.findViewById(R.id.btnYes);
                Button cancelar = (Button) dialogReport.findViewById(R.id.btnCancel);
                aceptar.setText(R.string.default_buttons_yes);
                cancelar.setText(R.string.default_buttons_no);
                androidx.appcompat.app.AlertDialog alert = dialogBuilder.show();

                // Yes creates the task, opens its form when creation returned a task, closes the
                // dialog and then adds the new business ID to the current work order.
                aceptar.setOnClickListener(view -> {
                    TaskPoint task = this.createTaskFromDocumentType(this.createDocumentType, newBusinessId, createAuthorizationCode, createSummary, returnedLatLon);
                    if (task != null)
                        this.onOpenTask(task);
                    alert.dismiss();
                    taskManager.includeTaskInWorkOrder(newBusinessId, workOrderName);
                });
                cancelar.setOnClickListener(view -> {
                    alert.dismiss();
                });

            }

        }

    }

    /**
     * Starts the ZXing scanner; its result arrives in onActivityResult under
     * IntentIntegrator.REQUEST_CODE, and failures to start are only printed.
     */
    public void QRScan() {
        try {
            IntentIntegrator integ = new IntentIntegrator(this);
            integ.initiateScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds one detail line from the non-empty fields in the order step, ID, street, number,
     * others, display column and summary, then expands the panel that refreshView collapses. Step
     * 3 and ID A1 give the step label, 3, the ID label and A1; a step or number of 0 is left out.
     */
    @Override
    public void onItemClicked(TaskPoint selectedTask) {
        StringBuilder displayText= new StringBuilder();
        // ORDEN , ID , DIRECCION , ETIQUETA , OTROS
        if(selectedTask.getWorkOrderStep()!= 0){
            displayText.append(getString(R.string.work_order_step)).append(": ").append(selectedTask.getWorkOrderStep()).append(" ");
        }
        if(selectedTask.getBusinessId()!=null && !selectedTask.getBusinessId().equals("")){
            displayText.append(getString(R.string.task_business_id_grid_view)).append(": ").append(selectedTask.getBusinessId()).append(" ");
        }
        if(selectedTask.getAddressStreet()!=null && !selectedTask.getAddressStreet().equals("")) {
            displayText.append(getString(R.string.address_street)).append(": ").append(selectedTask.getAddressStreet()).append(" ");
        }
        if(selectedTask.getAddressNumber()!= 0 ){
            displayText.append(getString(R.string.address_number_grid_view)).append(": ").append(selectedTask.getAddressNumber()).append(" ");
        }
        if(selectedTask.getAddressOthers()!=null && !selectedTask.getAddressOthers().equals("")){
            displayText.append(this.addressOthersTranslatedColumnName).append(": ").append(selectedTask.getAddressOthers()).append(" ");
        }
        if(selectedTask.getTextToSearch()!=null && !selectedTask.getTextToSearch().equals("")){
            displayText.append(this.columnName).append(": ").append(selectedTask.getTextToSearch()).append(" ");
        }
        if(selectedTask.getSummary()!=null && !selectedTask.getSummary().equals("")){
            displayText.append(selectedTask.getSummary());
        }
        fullDataOnLongClic.setText(displayText.toString());
        ViewGroup.LayoutParams fullDataParams = fullDataOnLongClic.getLayoutParams();
        fullDataParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        fullDataOnLongClic.setLayoutParams(fullDataParams);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Appends the form types onto the list returned for task types and returns a new ArrayList
     * holding both.
     */
    private ArrayList<RemoteDocumentType> getRemoteDocumentsForAdapter() {
        List<RemoteDocumentType> docTypesTasks = this.remoteTaskTypeDefManager.getTypesOfRemoteTask();
        List<RemoteDocumentType> docTypesForms = this.formManager.getTypesOfRemoteForm();

        // Merge both lists into one
        docTypesTasks.addAll(docTypesForms);

        return new ArrayList<RemoteDocumentType>(docTypesTasks);
    }

    /**
     * Entry dialog: asks for a summary and, when the type requires it, an authorization code with
     * its check digit; an accepted entry goes on to the map picker.
     */
    public void createTaskDialogFromGridView(RemoteDocumentType documentType) {
        // Show dialog to enter summary when creating remote task.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        builder.setTitle(MessageFormat.format(getString(R.string.title_create_task), documentType.getDisplayName()));
        builder.setMessage(R.string.message_create_task);
        // Set up the input
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.create_remote_task_dialog, null);

        //VISION AUTHORIZATION CODE
        LinearLayout authCodeLayout = dialogView.findViewById(R.id.layout_auth_code);
        // The auth code section and its label are shown only when the type requires an
        // authorization code.
        authCodeLayout.setVisibility(documentType.getDefinition().requireAuthCode() ? View.VISIBLE : View.GONE);
        final EditText authorizationCodeField = dialogView.findViewById(R.id.auth_code);
        final EditText verificationCodeField = dialogView.findViewById(R.id.verification_code);
        TextView labelAuthCode = dialogView.findViewById(R.id.lbl_auth_code);
        labelAuthCode.setVisibility(documentType.getDefinition().requireAuthCode() ? View.VISIBLE : View.GONE);

        final EditText summaryField = dialogView.findViewById(R.id.summary);

        builder.setCancelable(true);
        builder.setIcon(R.drawable.ic_task);
        builder.setView(dialogView);

        final androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                final Button btnYes = dialogView.findViewById(R.id.btnYes);
                Button btnCancel = dialogView.findViewById(R.id.btnCancel);
                // Yes starts disabled when a summary is required and is then driven by the watcher
                // below.
                btnYes.setEnabled(!documentType.getDefinition().requireSummary());
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The check digit is verified only when an auth code is required and
                        // typed; an empty code goes straight to the map picker. A mismatch keeps
                        // the dialog open, shows an alert and marks both fields with errors.
                        if (documentType.getDefinition().requireAuthCode() && authorizationCodeField.getText().length() > 0) {
                            final int validDigit = getVerificationDigitMod11(authorizationCodeField.getText().toString());
                            int digitEntered;
                            try {
                                digitEntered = Integer.parseInt(verificationCodeField.getText().toString());
                            } catch (NumberFormatException e) {
                                // an empty or non-numeric entry never matches
                                digitEntered = -1;
                            }
                            if (validDigit == digitEntered) {
                                getCoordinatesManuallyToNewTask(documentType, authorizationCodeField.getText().toString().trim(), summaryField.getText().toString().trim());
                                alert.dismiss();
                            } else {
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(TaskListGridViewActivity.this, R.style.CustomRoundAlertDialog);
                                builder.setTitle(R.string.authorization_code_and_valid_digit);
                                builder.setMessage(R.string.msg_incorrect_codes);
                                builder.setPositiveButton(R.string.default_buttons_ok, null);
                                builder.show();
                                // mostrar errores
                                authorizationCodeField.setError(getString(R.string.authorization_code_error));
                                verificationCodeField.setError(getString(R.string.verification_code_error));
                            }
                        } else {
                            getCoordinatesManuallyToNewTask(documentType, authorizationCodeField.getText().toString().trim(), summaryField.getText().toString().trim());
                            alert.dismiss();
                        }
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                        dialog.dismiss();
                    }
                });
                // The watcher is attached to all three fields, clears their errors on any edit,
                // and enables Yes once the summary is non-empty and, when an auth code is typed,
                // the verification field too.
                if (documentType.getDefinition().requireSummary()) {
                    TextWatcher watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            authorizationCodeField.setError(null);
                            verificationCodeField.setError(null);
                            if (documentType.getDefinition().requireAuthCode() && authorizationCodeField.getText().length() > 0) {
                                btnYes.setEnabled(verificationCodeField.getText().length() > 0 && summaryField.getText().length() > 0);
                            } else {
                                btnYes.setEnabled(summaryField.getText().length() > 0);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    };
                    summaryField.addTextChangedListener(watcher);
                    verificationCodeField.addTextChangedListener(watcher);
                    authorizationCodeField.addTextChangedListener(watcher);
                }
            }
        });
        alert.show();
        authorizationCodeField.requestFocus();
    }

    /**
     * Mod 11 check digit: digits from right to left are weighted 2 to 7 and then 2 again, summed,
     * and 11 minus the sum mod 11 is returned, with 10 mapped to 1 and 11 to 0, giving 0 to 9. For
     * 123: 3×2 + 2×3 + 1×4 = 16, 16 mod 11 = 5, 11 − 5 = 6. Non-digits are skipped without
     * advancing the weight; null or empty input returns -1.
     */
    private int getVerificationDigitMod11(String code) {
        Log.i("GNAT Mobile", "getVerificationDigitMod11() - code: " + code);
        int retorno = -1,dig=0,factor=2,suma=0;
        if(code != null && code.length() > 0){
            final int len = code.length();
            int i;
            for (i=len - 1; i >=0; i--){
                try{
                    dig = Integer.parseInt(code.substring(i, i + 1));
                    suma += dig * factor;
                    Log.i("GNAT Mobile", "Dig: "+dig+" - Factor: "+factor+" - Multi: "+(dig*factor)+" - Suma: "+suma);
                    if (factor == 7) {
                        factor = 2;
                    } else {
                        factor++;
                    }
                }catch (NumberFormatException nfe) {}
            }
            retorno = 11 - (suma % 11);
            switch(retorno){
                case 10:
                    retorno = 1;
                    break;
                case 11:
                    retorno = 0;
                    break;
            }
        }
        return retorno;
    }

    /**
     * Stores the pending creation values, clears earlier coordinates and opens the map activity in
     * getLatLon mode with control_position 1; onActivityResult requires a non-zero
     * control_position in the result.
     */
    private void getCoordinatesManuallyToNewTask(RemoteDocumentType typeOfTask, String authorizationCode, String summary) {
        returnedLatLon= null;
        createDocumentType=typeOfTask;
        createAuthorizationCode=authorizationCode;
        createSummary=summary;
        Intent newIntent = new Intent(this, OsmandIntents.getMapActivity());
        newIntent.putExtra("action", "getLatLon");
        newIntent.putExtra("control_position", 1);
        startActivityForResult(newIntent, REQUEST_MAP_CODE);
    }

    /**
     * Joins the prefix, the device's ANDROID_ID and the current time in milliseconds.
     */
    private String getNewBusinessId() {
        return REMOTE_TASK_BUSINESS_ID_PREFIX + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + "-"+ Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Opens FormDataActivity for the task, marked as a remote task opened from the grid. The
     * record ID comes from the task or, when it has no record, from a lookup by business ID; a
     * ParseException there leaves ID out of the bundle.
     */
    private void onOpenTask(TaskPoint selectedTask) {
        Intent intent = new Intent(this, FormDataActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("access_from", "remote_task");
        bundle.putBoolean("accessFromGridView", true); //Signals that Form were open from grid view
        if(selectedTask.getRecord()!=null){
            bundle.putLong("ID", selectedTask.getRecord().getId());
        }else{
            try {
                TaskPoint pointSelected = this.taskManager.getTaskByBusinessId(selectedTask.getBusinessId());
                bundle.putLong("ID", pointSelected.getRecord().getId());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Maps the type's execution restriction string to 1 or 2 and any other value to 0, and places
     * the task after the route's largest step, so 14 gives step 15. The task is inserted only when
     * its business ID is new; a positive ID adds a created activity with the current location and
     * a user log entry. Returns null when the ID exists, insertion returns 0 or less, or a
     * ParseException occurs.
     */
    private TaskPoint createTaskFromDocumentType(RemoteDocumentType docType, String businessId, String authorizationCode, String summary, LatLon latLon) {
        RemoteTaskTypeDef typeDef = docType.getDefinition();
        TaskPoint task = null;
        TaskPoint createdTask = null;
        int executionRestriction = 0;
        final String onlyOnceAtTimeWithSameType = "only-once-at-time-with-same-type";
        final String onlyOnceAtTime = "only-once-at-time";
        if (typeDef.getExecutionRestriction().equals(onlyOnceAtTimeWithSameType))
            executionRestriction = 1;
        else if (typeDef.getExecutionRestriction().equals(onlyOnceAtTime))
            executionRestriction = 2;
        int route = taskManager.getLargestStepValue(this.workOrderName);
        route++;
        task = new TaskPoint(0L, null, businessId, authorizationCode, docType.getName(), docType.getDisplayName(), executionRestriction, typeDef.isRejectionAllowed(), typeDef.isStopAllowed(),
            typeDef.isJoinable(), typeDef.isPublished(), typeDef.isPreCompletedStateAllowed(), typeDef.requireAuthCode(), typeDef.requireSummary(), null, null,
            route, null, latLon.getLatitude(), latLon.getLongitude(),"", "", 0, "", "normal", null, null, summary, null,
           "assigned", true, null,true, "", null,"");
        try {
            if (!this.taskManager.existsTask(task.getBusinessId())) {
                // Inserted with an empty field map; auto-accept comes from the type definition.
                long id = taskManager.insertTask(typeDef.getFormDefName(), task, new LinkedHashMap<>(), typeDef.isAutoAccept());
                if (id > 0) {
                    createdTask = taskManager.getTaskById(id);
                    final PointLocation position = GNATUtils.getActualPointLocation(this);
                    taskManager.insertTaskActivity(new TaskManager.TaskActivityTableData(id, "created", null, null, position));
                    this.app.getUserActivityLogManager().insert(new UserActivityLog(createdTask.getBusinessId(), Calendar.getInstance(), createdTask.getBusinessId() + ": created"));
                }
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return createdTask;
    }

}
