/*
 * Main screen of the app: a navigation drawer whose entries are rebuilt from the current settings,
 * plus a banner that shows the state of the user's work shift. A drawer click reaches selectItem,
 * which switches on the entry's id. Only the start entry swaps a fragment into the main content.
 * The other entries open activities, open dialogs or call GeneralMenuActions. The shift methods
 * record ShiftEvent rows through ShiftWorkManager and keep the status in settings.SHIFT_STATUS as
 * "stopped", "paused" or "active". Each change goes through refreshShiftBanner, which also
 * rebuilds the drawer. onResume runs a chain of checks (exit, password, package update, server
 * version, map backup deletion), and local broadcasts are registered only between onStart and
 * onStop.
 */
package com.zenlavan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.GNATUtils;
import com.zenlavan.TaskFilter;
import com.zenlavan.TaskJSONParser;
import com.zenlavan.adapters.DrawerMainAdapter;
import com.zenlavan.db.table.CurrentShift;
import com.zenlavan.db.table.GlobalVariable;
import com.zenlavan.db.table.ShiftEvent;
import com.zenlavan.db.table.ShiftWorkManager;
import com.zenlavan.db.table.Translation;
import com.zenlavan.db.table.TranslationManager;
import com.zenlavan.db.table.WorkOrder;
import com.zenlavan.db.table.WorkOrderManager;
import com.zenlavan.fragments.StartFragment;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.model.ItemMainNavigationDrawer;
import com.zenlavan.utils.PermissionHelper;
import com.zenlavan.views.CentralityNotifications;
import com.zenlavan.widget.GeneralMenuActions;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.ContributionVersionActivity;
import net.norlalix.plus.activities.OsmandIntents;

import org.json.JSONException;

import use.net.osmand.plus.OsmandSettings;
import use.net.osmand.plus.Version;

/**
 * Several fields below are shared between lifecycle methods and dialog listeners. They must be set
 * before the listeners run: adapter and drawerItems by setDrawerMenuAdapter, actions by
 * selectItem, selectMotive by refreshShiftBanner and shiftWorkManager by onCreate.
 */
public class NewMainMenuActivity extends AppCompatActivity {

    /**
     * Replaced by a new instance on every drawer refresh. selectItem reads entries from it by
     * position, so a position always refers to the list built by the most recent
     * setItemsMenuDrawer call.
     */
    private DrawerMainAdapter adapter;

    /**
     * When a PASSWORD_CHANGED broadcast carries this category, passwordChangedReceiver hides the
     * incorrect-password banner. Without it, the receiver shows the banner.
     */
    public static final String CATEGORY_CLOSE_INCORRECT_PASSWORD_BANNER = "com.zenlavan.category.CLOSE_INCORRECT_PASSWORD_BANNER";
    /**
     * Drawer entry ids from here down are the values selectItem switches on. They must stay
     * distinct from every other entry id, because two entries sharing an id would run the same
     * case.
     */
    private static final int CREW_MEMBERS=900;
    private static final int MOVE_PENDING_MSG_ID = 61;
    private static final int SAVE_LOG_ID = 53;
    private static final int SEND_LOG_ID = 54;
    private static final int PRIV_POLICY_ID = 62;
    private static final int WORK_ORDER_MODE_ID = 52;
    private static final int USER_LOG_ID = 51;
    private static final int GLOBAL_VARIABLES_ID = 60;
    public static final String ACTION_PASSWORD_CHANGED = "com.zenlavan.intent.action.PASSWORD_CHANGED";
    public static final String ACTION_REFRESH_MENU = "com.zenlavan.intent.action.REFRESH_MENU";
    public static final String ACTION_SHOW_CANT_SYNC_DIALOG = "com.zenlavan.intent.action.SHOW_CANT_SYNC_DIALOG";
    /**
     * Request code for the system delete-confirmation sent by deleteMediaWithPermissionRequest.
     * onActivityResult matches it to learn whether the user allowed deleting a backed-up map.
     */
    public static final int DELETE_REQUEST_CODE = 13;
    /**
     * The version subtitle in initialize is made clickable only when this key exists in the named
     * application preferences file.
     */
    private static final String CONTRIBUTION_VERSION_FLAG = "CONTRIBUTION_VERSION_FLAG";
    private static final int CENTRALITY_MSG_ID = 55;
    private static final int TABLES_AND_DOWNLOADS_ID = 56;
    private static final int SYN_NOW_ID = 57;
    private static final int SYNC_SERVICE_ID = 58;
    private static final int PAUSE_SHIFT_ID = 504;
    private static final String TAG = "GNAT Mobile";
    private static final int ADD_HS_SHIFT_ID = 503;
    private static final int CHANGE_PASSWORD_ID = 63;
    private static final int RESUME_SHIFT_ID = 502;
    private static final int STOP_SHIFT_ID = 505;
    private static final int START_SHIFT_ID = 501;
    private static final int ANNOUNCEMENTS_AND_SURVEYS_ID = 66;
    private static final int CONNECTION_INFO_ID = 50;
    private static final int PENDING_ID = 59;
    /**
     * This key and the next are kept in the activity's private preferences. The absence of
     * FIRST_TIME_APP_RUN is what initialize treats as the first launch.
     */
    private static final String FIRST_TIME_APP_RUN = "FIRST_TIME_APP_RUN";
    private static final String VERSION_INSTALLED = "VERSION_INSTALLED";
    private static final int MAPS_STATUS_ID = 65;
    private static final int SETTINGS_ID = 700;
    /**
     * Set from SystemClock.elapsedRealtime in onActivityResult when returning from the date
     * settings screen.
     */
    private long timeAtFinishLogin = 0;

    /**
     * Holds the shift-end poller built by monitorCalendarUntilMatch. Because the field is static,
     * the latest call replaces it for every instance, and controlTimerHandler removes whichever
     * runnable is stored at that moment.
     */
    private static Runnable runnable;

    /**
     * The no-argument Handler binds to the looper of the thread that first initialises this class.
     * The poller reposts itself here once a second.
     */
    private static Handler handler = new Handler();
    /**
     * The close-app dialog from showCloseAppDialog. Its buttons dismiss it through this field, and
     * onPause dismisses it and sets the field back to null.
     */
    private AlertDialog alert = null;
    /**
     * showBiometricLoginInfo comes from an intent extra and is cleared when the fingerprint
     * reminder is accepted. showDeleteRequestDescription starts true and is cleared the first time
     * the deletion explanation is shown; after that, resumes go straight to the delete request.
     */
    private boolean showBiometricLoginInfo = false,
            showDeleteRequestDescription = true;

    private static final int START_ID = 100;
    private static final int MAP_ID = 200;
    private static final int FORMS_ID = 300;
    private static final int TASKS_ID = 400;
    private static final int STOP_PENDING_ID = 64;
    private static final int SEARCH_ID = 500;
    private static final int DIVIDER_ID = 99;
    private static final int HEADER_ID = 98;

    private static final int TASKS_GRID_VIEW_ID = 1000;

    /**
     * Row kinds handed to DrawerMainAdapter with each entry: header, separator, main item and
     * smaller sub item.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_SUB_ITEM = 3;

    /**
     * Used in two ways. As the APP_EXIT_KEY extra value it makes onCreate finish the activity. As
     * a result code from a started activity it makes onActivityResult close the whole application.
     */
    public static final int APP_EXIT_CODE = 4;
    private static final int EXIT_ID = 600;
    public static final String APP_EXIT_KEY ="APP_EXIT_KEY" ;


    private RelativeLayout incorrectPasswordBanner;
    private ImageView bannerIcon;
    private RelativeLayout shiftBannerLayout;
    private TextView shiftBannerTitle;
    private TextView shiftPauseReason;
    private TextView shiftBannerInfo;
    private Button btnShiftStop;
    private Button shiftPauseResume;
    private Button btnShiftMoreInfo;
    ProgressDialog progressDialogReloadMaps;
    private int isExit = 0;
    /**
     * Requests permissions if any single check fails. Because && binds tighter than ||, the
     * background-location check only counts on Android 10 (Q) and later. On older versions that
     * operand is false and never forces a request.
     */
    private void verifyPermissions() {
        // Verificar y solicitar todos los permisos necesarios
        if (!PermissionHelper.isGrantedCameraPermission(this)
            || !PermissionHelper.isGrantedLocationPermission(this)
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PermissionHelper.isGrantedBackgroundLocationPermission(this)
                || !PermissionHelper.isGrantedMicrophonePermission(this)
                || !PermissionHelper.isGrantedPhonePermission(this)
                || !PermissionHelper.isGrantedPostNotificationsPermission(this)
                || !PermissionHelper.isGrantedReadMediaAudioPermission(this)
                || !PermissionHelper.isGrantedReadMediaImagesPermission(this)
                || !PermissionHelper.isGrantedReadMediaVideoPermission(this)
                || !PermissionHelper.isGrantedStoragePermission(this)
               ) {
            requestPermissions();
        }
    }

    /**
     * First shows the data-collection disclosure with the general request. On Android 13
     * (Tiramisu) and later it also asks separately for image access and for posting notifications.
     */
    private void requestPermissions() {
        // Mostrar el diálogo que indica la recopilación de datos y pedir permisos
        PermissionHelper.requestPermissionsWithDisclosure(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionHelper.requestReadMediaImagesPermission(this);
            PermissionHelper.requestPostNotificationsPermission(this);
        }
    }

    /**
     * Loads the labels of the drawer items from the translations
     */
    private void loadLabelButtons(ItemMainNavigationDrawer startNavigationHome, ItemMainNavigationDrawer mapNavigationHome, ItemMainNavigationDrawer tasksNavigationHome,
                                  ItemMainNavigationDrawer tasksGridViewNavigationHome, ItemMainNavigationDrawer formsNavigationHome, ItemMainNavigationDrawer searchNavigationHome,
                                  ItemMainNavigationDrawer crewNavigationHome, ItemMainNavigationDrawer configurationsNavigationHome,
                                  ItemMainNavigationDrawer exitNavigationHome) {
        // Each lookup below follows one pattern: a "btn_home::" key is read from the translation
        // table and, when found, its label replaces the entry's name. The tasks grid entry uses
        // the key "tasks_grid_view_item", unlike the plain names of the others.
        Translation translationTmp;
        TranslationManager translationMgr = new TranslationManager(this);

        translationTmp = translationMgr.getTranslation("btn_home::home");
        if (translationTmp != null) {
            startNavigationHome.setName(translationTmp.getLabel());
        }

        translationTmp = translationMgr.getTranslation("btn_home::map");
        if (translationTmp != null) {
            mapNavigationHome.setName(translationTmp.getLabel());
        }

        translationTmp = translationMgr.getTranslation("btn_home::tasks");
        if (translationTmp != null) {
            tasksNavigationHome.setName(translationTmp.getLabel());
        }

        translationTmp = translationMgr.getTranslation("btn_home::tasks_grid_view_item");
        if (translationTmp != null) {
            tasksGridViewNavigationHome.setName(translationTmp.getLabel());
        }
        translationTmp = translationMgr.getTranslation("btn_home::new_forms");
        if (translationTmp != null) {
            formsNavigationHome.setName(translationTmp.getLabel());
        }

        translationTmp = translationMgr.getTranslation("btn_home::search");
        if (translationTmp != null) {
            searchNavigationHome.setName(translationTmp.getLabel());
        }

        translationTmp = translationMgr.getTranslation("btn_home::crew");
        if (translationTmp != null) {
            crewNavigationHome.setName(translationTmp.getLabel());
        }

        translationTmp = translationMgr.getTranslation("btn_home::configurations");
        if (translationTmp != null) {
            configurationsNavigationHome.setName(translationTmp.getLabel());
        }

        translationTmp = translationMgr.getTranslation("btn_home::exit");
        if (translationTmp != null) {
            exitNavigationHome.setName(translationTmp.getLabel());
        }
    }




    public RelativeLayout getIncorrectPasswordBanner() {
        return incorrectPasswordBanner;
    }

    /**
     * serverTimeString and allowedTimeDiff are both copied from the launching intent's extras in
     * initialize. They are read again in onActivityResult for the date settings request.
     */
    private String serverTimeString;

    private int allowedTimeDiff;
    /**
     * Reassigned to a fresh list on each refresh rather than cleared. Any reference to an older
     * list therefore keeps the old entries.
     */
    private ArrayList<ItemMainNavigationDrawer> drawerItems;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    private OsmandApplication app;
    private OsmandSettings settings;
    private ProgressDialog startProgressDialog;
    private Toolbar toolbar;
    /**
     * Index of the work order chosen in the selection dialog. It is -1 when nothing is chosen,
     * which makes the Apply button show an error instead of starting a work order.
     */
    private int selectedItem;
    /**
     * Label of the chosen work order, saved by startWorkOrderMode as the full execution name. The
     * dialog sets it before startWorkOrderMode reads it.
     */
    private String workOrderFullString;
    private WorkOrderManager workOrderMgr;
    String oldPackageName;
    String mapToDelete;
    String needChangePassword;

    /**
     * Handles the "can't sync" broadcast. The restart-login flag is cleared first, so later
     * resumes no longer end the session or reopen the change-crew wait dialog. The wait dialog is
     * then closed before the failure message appears.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "intent: " + intent);
            String action = intent.getAction();
            if(ACTION_SHOW_CANT_SYNC_DIALOG.equals(action)) {
                settings.CENTRALITY_USE_RESTART_LOGIN.set(false);

                closeChangeCrewProgressDialogIfOpen();

                AlertDialog.Builder builder = new AlertDialog.Builder(NewMainMenuActivity.this, R.style.CustomRoundAlertDialog);
                LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
                // The accept button lives in the inflated custom layout, not among the dialog's
                // own buttons. It needs the dialog returned by show() to dismiss it.
                View convertView = layoutInflater.inflate(R.layout.activity_dialog_one_button, null);
                builder.setView(convertView);
                Button acceptButton = convertView.findViewById(R.id.btn_accept);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.failed_sync_latest_news);
                builder.setCancelable(true);
                final AlertDialog alt = builder.show();

                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alt.dismiss();
                    }
                });

            }
        }
    };

    /**
     * Registered in onStart with a filter that includes the close-banner category. Broadcasts with
     * that category and broadcasts with no category both reach this receiver, which tells them
     * apart with hasCategory.
     */
    private final BroadcastReceiver passwordChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "intent: " + intent);
            String action = intent.getAction();
            if(ACTION_PASSWORD_CHANGED.equals(action)) {
                boolean clearBanner = intent.hasCategory(CATEGORY_CLOSE_INCORRECT_PASSWORD_BANNER);
                if(clearBanner) {
                    closeChangedPasswordBanner();
                } else {
                    showChangedPasswordBanner();
                }
            }
        }
    };

    /**
     * Lets other screens ask for the drawer to be rebuilt, for example after a setting that
     * controls which entries appear has changed.
     */
    private final BroadcastReceiver refreshMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "intent: " + intent);
            String action = intent.getAction();
            if(ACTION_REFRESH_MENU.equals(action)) {
                refreshDrawerMenu();
            }
        }
    };
    /**
     * Recreated by selectItem whenever the clicked position holds an entry, and by workOrderMode.
     * onResume calls selectItem(1) every time, so the shift handlers that call actions.onSyncNow
     * find it set once the activity has resumed, as long as position 1 holds an entry.
     */
    GeneralMenuActions actions;

    /**
     * The new list is stored in drawerItems while the argument is evaluated, before
     * setItemsMenuDrawer fills it. The adapter built next therefore wraps the filled list.
     */
    private void refreshDrawerMenu() {
        setItemsMenuDrawer(drawerItems = new ArrayList<>());
        setDrawerMenuAdapter();
    }

    /**
     * Builds the adapter over the current list, enables or disables the tasks and forms entries
     * from the work-shift flag, and updates the work-order label when work orders are allowed. It
     * then attaches both the adapter and the click listener. Any exception is only logged;
     * depending on where it occurs, the adapter field may already hold the new adapter while the
     * list still shows the old one.
     */
    private void setDrawerMenuAdapter(){
        try{
            adapter = new DrawerMainAdapter(this, drawerItems);
            enabledTasksAndForms(this, adapter);
            if (settings.ALLOWS_EXECUTION_WORK_ORDER.get()) {
                adapter.updateWorkOrder(settings.IN_WORK_ORDER_MODE.get());
            }
            mDrawerList.setAdapter(adapter);
            mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        }catch (Exception e){
            Log.e(TAG, "setDrawerMenuAdapter exception: " + e.getMessage());
        }
    }

    Context context;


    /**
     * Setup order matters here. Settings must be loaded before any listener or the drawer builder
     * reads them. The toolbar must become the action bar before getSupportActionBar is used. The
     * adapter must exist before initialize, which passes it to enabledTasksAndForms.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // finish() only schedules the activity to close. The rest of onCreate still runs after
        // either finish call.
        if(getMyApplication().getFormIdInEditMode() != 0){
            finish();
        }

        //Permisos obligatorios para que la app funcione correctamente.
        verifyPermissions();
        // An intent carrying APP_EXIT_CODE under APP_EXIT_KEY only closes this screen. Any other
        // value or no extra gives 0 and the screen stays open.
        isExit = getIntent().getIntExtra(APP_EXIT_KEY, 0);
        if (isExit ==APP_EXIT_CODE){
            finish();
        }
        app = (OsmandApplication) getApplication();
        settings = app.getSettings();
        context = this;
        shiftWorkManager = app.getShiftWorkManager();

        setContentView(R.layout.activity_main);
        mTitle = getTitle();

        bannerIcon = findViewById(R.id.bannerIcon);
        shiftBannerLayout = findViewById(R.id.shift_banner_layout);
        shiftBannerTitle = findViewById(R.id.shiftBannerTitle);
        shiftPauseReason = findViewById(R.id.shiftPauseReason);
        shiftBannerInfo = findViewById(R.id.shiftBannerInfo);

        shiftPauseResume = findViewById(R.id.shiftPauseResume);


        btnShiftMoreInfo = findViewById(R.id.btnShiftMoreInfo);
        btnShiftStop = findViewById(R.id.btnShiftStop);
        shiftPauseResume = findViewById(R.id.shiftPauseResume);

        btnShiftMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShowShiftInfo();
            }
        });
        btnShiftStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopShiftDialog();
            }
        });

        // One button serves both actions. It opens the pause dialog while the status is "active".
        // In any other status it asks for confirmation to resume, and a Yes answer calls
        // resumeShift.
        shiftPauseResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (settings.SHIFT_STATUS.get().equals("active")) {
                    pauseShiftDialog();
                } else {
                    confirmationDialog(context,"Confirmación","¿Desea reanudar el turno?");

                }
            }
        });


        // set up the drawer's list view with items and click listener
        incorrectPasswordBanner = findViewById(R.id.banner_layout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // setSupportActionBar inside setupToolbar must run before getSupportActionBar below, which
        // would otherwise return no action bar.
        setupToolbar();
        drawerItems = new ArrayList<>();
        setItemsMenuDrawer(drawerItems);

        getSupportActionBar().setHomeButtonEnabled(true);
        setDrawerMenuAdapter();
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                toolbar, /* nav drawer icon to replace 'Up' caret */
                R.string.app_name, /* "open drawer" description */
                R.string.app_name /* "close drawer" description */
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                refreshDrawerMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                updateTextWorkOrderItem(settings.IN_WORK_ORDER_MODE.get());
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Draws the toggle icon to match the drawer's current open or closed state.
        mDrawerToggle.syncState();

        initialize();
        // A fragment already present in the main content, for example after rotation, is put back.
        // Only when none exists is the start entry selected.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (fragment != null) {
            //open the fragment when the screen is rotated
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content, fragment);
            transaction.commit();
        } else {
            // Position 1 is the start entry, because setItemsMenuDrawer always adds the user
            // header at position 0.
            previusPosition = 1;
            selectItem(previusPosition);
            mDrawerList.smoothScrollToPosition(0);
        }

        this.screenDensityValue = GNATUtils.getDeviceScreenDensityValue(NewMainMenuActivity.this);

        checkIfMapExists();

        //Usado para iniciar el servicio de sincronización si GPS está habilitado
        if(settings.CENTRALITY_GPS_ALWAYS_ENABLE.get()) {
            GNATUtils.startSyncService(app);
        }

        OsmandApplication app = ((OsmandApplication) getApplicationContext());

        app.setServerCheckTime(true);
    }


    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Appends entries in display order, with the visible set decided by settings and service
     * state. For example, with manual shift mode and status "paused", the shift block is resume,
     * additional hours, stop, then a divider. Positions shift with every optional entry, so code
     * outside this method must use ids, not fixed positions, except for the header at 0 and start
     * at 1.
     */
    public void setItemsMenuDrawer(ArrayList<ItemMainNavigationDrawer> drawerItems) {


        // Also read by selectItem for the tasks grid entry, so it must be assigned before any
        // click.
        workOrderMgr = (WorkOrderManager) ((OsmandApplication) getApplicationContext()).getWorkOrderManager();

        // The header shows the user name and is disabled so it cannot be selected.
        ItemMainNavigationDrawer userLabel = new ItemMainNavigationDrawer(R.drawable.icon_user,settings.CENTRALITY_USER_NAME.get(), HEADER_ID, TYPE_HEADER);
        userLabel.setEnabled(false);
        drawerItems.add(userLabel);

        ItemMainNavigationDrawer startNavigationHome = new ItemMainNavigationDrawer(R.drawable.icon_start, getString(R.string.start), START_ID, TYPE_ITEM);
        ItemMainNavigationDrawer tasksNavigationHome = new ItemMainNavigationDrawer(R.drawable.icon_tasks, getString(R.string.tasks), TASKS_ID, TYPE_ITEM);
        ItemMainNavigationDrawer gridViewNavigationHome = new ItemMainNavigationDrawer(R.drawable.icon_route, getString(R.string.grid_view_routes_title), TASKS_GRID_VIEW_ID, TYPE_ITEM);
        ItemMainNavigationDrawer mapNavigationHome = new ItemMainNavigationDrawer(R.drawable.icon_map, getString(R.string.map), MAP_ID, TYPE_ITEM);
        ItemMainNavigationDrawer formsNavigationHome = new ItemMainNavigationDrawer(R.drawable.icon_forms, getString(R.string.forms), FORMS_ID, TYPE_ITEM);
        ItemMainNavigationDrawer searchNavigationHome = new ItemMainNavigationDrawer(R.drawable.icon_search, getString(R.string.search), SEARCH_ID, TYPE_ITEM);

        ItemMainNavigationDrawer startShift = new ItemMainNavigationDrawer(R.drawable.icon_start_shift, getString(R.string.start_shift), START_SHIFT_ID, TYPE_ITEM);
        ItemMainNavigationDrawer resumeShift = new ItemMainNavigationDrawer(R.drawable.icon_resume_shift, getString(R.string.shift_resume_menu), RESUME_SHIFT_ID, TYPE_ITEM);
        ItemMainNavigationDrawer addHsToShift = new ItemMainNavigationDrawer(R.drawable.icon_add_hs_to_shift, getString(R.string.additional_hours), ADD_HS_SHIFT_ID, TYPE_ITEM);
        ItemMainNavigationDrawer pauseShift = new ItemMainNavigationDrawer(R.drawable.icon_pause_shift, getString(R.string.pause_shift), PAUSE_SHIFT_ID, TYPE_ITEM);
        ItemMainNavigationDrawer stopShift = new ItemMainNavigationDrawer(R.drawable.icon_stop_shift, getString(R.string.end_shift), STOP_SHIFT_ID, TYPE_ITEM);

        ItemMainNavigationDrawer crewNavigationHome = new ItemMainNavigationDrawer(R.drawable.icon_members, getString(R.string.crew), CREW_MEMBERS, TYPE_ITEM);

        ItemMainNavigationDrawer centralityMessageList = new ItemMainNavigationDrawer(R.drawable.icon_centrality_messages, getString(R.string.centrality_messages), CENTRALITY_MSG_ID, TYPE_ITEM);
        ItemMainNavigationDrawer noticeAndService = new ItemMainNavigationDrawer(R.drawable.icon_announcements, getString(R.string.announcements_and_surveys), ANNOUNCEMENTS_AND_SURVEYS_ID, TYPE_ITEM);

        ItemMainNavigationDrawer globalVariablesList = new ItemMainNavigationDrawer(R.drawable.icon_global_variables, getString(R.string.global_variables_list_activity), GLOBAL_VARIABLES_ID, TYPE_ITEM);

        ItemMainNavigationDrawer connectionInfo = new ItemMainNavigationDrawer(R.drawable.icon_connection_data, getString(R.string.connection_info), CONNECTION_INFO_ID, TYPE_ITEM);
        ItemMainNavigationDrawer tablesAndDownloads = new ItemMainNavigationDrawer(R.drawable.icon_maps_status, getString(R.string.maps_status), MAPS_STATUS_ID, TYPE_ITEM);

        //Settings
        ItemMainNavigationDrawer configurationsNavigationHome = new ItemMainNavigationDrawer(R.drawable.icon_settings, getString(R.string.settings), SETTINGS_ID, TYPE_ITEM);

        ItemMainNavigationDrawer sendLogcatItem = new ItemMainNavigationDrawer(R.drawable.icon_send_logcat, getString(R.string.send_logcat), SEND_LOG_ID, TYPE_ITEM);

        ItemMainNavigationDrawer changePasswordItem = new ItemMainNavigationDrawer(R.drawable.icon_change_password, getString(R.string.change_user_password_title), CHANGE_PASSWORD_ID, TYPE_ITEM);

        ItemMainNavigationDrawer exitNavigationHome = new ItemMainNavigationDrawer(R.drawable.icon_exit_black, getString(R.string.exit_Button), EXIT_ID, TYPE_ITEM);

        // Translated labels are filled in after the items are created. An item
        // without a translation keeps its string-resource name.
        loadLabelButtons(startNavigationHome, mapNavigationHome, tasksNavigationHome,
                gridViewNavigationHome, formsNavigationHome,searchNavigationHome,crewNavigationHome,
                configurationsNavigationHome, exitNavigationHome);

        // A single disabled divider instance is added several times. Every separator row in the
        // list is the same object.
        ItemMainNavigationDrawer divider = new ItemMainNavigationDrawer("Divider", DIVIDER_ID, TYPE_SEPARATOR);
        divider.setEnabled(false);

        //Main menu items
        drawerItems.add(startNavigationHome);
        drawerItems.add(divider);
        drawerItems.add(tasksNavigationHome);
        // The grid entry is added and then removed when no work order allows route usage mode.
        // remove(Object) drops the first occurrence, which is this entry.
        drawerItems.add(gridViewNavigationHome);
        // remove the optional item when no work order allows the route usage mode
        if (!workOrderMgr.existsAnyWorkOrderWithRouteUsageMode()) {
            drawerItems.remove(gridViewNavigationHome);
        }

        drawerItems.add(mapNavigationHome);
        drawerItems.add(formsNavigationHome);
        drawerItems.add(divider);

        drawerItems.add(searchNavigationHome);
        drawerItems.add(divider);

        // Shift entries appear only when the start mode is exactly "manual". A status other than
        // the three handled strings adds no shift entries, but the trailing divider is still
        // added.
        if (settings.SHIFT_START_MODE.get().equals("manual")){
            String shiftStatus = settings.SHIFT_STATUS.get();
            if(shiftStatus.equals("stopped")){
                drawerItems.add(startShift);
            }else if(shiftStatus.equals("paused")){
                drawerItems.add(resumeShift);
                drawerItems.add(addHsToShift);
                drawerItems.add(stopShift);
            }else if(shiftStatus.equals("active")){
                drawerItems.add(pauseShift);
                drawerItems.add(addHsToShift);
                drawerItems.add(stopShift);
            }

            drawerItems.add(divider);
        }

        // The crew entry needs a crew name in settings and the crew manager's permission to
        // configure it.
        if(settings.CENTRALITY_CREW_NAME.get() != null){
            if(((OsmandApplication) getMyApplication()).getCrewMemberManager().canConfigCrew()) {
                drawerItems.add(crewNavigationHome);
            }
        }

        drawerItems.add(centralityMessageList);
        // The announcements entry appears only when a notification history page is configured,
        // meaning the setting is neither null nor empty.
        if(settings.CENTRALITY_NOTIFICATION_HISTORY_PAGE.get() != null  &&  !settings.CENTRALITY_NOTIFICATION_HISTORY_PAGE.get().equals("")) {
            drawerItems.add(noticeAndService);
        }

        drawerItems.add(globalVariablesList);

        drawerItems.add(divider);
        drawerItems.add(connectionInfo);
        drawerItems.add(tablesAndDownloads);
        // CENTRALITY_CAN_CONFIGURE controls both this settings entry and the
        // move-big-pending-message sub item below.
        if(settings.CENTRALITY_CAN_CONFIGURE.get()) {
            drawerItems.add(configurationsNavigationHome);
        }

        drawerItems.add(sendLogcatItem);
        drawerItems.add(divider);
        drawerItems.add(changePasswordItem);

        drawerItems.add(divider);
        drawerItems.add(exitNavigationHome);
        drawerItems.add(divider);

        //subItems
        drawerItems.add(new ItemMainNavigationDrawer(getString(R.string.user_activity_log), USER_LOG_ID, TYPE_SUB_ITEM));
        drawerItems.add(new ItemMainNavigationDrawer(getString(R.string.save_logcat), SAVE_LOG_ID, TYPE_SUB_ITEM));
        drawerItems.add(new ItemMainNavigationDrawer(getString(R.string.tables_and_downloads), TABLES_AND_DOWNLOADS_ID, TYPE_SUB_ITEM));

        drawerItems.add(new ItemMainNavigationDrawer(getString(R.string.sync_now), SYN_NOW_ID, TYPE_SUB_ITEM));
        // Both labels share SYNC_SERVICE_ID. selectItem decides between starting and stopping by
        // comparing the entry's name with the start string. The stop entry is disabled while the
        // continue-sync setting is true.
        if(!GNATUtils.isServiceRunning(this, "com.zenlavan.SyncService")) {
            drawerItems.add(new ItemMainNavigationDrawer(getString(R.string.start_sync_service), SYNC_SERVICE_ID, TYPE_SUB_ITEM));
        } else {
            ItemMainNavigationDrawer stopSSItem = new ItemMainNavigationDrawer(getString(R.string.stop_sync_service), SYNC_SERVICE_ID, TYPE_SUB_ITEM);
            stopSSItem.setEnabled(!settings.CENTRALITY_CONTINUE_SYNC.get());
            drawerItems.add(stopSSItem);
        }

        // The start entry needs a network able to sync, the pending-activity service not running,
        // and pending activities existing. The stop entry appears whenever that service runs. The
        // two conditions exclude each other, so at most one of these entries is shown.
        if(GNATUtils.networkCanSync(getApplicationContext())) {
            boolean existsPending = app.getPendingActivityManager().existsPendingActivities();
            if(!GNATUtils.isServiceRunning(this, "com.zenlavan.PendingActivityService") && existsPending) {
                drawerItems.add(new ItemMainNavigationDrawer(getString(R.string.start_pending_activity_service), PENDING_ID, TYPE_SUB_ITEM));
            }
        }
        if(GNATUtils.isServiceRunning(this, "com.zenlavan.PendingActivityService")) {
            drawerItems.add(new ItemMainNavigationDrawer(getString(R.string.stop_pending_activity_service), STOP_PENDING_ID, TYPE_SUB_ITEM));
        }

        if(settings.CENTRALITY_CAN_CONFIGURE.get()) {
            drawerItems.add(new ItemMainNavigationDrawer(getString(R.string.move_big_pending_message), MOVE_PENDING_MSG_ID, TYPE_SUB_ITEM));
        }
        drawerItems.add(new ItemMainNavigationDrawer(getString(R.string.privacy_policy), PRIV_POLICY_ID, TYPE_SUB_ITEM));



    }

   /**
    * Position that stays highlighted in the drawer. Entries that open a dialog or another screen
    * re-check this position instead of the clicked one, so the highlight stays on the last real
    * screen.
    */
   private int previusPosition;

    /**
     * Swaps fragments in the main content view
     */
    public void selectItem(int currentPosition) {
        // update the main content by replacing fragments
        Fragment fragment = null;
        // adapter.getItem returns the entry at the list position. A null entry skips the switch
        // entirely, and only the drawer is closed.
        ItemMainNavigationDrawer currentItem = adapter.getItem(currentPosition);

        if(currentItem != null){
            // A fresh GeneralMenuActions is created on each selection, and the shift handlers
            // later use it for onSyncNow.
            actions = new GeneralMenuActions(NewMainMenuActivity.this);
            switch (currentItem.getId()) {
                case START_ID:
                    fragment = new StartFragment();
                    this.previusPosition = currentPosition;
                    break;
                // Opened with request code 0. If the map screen returns APP_EXIT_CODE as its
                // result, onActivityResult closes the application.
                case MAP_ID:
                        this.previusPosition = currentPosition;
                        Intent intent = new Intent(this, OsmandIntents.getMapActivity());
                        startActivityForResult(intent, 0);
                        break;

                case FORMS_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    Intent forms = new Intent(this, RemoteFormActivity.class);
                    startActivity(forms);
                    break;

                case TASKS_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    Intent tasks = new Intent(this, TasksActivity.class);
                    startActivity(tasks);
                    break;

                // Opens work-order selection only when the manager reports work orders. Otherwise
                // it shows the "none found" dialog.
                case TASKS_GRID_VIEW_ID:
                    if (workOrderMgr.hasWorkOrders()) {
                        onStartWorkOrderMode();
                    } else {
                        notFoundWorkOrdersDialog();
                    }
                    break;

                case START_SHIFT_ID:
                    startShiftDialog();
                    break;
                case RESUME_SHIFT_ID:
                    resumeShift();
                    break;
                case ADD_HS_SHIFT_ID:
                    addAdditionalHsToShiftDialog();
                    break;
                case PAUSE_SHIFT_ID:
                    pauseShiftDialog();
                    break;
                case STOP_SHIFT_ID:
                    stopShiftDialog();
                    break;

                case SEARCH_ID:
                    this.previusPosition = currentPosition;
                    Intent searchActivityIntent = new Intent(this, OsmandIntents.getSearchActivity());
                    // REORDER_TO_FRONT brings an existing search screen forward instead of
                    // stacking a second one.
                    searchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(searchActivityIntent);
                    break;

                case CREW_MEMBERS:
                    this.previusPosition = currentPosition;
                    this.actions.onCrewConfiguration();
                    break;
                case EXIT_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    showCloseAppDialog();
                    break;
                case SETTINGS_ID:
                    this.previusPosition = currentPosition;
                    this.actions.onSettingsActivity();
                    break;

                case SEND_LOG_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    this.actions.onSendLogcat();
                    break;
                case USER_LOG_ID:
                    mDrawerList.setItemChecked(previusPosition, true);

                    this.actions.onUserActivityLogActivity();
                    break;
                case WORK_ORDER_MODE_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    workOrderMode();
                    break;
                case GLOBAL_VARIABLES_ID:
                    this.previusPosition = currentPosition;
                    this.actions.onShowGlobalVariales();
                    break;

                case CENTRALITY_MSG_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    this.actions.onCentralityMessageListActivity();
                    break;
                case CHANGE_PASSWORD_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    this.actions.changeUserPassword();
                    break;
                case ANNOUNCEMENTS_AND_SURVEYS_ID:
                    this.previusPosition = currentPosition;
                    mDrawerList.setItemChecked(currentPosition, true);
                    this.actions.onNoticeAndServiceActivity(null);
                    break;
                case CONNECTION_INFO_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    this.actions.onShowTerminalInfo();
                    break;
                case MAPS_STATUS_ID:
                    this.previusPosition = currentPosition;
                    mDrawerList.setItemChecked(previusPosition, true);
                    this.actions.onShowMapsStatusInfo();
                    break;
                case SAVE_LOG_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    this.actions.onSaveLogcat();
                    break;
                case TABLES_AND_DOWNLOADS_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    this.actions.onTablesAndDownloads();
                    break;
                case SYN_NOW_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    this.actions.onSyncNow();
                    break;
                case SYNC_SERVICE_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    // The start/stop choice depends on the entry's label matching the start
                    // string. Translations are not applied to this entry in loadLabelButtons, so
                    // the label stays the resource string.
                    if(currentItem.getName().equals(getString(R.string.start_sync_service)))
                        this.actions.onStartSyncService();
                    else
                        this.actions.onStopSyncService();
                    break;
                case PENDING_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    this.actions.onStartPendingActivityService();
                    break;
                case STOP_PENDING_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    this.actions.onStopPendingActivityService();
                    break;

                case MOVE_PENDING_MSG_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    this.actions.onMoveBigPendingMessage();
                    break;
                case PRIV_POLICY_ID:
                    mDrawerList.setItemChecked(previusPosition, true);
                    this.actions.onPrivacyPolicy();
                    break;

            }
        }

        // The drawer is closed for every click, including positions with no entry.
        mDrawerLayout.closeDrawer(Gravity.START);

        // Only the start case produces a fragment, and position 0 (the header) never swaps
        // content. commitAllowingStateLoss avoids an exception when onResume or a click commits
        // after the state has been saved.
        if (fragment != null && currentPosition != 0) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content, fragment);
            transaction.commitAllowingStateLoss();
            mDrawerList.setItemChecked(currentPosition, true);
            mDrawerList.setSelection(currentPosition);
            setTitle(currentItem.getName());
        }
    }


    /**
     * Shows a single-choice list of work-order business ids and preselects the one equal to the
     * saved execution name. For example, with ids [A, B, C] and a saved name of B, selectedItem
     * becomes 1 and workOrderFullString becomes B. With no match both stay at -1 and "", so Apply
     * without a tap leads to the error dialog.
     */
    public void onStartWorkOrderMode() {
        final List<WorkOrder> wOList = ((OsmandApplication) getApplicationContext()).getWorkOrderManager().getListWorkOrderToSelectionForRouteUsageMode();

        AlertDialog.Builder builder;
        selectedItem = -1;
        workOrderFullString = "";
        builder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        builder.setTitle(R.string.order_work_order);
        builder.setCancelable(false);
        if (wOList.size() > 0) {
            final String[] items = new String[wOList.size()];
            for (int i = 0; i < wOList.size(); i++) {
                WorkOrder wO = wOList.get(i);
                items[i] = wO.getBusinessId();
                if (wO.getBusinessId().equals(settings.WORK_ORDER_EXECUTION_FULL_NAME.get())) {
                    selectedItem = i;
                    workOrderFullString = settings.WORK_ORDER_EXECUTION_FULL_NAME.get();
                }
            }

            builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    selectedItem = item;
                    workOrderFullString = items[item];
                }
            });

            // Apply starts the chosen work order, then opens the grid screen only if that order
            // allows route mode.
            builder.setPositiveButton(getText(R.string.default_buttons_apply), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    if (selectedItem >= 0) {
                        WorkOrder selectedWorkOrder = wOList.get(selectedItem);
                        startWorkOrderMode(selectedWorkOrder);
                        if (selectedWorkOrder.allowsRouteMode()) {
                            startGridViewActivity();
                        }
                    } else {
                        AlertDialog.Builder builderEx = new AlertDialog.Builder(NewMainMenuActivity.this, R.style.CustomRoundAlertDialog);
                        builderEx.setIconAttribute(android.R.attr.alertDialogIcon);
                        builderEx.setTitle(R.string.order_work_order);
                        builderEx.setMessage(R.string.error_work_order_is_not_selected);
                        builderEx.setCancelable(false);
                        builderEx.setNeutralButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alert = builderEx.create();
                        alert.show();
                        Button nbutton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                        LinearLayout.LayoutParams neutralButtonLL = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        neutralButtonLL.setMargins(0, 0, 0, 0);
                        nbutton.setLayoutParams(neutralButtonLL);
                    }
                }
            });
            // The empty listener still closes the dialog, because AlertDialog buttons dismiss it
            // after their listener returns.
            builder.setNeutralButton(getText(R.string.default_buttons_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();
            Button nbutton = (Button) alert.getButton(DialogInterface.BUTTON_NEUTRAL);
            Button pbutton = (Button) alert.getButton(DialogInterface.BUTTON_POSITIVE);
            // One weighted params object is shared by both buttons, giving them equal widths with
            // no margins.
            LinearLayout.LayoutParams neutralButtonLL = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2f);
            neutralButtonLL.setMargins(0, 0, 0, 0);
            nbutton.setLayoutParams(neutralButtonLL);

            pbutton.setLayoutParams(neutralButtonLL);

        } else {
            // With an empty list the dialog shows only a message and a full-width OK button.
            builder.setMessage(R.string.not_has_found_work_orders);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            Button nbutton = (Button) alert.getButton(DialogInterface.BUTTON_POSITIVE);
            LinearLayout.LayoutParams neutralButtonLL = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            neutralButtonLL.setMargins(0, 0, 0, 0);
            nbutton.setLayoutParams(neutralButtonLL);
        }

    }

    /**
     * Persists the selection in three settings: the business id, the full name held in
     * workOrderFullString, and the work-order mode flag. It also stores the id as the
     * "active_work_order" global variable. It then installs a task filter limited to this work
     * order, tells the tasks screen to reapply its filter, starts the work-order notification and
     * switches the floating icon on.
     */
    public void startWorkOrderMode(WorkOrder wO) {

        settings.WORK_ORDER_EXECUTION.set(wO.getBusinessId());
        settings.WORK_ORDER_EXECUTION_FULL_NAME.set(workOrderFullString);
        settings.IN_WORK_ORDER_MODE.set(true);

        //Se registra la Orden de trabajo como una "Global variable"
        GlobalVariable globalWO = new GlobalVariable("active_work_order", wO.getBusinessId(), false);
        app.getGlobalVariablesManager().insert(globalWO);

        TaskFilter filter = new TaskFilter(app);
        filter.setByWorkOrder(true);
        filter.setWorkOrderValue(wO.getBusinessId());
        filter.refresh();
        app.getTaskManager().setTaskFilter(filter);

        if (getApplicationContext() instanceof TasksActivity) {
            ((TasksActivity) getApplicationContext()).onFilterOptionsPositiveClick();
        } else {
            // Sends the refresh broadcast with the change-filter category so a listening tasks
            // screen reapplies the filter just installed on the task manager.
            applyFilterInTasksActivity();
        }

        CentralityNotifications.startWorkOrderNotification(this, wO);
        broadcastFloatIconSetter(true);
    }

    private void applyFilterInTasksActivity() {
        Intent intent = new Intent("com.zenlavan.intent.action.REFRESH_TASKS_ACTIVITY");
        intent.addCategory("com.zenlavan.intent.category.CHANGE_FILTER");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The workOrderInProgress extra tells listeners of "action_work_order_button_refresh" whether
     * to show the in-progress state.
     */
    public void broadcastFloatIconSetter(boolean workOrderInProgress) {

        Intent intent = new Intent("action_work_order_button_refresh");
        intent.putExtra("workOrderInProgress", workOrderInProgress);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Posted to the main looper so the grid screen opens after the dialog's click handler has
     * returned.
     */
    public void startGridViewActivity() {
        new Handler(Looper.getMainLooper()).post(() -> {
            mDrawerList.setItemChecked(previusPosition, true);
            Intent intent = new Intent(this, TaskListGridViewActivity.class);
            startActivity(intent);
        });
    }


    /**
     * Starts or stops the Work Order Mode and updates the drawer item label
     */
    public void workOrderMode() {
        // Toggles work-order mode through GeneralMenuActions, then updates the drawer label from
        // the setting as it stands after the toggle.
        actions = new GeneralMenuActions(NewMainMenuActivity.this);
        if (settings.IN_WORK_ORDER_MODE.get()) {
            actions.onStopWorkOrderMode(false);
        } else {
            actions.onStartWorkOrderMode();
        }
        updateTextWorkOrderItem(settings.IN_WORK_ORDER_MODE.get());
    }

    private void updateTextWorkOrderItem(boolean isInWorkOrderMode) {
        adapter.updateWorkOrder(isInWorkOrderMode);
    }

    /**
     * Show the dialog message that no work orders are assigned to the user.
     */
    public void notFoundWorkOrdersDialog() {
        // One-button dialog with a custom layout. The accept button dismisses it, and it can also
        // be cancelled with back.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);

        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        View convertView = layoutInflater.inflate(R.layout.activity_dialog_one_button, null);
        builder.setView(convertView);
        Button acceptButton = convertView.findViewById(R.id.btn_accept);

        builder.setTitle(R.string.order_work_order);
        builder.setMessage(R.string.not_has_found_work_orders);
        builder.setCancelable(true);

        final AlertDialog alt = builder.show();
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alt.dismiss();
            }
        });
    }

    /**
     * The drawer toggle consumes the home icon tap. Other items fall through to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        return super.onOptionsItemSelected(item);
    }

    // listener para hacer clic sobre los elementos del menú de navegación
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The clicked list position is passed on unchanged, so it indexes the adapter
            // directly.
            selectItem(position);
        }
    }

    /**
     * Stores the title and shows it on the toolbar-backed action bar. selectItem calls it with the
     * selected entry's name.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }


    /**
     * Syncing again here keeps the toggle icon correct after the saved instance state has been
     * restored.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Reads the login extras and starts the logcat process if logging is enabled and none is
     * running. If route following is on but no route is calculated yet, it opens the map screen.
     */
    public void initialize() {

        showBiometricLoginInfo = getIntent().getBooleanExtra("showBiometricLoginInfo", false);
        allowedTimeDiff = getIntent().getIntExtra("allowedTimeDiff", 0);
        serverTimeString = getIntent().getStringExtra("serverTimeString");

        if(settings.CENTRALITY_ACTIVATED_LOGCAT.get() && app.logcatProcessIsNull()) {
            app.startLogcatProcess(); //Se inicia el proceso de LogCat si no está inicializado
        }

        if (app.getSettings().FOLLOW_THE_ROUTE.get() && !app.getRoutingHelper().isRouteCalculated()) {
            Intent intent = new Intent(this, OsmandIntents.getMapActivity());
            startActivityForResult(intent, 0);

        }


        startProgressDialog = new ProgressDialog(NewMainMenuActivity.this,
                R.style.GNATMobileFlatThemeProgressBar);
        // The application receives the progress dialog and decides whether to show it while it
        // finishes initialising.
        getMyApplication().checkApplicationIsBeingInitialized(NewMainMenuActivity.this, startProgressDialog);

        //Instala la app por primera vez - Asignaciones iniciales
        SharedPreferences osmandSettings = getPreferences(MODE_PRIVATE);
        // On the very first run, the flag and the installed version are written with two separate
        // commits before the probe in applicationInstalledFirstTime runs. Later runs skip the
        // block because the key then exists.
        if (!osmandSettings.contains(FIRST_TIME_APP_RUN)) {
            osmandSettings.edit().putBoolean(FIRST_TIME_APP_RUN, true).commit();
            osmandSettings.edit().putString(VERSION_INSTALLED, Version.getFullVersion(app)).commit();
            applicationInstalledFirstTime();
        }

        // Version Osmand
        SharedPreferences appPrefs = getApplicationContext().getSharedPreferences("net.norlalix.settings", MODE_PRIVATE);
        String version = Version.getAppVersion((OsmandApplication) getApplication());
        // When the flag exists, the whole version string becomes a clickable span (start 0 to its
        // length) that opens the contribution version screen. It is shown as the toolbar subtitle.
        if (appPrefs.contains(CONTRIBUTION_VERSION_FLAG)) {
            final SpannableString verStr = new SpannableString(version);
            verStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(NewMainMenuActivity.this, ContributionVersionActivity.class);
                    startActivityForResult(intent, 0);
                }
            }, 0, verStr.length(), 0);
            getSupportActionBar().setSubtitle(verStr);
        }

        //El menú se habilita según lo establecido por el usuario en la configuración local.

        enabledTasksAndForms(this, adapter);


    }

    /**
     * Setting the field to null after dismissing makes repeated calls do nothing.
     */
    private void closeChangeCrewProgressDialogIfOpen() {
        if(progressDialogChangeCrew != null) {
            progressDialogChangeCrew.dismiss();
            progressDialogChangeCrew = null;
        }
    }

    private OsmandApplication getMyApplication() {
        return (OsmandApplication) getApplication();
    }

    /**
     * Only probes whether the package "net.norlalix" is installed. NameNotFoundException means it is
     * not.
     */
    private void applicationInstalledFirstTime() {
        try {
            String pkg = "net.norlalix";
            if (getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA) != null) {
                Version.isFreeVersion(getMyApplication());
            }
        } catch (PackageManager.NameNotFoundException ignore) {
            //Not installed
        }
    }

    /**
     * Wait dialog shown while a new crew is applied. It is closed by the can't-sync receiver, by a
     * later startDialogChangeCrew call or in onDestroy.
     */
    ProgressDialog progressDialogChangeCrew;

    /**
     * Runs a fixed chain of checks on every resume. The order is: exit, visual notification
     * border, a pending close dialog, the work-order label, the start entry, a password change,
     * the package update check, restart-login, the new-package check, the drawer, the server
     * version, map deletions, the biometric reminder, the password banner and finally the shift
     * banner. finishAndRemoveTask does not return early, so the remaining steps still run in that
     * case.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (app.getExitAtLogin()) {
            finishAndRemoveTask();
        }

        GNATUtils.setBorderVisualNotification(this, app.getHandlerVisualNotification());

        // The application remembers that the close dialog was open. onPause dismisses the dialog
        // without clearing that flag, so each resume reopens it until Yes, No or Cancel clears it.
        if (((OsmandApplication) getApplication()).isCloseDialogActive()) {
            showCloseAppDialog();
        }

        if (settings.ALLOWS_EXECUTION_WORK_ORDER.get()) {
            adapter.updateWorkOrder(settings.IN_WORK_ORDER_MODE.get());
        }

        // Runs on every resume and replaces the start fragment again. It also creates a new
        // GeneralMenuActions, which the shift dialogs rely on.
        selectItem(1);

        needChangePassword = settings.CENTRALITY_NEED_CHANGE_PASSWORD_MESSAGE.get();
        // A non-empty message from the server means the user must change the password, so the
        // change-password screen is opened.
        if(needChangePassword != null && !needChangePassword.equals("")) {
            changePassword(settings);
        }

        settings.CENTRALITY_AGIL_TASK_PROCESSING.set(false);
        checkForGooglePlayUpdate();

        //Verifica si la sesión fue cerrada automáticamente y abre el diálogo
        //para cambiar el crew
        if(settings.CENTRALITY_USE_RESTART_LOGIN.get()) {
             positiveClicToEndSession(NewMainMenuActivity.this);

             startDialogChangeCrew();

        }

        //verify if google play update is necessary
        if(!settings.CENTRALITY_GOOGLE_PLAY_UPDATE_NEW_PACKAGE.get().equals("")) {
            if (!isAppInstalled(settings.CENTRALITY_GOOGLE_PLAY_UPDATE_NEW_PACKAGE.get())) {
                goToGooglePlayDialog();
            }
        }

        refreshDrawerMenu();
        verifyWfmVersionNotCompatible();
        // Deletion of backed-up maps needs user consent on Android 11 (R) and later. The first
        // time, an explanation is shown; on later resumes the request goes out directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !settings.CENTRALITY_MAPS_TO_UPDATE_IN_BACKUP.get().equals("")) {
            if(showDeleteRequestDescription) {
                permissionToDeleteFileDialog();
            } else {
                prepareRequestToDelete();
            }
        }

        if (showBiometricLoginInfo && settings.CENTRALITY_ENABLE_BIOMETRIC_ACCESS.get()) {
            registeredFingerprintInfo();
        }

        // The banner is shown only while it is hidden, which avoids rebuilding the drawer and
        // re-binding its button on every resume.
        if(settings.CENTRALITY_AUTHENTICATION_ERROR.get() && (incorrectPasswordBanner.getVisibility() == View.GONE)) {
            showChangedPasswordBanner();
        }
        refreshShiftBanner();
    }

    private void closeChangedPasswordBanner(){
        incorrectPasswordBanner.setVisibility(View.GONE);
    }
    /**
     * Makes the banner visible and wires its button to the password re-entry dialog. It then
     * rebuilds the drawer.
     */
    private void showChangedPasswordBanner() {
        incorrectPasswordBanner.setVisibility(View.VISIBLE);
        Button btnReEnterPassword = incorrectPasswordBanner.findViewById(R.id.BtnReEnterPassword);
        btnReEnterPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPassword(NewMainMenuActivity.this, settings);
            }
        });
        refreshDrawerMenu();

    }

    /**
     * Non-cancelable reminder about saving the password for fingerprint login. Accepting clears
     * showBiometricLoginInfo, so later resumes in this instance do not show it again.
     */
    public void registeredFingerprintInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(NewMainMenuActivity.this, R.style.CustomRoundAlertDialog);
        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        View convertView = layoutInflater.inflate(R.layout.activity_dialog_one_button, null);
        builder.setTitle(getString(R.string.remember));
        builder.setMessage(getString(R.string.dialog_fingerprint_password_saving));
        builder.setCancelable(false);
        builder.setView(convertView);
        Button acceptButton = convertView.findViewById(R.id.btn_accept);

        final AlertDialog alt = builder.show();

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewMainMenuActivity.this.showBiometricLoginInfo = false;
                alt.dismiss();
            }
        });
    }

    /**
     * Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required to launch an
     * activity outside an activity context.
     */
    private void changePassword(OsmandSettings settings) {
        Intent intent = new Intent(app, OsmandIntents.getChangeUserPasswordActivity());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }


    AlertDialog changePasswordAlertDialog;

    /**
     * Shows a password prompt whose confirm button stays disabled until at least one character is
     * typed. Confirming hands the text to the task parser's backend check, logs any exception and
     * closes the dialog either way.
     */
    private void confirmPassword(Activity currentActivity, OsmandSettings settings) {
        String centralityPassword = settings.CENTRALITY_PASSWORD.get();

        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.CustomRoundAlertDialog);

        builder.setTitle(R.string.confirm_user_password_title);
        builder.setCancelable(false);

        LayoutInflater inflater = currentActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_password_confirm, null);
        builder.setView(view);
        TextView errorTextView = view.findViewById(R.id.errorDetails);
        errorTextView.setVisibility(View.GONE);

        EditText input = (EditText) view.findViewById(R.id.inputConfirmPassword);
        input.setText("");

        Button btnConfirm = (Button) view.findViewById(R.id.btnAccept);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

        btnConfirm.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                btnConfirm.setEnabled(charSequence.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Any earlier prompt is dismissed first, so the field only ever tracks the dialog
        // currently on screen, and onDestroy can close it.
        if (changePasswordAlertDialog != null) {
            changePasswordAlertDialog.dismiss();
            changePasswordAlertDialog = null;
        }
        changePasswordAlertDialog = builder.create();
        changePasswordAlertDialog.show();
        // Listeners are attached after show(). They use the field, which by then holds this
        // dialog.
        btnConfirm.setOnClickListener(view1 -> {
            TaskJSONParser taskJSONParser = ((OsmandApplication) getMyApplication()).getTaskJSONParser();
            try {
                taskJSONParser.confirmPasswordInBackend(input.getText().toString(), currentActivity);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.toString());
            }

            changePasswordAlertDialog.dismiss();
        });

        btnCancel.setOnClickListener(view1 -> {
            changePasswordAlertDialog.dismiss();
        });
    }


    /**
     * Handles three independent cases. An exit result from any screen closes the application. A
     * return from the date settings screen carries over the login server time. A return from the
     * map-delete confirmation is handled last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == APP_EXIT_CODE) {
            getMyApplication().closeApplication(this);
        }

        // Runs only when the launching intent supplied a server time string and a nonzero allowed
        // time difference. It parses the server time and adds the elapsed seconds to it.
        if(requestCode == GNATUtils.SETTINGS_DATE_REQUEST_CODE){
            if (!serverTimeString.equals("") && allowedTimeDiff != 0) {
                Calendar serverTime = GNATUtils.stringDateTimeToCalendar(serverTimeString);
                timeAtFinishLogin = SystemClock.elapsedRealtime();
                long elapsedMillis = (int) (SystemClock.elapsedRealtime() - timeAtFinishLogin);
                int secs = (int) TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);

                serverTime.add(Calendar.SECOND, secs);
            }

        }

        // When deletion was allowed, the map leaves the pending list and is backed up again from
        // the app's map folder. When it was refused, it still leaves the list, so the request is
        // not repeated on the next resume.
        if (requestCode == DELETE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (this.mapToDelete != null && !this.mapToDelete.equals("")) {
                removeDeletedMapFromVariable(this.mapToDelete);
                // The backup name carries an extra ".svg", so stripping it gives the map file
                // name. For example "roads.obf.svg" becomes "roads.obf".
                String mapToPendingFile = this.mapToDelete.replace(".obf.svg", ".obf");
                try {
                    backupPendingActivityFile(getMyApplication().getAppPath("").getAbsolutePath(), mapToPendingFile, this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == DELETE_REQUEST_CODE && resultCode != RESULT_OK) {
            Toast.makeText(this, "El borrado fue rechazado.", Toast.LENGTH_SHORT).show();
            removeDeletedMapFromVariable(this.mapToDelete);
        }


    }


    /**
     * Dismisses every dialog this screen may still hold, so none stays attached to a destroyed
     * window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(messageNotificationDialog != null) {
            messageNotificationDialog.dismiss();
            messageNotificationDialog = null;
        }

        closeChangeCrewProgressDialogIfOpen();
        if (progressDialogReloadMaps != null){
            if (progressDialogReloadMaps.isShowing()) {
                progressDialogReloadMaps.dismiss();
            }
        }
        if (changePasswordAlertDialog != null ){
            if (changePasswordAlertDialog.isShowing()){
                changePasswordAlertDialog.dismiss();
            }
        }
        if(actions != null) {
            actions.closeAlertDialogs();
        }
    }

    /**
     * Receivers are registered here and removed in onStop, so broadcasts are only handled while
     * the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter cantSyncFilter = new IntentFilter(ACTION_SHOW_CANT_SYNC_DIALOG);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, cantSyncFilter);
        IntentFilter passwordChangedFilter = new IntentFilter(ACTION_PASSWORD_CHANGED);
        // With the category in the filter, password broadcasts that carry the close-banner
        // category still match. Broadcasts without any category match as well.
        passwordChangedFilter.addCategory(CATEGORY_CLOSE_INCORRECT_PASSWORD_BANNER);
        LocalBroadcastManager.getInstance(this).registerReceiver(passwordChangedReceiver, passwordChangedFilter);
        IntentFilter refreshMenuFilter = new IntentFilter(ACTION_REFRESH_MENU);
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshMenuReceiver, refreshMenuFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshMenuReceiver);
    }

    /**
     * Dismisses the close dialog and the notification dialog. Passing null to
     * removeCallbacksAndMessages drops every pending callback and message on the visual
     * notification handler.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (alert != null) {
            alert.dismiss();
            alert = null;
        }


        if(messageNotificationDialog != null) {
            messageNotificationDialog.dismiss();
            messageNotificationDialog = null;
        }

        OsmandApplication application = (OsmandApplication) getApplication();
        Handler handlerVN = application.getHandlerVisualNotification();
        if (handlerVN != null) {
            handlerVN.removeCallbacksAndMessages(null);
        }
    }

    private IntentFilter intentFilter;




    /**
     * Static helper that reads the in-workshift flag from the application settings. It enables the
     * tasks and forms entries only while a work shift is active.
     */
    private static void enabledTasksAndForms(AppCompatActivity activity, DrawerMainAdapter adapter) {
        boolean isWorkShiftActive = ((OsmandApplication) activity.getApplicationContext()).getSettings().CENTRALITY_IN_WORKSHIFT.get();
        adapter.enabledTaskAndForms(isWorkShiftActive);
    }

    AlertDialog messageNotificationDialog;
    /**
     * Three choices, with the message depending on whether a shift is active or paused. Yes ends
     * any running shift with a check-out event and then ends the session through a sync. No closes
     * the application at once and stops logcat. Cancel only closes the dialog. The application
     * flag is set after show so onResume can reopen the dialog.
     */
    public void showCloseAppDialog(){
        boolean shiftActive = false;
        if (settings.SHIFT_STATUS.get().equals("active") || settings.SHIFT_STATUS.get().equals("paused") ){
            shiftActive=true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        View convertView = (View) this.getLayoutInflater().inflate(R.layout.activity_dialog_three_buttons, null);
        builder.setView(convertView);
        Button yesButton = (Button) convertView.findViewById(R.id.btnYes);
        Button noButton = (Button) convertView.findViewById(R.id.btnNo);
        Button cancelButton = (Button) convertView.findViewById(R.id.btnCancel);

        builder.setTitle(R.string.app_name);
        if (settings.SHIFT_STATUS.get().equals("active") || settings.SHIFT_STATUS.get().equals("paused") ) {
            builder.setMessage(R.string.msg_close_app_with_active_shift);
        }else
            builder.setMessage(R.string.msg_close_app);
        builder.setCancelable(false);

        NewMainMenuActivity activity = this;

        // The lambdas below can only capture effectively final locals, hence the copy of
        // shiftActive.
        boolean finalShiftActive = shiftActive;
        yesButton.setOnClickListener(view -> {
            // The field was assigned before show(), so it holds this dialog when any button is
            // tapped.
            alert.dismiss();
            if (finalShiftActive){
                settings.SHIFT_STATUS.set("stopped");
                refreshShiftBanner();
                ShiftEvent shiftEvent = new ShiftEvent();
                shiftEvent.setEvent("check-out");
                shiftEvent.setEventDateTime(Calendar.getInstance());
                shiftEvent.setWasSynchronized(0);
                shiftWorkManager.addEvent(shiftEvent);
            }
            positiveClicToEndSession(activity);
        });

        noButton.setOnClickListener(view -> {
            getMyApplication().closeApplication(activity);
            getMyApplication().stopLogcatProcess();
            getMyApplication().setCloseDialogActive(false);
        });

        cancelButton.setOnClickListener(view -> {
            getMyApplication().setCloseDialogActive(false);
            alert.dismiss();
        });

        alert = builder.create();
        alert.show();

        getMyApplication().setCloseDialogActive(true);
    }

    /**
     * Posts the stop-sync-and-close runnable to a new Handler on the calling thread's looper. The
     * close-dialog flag is cleared right away, not when the sync finishes.
     */
    private void positiveClicToEndSession(AppCompatActivity activity){
        Handler h = new Handler();
        Runnable r = stopSyncAndCloseSession(h, activity);
        h.post(r);

        getMyApplication().setCloseDialogActive(false);
    }

    /**
     * Closes any earlier wait dialog first, so only one is ever open. The new dialog cannot be
     * cancelled by the user.
     */
    public void startDialogChangeCrew() {
        closeChangeCrewProgressDialogIfOpen();
        progressDialogChangeCrew = new ProgressDialog(this);
        progressDialogChangeCrew.setTitle(R.string.crew);
        progressDialogChangeCrew.setMessage(getResources().getString(R.string.wait_new_crew_applied));
        progressDialogChangeCrew.setCancelable(false);
        progressDialogChangeCrew.show();
    }


    /**
     * Stops the sync service on every run. If the parser is not syncing, it marks the app as
     * preparing to close and sends news as the final sync. Otherwise it reposts itself after 2000
     * ms. For example, if the parser is busy at 0 s and 2 s but free at 4 s, the third run sends
     * the news. A JSONException is only printed.
     */
    private Runnable stopSyncAndCloseSession(Handler h, AppCompatActivity activity){
        return new Runnable() {
            @Override
            public void run() {
                GNATUtils.stopSyncService(getMyApplication());
                TaskJSONParser tjp = getMyApplication().getTaskJSONParser();
                if(!tjp.itsSynchronizing()){
                    try {
                        //Se deja el estado para completar el cierre de App con la notificación.
                        settings.CENTRALITY_PREPARING_TO_CLOSE_APP.set(true);
                        tjp.sync("send_news", activity, true, false);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "Sincronización ocupada... intentando en 2 segundos...");
                    h.postDelayed(this, 2000);
                }
            }
        };
    }

    /**
     * Handle the back action key and close the drawer menu if it`s open
     */
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only a closed drawer lets the default back action run.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Shared with goToGooglePlayDialog, which reloads both from settings before using them.
     */
    String newPackageName;
    String invalidMessage;

    /**
     * If this app already runs as the new package while a different old package is still
     * installed, it asks the user to uninstall the old one. If this app is not the new package, a
     * new package and a message are configured, and the new package is missing, it ends the
     * session instead. Any exception is only printed.
     */
    private void checkForGooglePlayUpdate() {
        OsmandApplication app = ((OsmandApplication) getApplicationContext());
        OsmandSettings settings = app.getSettings();
        oldPackageName = settings.CENTRALITY_GOOGLE_PLAY_UPDATE_OLD_PACKAGE.get();
        newPackageName = settings.CENTRALITY_GOOGLE_PLAY_UPDATE_NEW_PACKAGE.get();
        invalidMessage = settings.CENTRALITY_GOOGLE_PLAY_UPDATE_INVALID_MESSAGE.get();

        try {
            String packageName = getApplicationContext().getPackageName();
            if (packageName.equals(newPackageName)) {
                if(isAppInstalled(oldPackageName) && !packageName.equals(oldPackageName)) {
                    uninstallFormerVersionDialog();
                }
            } else if(newPackageName != null && !newPackageName.equals("") && invalidMessage != null && !invalidMessage.equals("")) {
                if(!isAppInstalled(newPackageName)) {
                    positiveClicToEndSession(NewMainMenuActivity.this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed. That
     * exception is the only path that returns false.
     */
    public boolean isAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * The accept button closes the whole application after dismissing. setCancelable is applied to
     * the shown dialog, so back cannot close it.
     */
    private void uninstallFormerVersionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        View convertView = LayoutInflater.from(this).inflate(R.layout.activity_dialog_one_button, null);
        alertDialog.setView(convertView);
        alertDialog.setTitle(R.string.dialog_alert_head);
        alertDialog.setMessage(R.string.uninstall_former_version_of_gnat_mobile);
        Button btnAccept = convertView.findViewById(R.id.btn_accept);
        final AlertDialog alerta = alertDialog.show();
        alerta.setCancelable(false);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alerta.dismiss();

                getMyApplication().closeApplication(NewMainMenuActivity.this);
            }
        });
    }

    private void goToGooglePlayDialog() {
        OsmandApplication app = ((OsmandApplication) getApplicationContext());
        OsmandSettings settings = app.getSettings();
        newPackageName = settings.CENTRALITY_GOOGLE_PLAY_UPDATE_NEW_PACKAGE.get();
        invalidMessage = settings.CENTRALITY_GOOGLE_PLAY_UPDATE_INVALID_MESSAGE.get();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        View convertView = LayoutInflater.from(this).inflate(R.layout.activity_dialog_one_button, null);
        alertDialog.setView(convertView);
        alertDialog.setTitle(R.string.dialog_alert_head);
        alertDialog.setMessage(this.invalidMessage);
        Button btnAccept = convertView.findViewById(R.id.btn_accept);
        final AlertDialog alerta = alertDialog.show();
        alerta.setCancelable(false);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alerta.dismiss();

                String packageName = newPackageName;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
    }

    /**
     * Runs on every resume. A configured server version below 5 shows a non-cancelable notice with
     * the app name and 5 filled into the message. Its OK button ends the session.
     */
    private void verifyWfmVersionNotCompatible() {
        String appName = getResources().getString(R.string.app_name);
        if (settings.CENTRALITY_WFM_VERSION.get() < 5) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
            alertDialog.setTitle(R.string.dialog_alert_head);
            alertDialog.setMessage(getString(R.string.dialog_wfm_incompatible_message, appName, 5));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        positiveClicToEndSession(NewMainMenuActivity.this);
                    }
            );
            AlertDialog alerta = alertDialog.create();
            alerta.show();
        }
    }

    /**
     * Compares the ".obf" maps in the app folder with the ".svg" backups in Download/gnatmobile.
     * Only when there are more backups does it copy back every backup, not just the missing ones,
     * on a worker thread. For example, 3 backups against 2 maps copies all 3. If the backup folder
     * is missing it is created. If the app folder is missing nothing happens.
     */
    private void checkIfMapExists(){
        OsmandApplication application = ((OsmandApplication) getApplicationContext());
        File dir = application.getAppPath("");
        if (new File(dir.getAbsolutePath()).exists()) {
            File[] files = new File(dir.getAbsolutePath()).listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".obf");
                }
            });

            File dirBackup = new File(Environment.getExternalStorageDirectory() + "/Download/gnatmobile/");

            if (dirBackup.exists()) {
                File[] backups = dirBackup.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".svg");
                    }
                });

                if(backups != null && files != null) {
                    if (backups.length > files.length) {

                        progressDialogReloadMaps = new ProgressDialog(this);
                        progressDialogReloadMaps.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                        progressDialogReloadMaps.setTitle(R.string.map_copying_title);
                        progressDialogReloadMaps.setMessage(getResources().getString(R.string.map_copying_description));
                        progressDialogReloadMaps.setIndeterminate(true);
                        progressDialogReloadMaps.setCancelable(false);

                        new Thread( () -> {
                            try
                            {
                                // The dialog is shown and dismissed through runOnUiThread, because
                                // the copying runs on a worker thread that cannot touch views.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        progressDialogReloadMaps.show();
                                    }
                                });

                                for (File backup : backups) {
                                    try {
                                        // The name changes from ".obf.svg" back to ".obf", for
                                        // example "roads.obf.svg" becomes "roads.obf". A failed
                                        // copy is printed and the loop goes on with the next
                                        // backup.
                                        GNATUtils.copyFile(new File(Environment.getExternalStorageDirectory() + "/Download/gnatmobile/", backup.getName()), new File(application.getAppPath(""), backup.getName().replace(".obf.svg", ".obf")));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // After all copies finish, the dialog closes and the maps in the
                                // app folder are reloaded on the UI thread.
                                runOnUiThread(() -> {
                                    progressDialogReloadMaps.dismiss();
                                    GNATUtils.reloadMapsInStorage(application.getAppPath("").getAbsolutePath(), NewMainMenuActivity.this);
                                });
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }).start();

                    }
                }
            } else {
                dirBackup.mkdirs();
            }
        }
    }



    AlertDialog startShiftDialog;

    /**
     * Text of the picked end date and end time. Both are reset to null when the start dialog
     * opens, and the Yes button is enabled only when both are set.
     */
    String selectedDate;
    String selectedTime;
    TextView endDate;
    TextView endHour;
    /**
     * Picked end time and end date. Both are reset to null after a successful start or on Cancel.
     */
    Calendar endHourCalendar;
    Calendar endDateCalendar;

    /**
     * Taken from the application in onCreate. Every shift dialog and the banner read and write the
     * shift through it.
     */
    private ShiftWorkManager shiftWorkManager;
    /**
     * Clears the flag first, so the explanation appears only once per activity instance. Accept
     * then sends the actual delete request.
     */
    private void permissionToDeleteFileDialog() {
        showDeleteRequestDescription = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(NewMainMenuActivity.this, R.style.CustomRoundAlertDialog);
            builder.setTitle(R.string.information_title);
            builder.setMessage(R.string.permission_to_delete_maps);
            builder.setNeutralButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    prepareRequestToDelete();
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            Button nbutton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams neutralButtonLL = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            neutralButtonLL.setMargins(0, 0, 0, 0);
            nbutton.setLayoutParams(neutralButtonLL);
    }

    /**
     * Takes the last entry of the comma-separated pending list. For example "a.obf.svg,b.obf.svg"
     * gives "b.obf.svg". It finds that backup's media id by path and asks the system to delete it.
     * An empty setting splits into one empty entry, and an empty name sends no request.
     */
    private void prepareRequestToDelete() {
        List<String> maps = new ArrayList<>();
        String[] mapsString = settings.CENTRALITY_MAPS_TO_UPDATE_IN_BACKUP.get().split(",");

        maps.addAll(Arrays.asList(mapsString));

        mapToDelete = maps.get(maps.size() - 1);

        String dirBackup = Environment.getExternalStorageDirectory() + "/Download/gnatmobile/";
        File originFile = new File(dirBackup + mapToDelete);

        if(mapToDelete != null && !mapToDelete.equals("")) {
            Uri uri = getContentUriId(Uri.parse(originFile.getAbsolutePath()), this);
            try {
                deleteMediaWithPermissionRequest(uri, this);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The context must be an Activity because the consent screen is started for a result. The
     * request is sent only on Android 11 (R) and later, and the answer comes back to
     * onActivityResult with DELETE_REQUEST_CODE.
     */
    private static void deleteMediaWithPermissionRequest(Uri mediaUri, Context context) throws IntentSender.SendIntentException {
        Activity activity = (Activity) context;
        ContentResolver resolver = context.getContentResolver();
        ArrayList<Uri> uris = new ArrayList<>();
        Collections.addAll(uris, mediaUri);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.startIntentSenderForResult(MediaStore.createDeleteRequest(resolver, uris).getIntentSender(), DELETE_REQUEST_CODE,
                    null, 0,
                    0, 0, null);
        }
    }

    /**
     * Rewrites the pending list without the first occurrence of the name. For example, removing
     * "b" from "a,b" stores "a", and removing the only entry stores an empty string. A name not in
     * the list leaves the setting untouched.
     */
    private void removeDeletedMapFromVariable(String fileName) {
        List<String> maps = new ArrayList<>();
        String[] mapsString = settings.CENTRALITY_MAPS_TO_UPDATE_IN_BACKUP.get().split(",");

        maps.addAll(Arrays.asList(mapsString));

        if (maps.contains(fileName)) {
            maps.remove(fileName);
            settings.CENTRALITY_MAPS_TO_UPDATE_IN_BACKUP.set(String.join(",", maps));
        }
    }

    /**
     * Looks up the images table row whose DATA column equals the file path and appends its id,
     * converted to int, to the images content URI. When no row matches, the id stays 0 and the URI
     * ends in "/0".
     */
    private static Uri getContentUriId(Uri uri, Context context) {
        String[] projectionArray = {MediaStore.Images.Media._ID};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projectionArray,
                MediaStore.Images.Media.DATA + "=?",
                new String[]{uri.getPath()},
                null);
        long imageId = 0L;
        if (cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        }
        if (cursor != null) {
            cursor.close();
        }
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                String.valueOf((int) imageId));
    }

    private float screenDensityValue;

    /**
     * Copies a map into Download/gnatmobile as name plus ".svg" on a single-thread executor.
     * shutdown lets the submitted task finish. On Android 10 (Q) and later, an existing backup is
     * not overwritten; its name is added to the pending list instead. That drives the cycle:
     * resume asks to delete it, an allowed delete calls this method again, and the now missing
     * file is copied. For example "roads.obf" becomes "roads.obf.svg".
     */
    public static void backupPendingActivityFile(final String originFilePath,
                                                 final String fileName, final Context context) throws IOException {

        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            try {
                OsmandApplication app = ((OsmandApplication) context.getApplicationContext());
                OsmandSettings settings = app.getSettings();
                final String destinationFilePath = Environment.getExternalStorageDirectory() + "/Download/gnatmobile/";

                File destinationFileDir = new File(destinationFilePath);
                if (!destinationFileDir.exists()) {
                    destinationFileDir.mkdirs();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    File destinationFile = new File(destinationFilePath + fileName + ".svg");

                    if (!destinationFile.exists()) {
                        // The copy is written through MediaStore into the Downloads subfolder and
                        // then renamed so its name gains the ".svg" suffix.
                        Uri newFile = GNATUtils.copyFileWithMediaStore(fileName, "application/octet-stream",
                                Environment.DIRECTORY_DOWNLOADS+"/gnatmobile/", originFilePath, context);
                        if(newFile != null){
                            GNATUtils.renameFile(newFile, context, fileName + ".svg");
                        }
                    } else {
                        List<String> maps = new ArrayList<>();
                        String[] mapsString = settings.CENTRALITY_MAPS_TO_UPDATE_IN_BACKUP.get().split(",");
                        maps.addAll(Arrays.asList(mapsString));
                        if (!maps.contains(fileName+".svg")) {
                            maps.add(fileName+".svg");
                            settings.CENTRALITY_MAPS_TO_UPDATE_IN_BACKUP.set(String.join(",", maps));
                        }
                    }
                } else {
                    // Below Android 10 the backup is a direct file copy, with no MediaStore entry
                    // and no pending-list bookkeeping.
                    File originFile = new File(originFilePath, fileName);
                    File destinationFile = new File(destinationFilePath, fileName + ".svg");
                    GNATUtils.copyFile(originFile, destinationFile);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        service.shutdown();
    }

    /**
     * The shift start is the moment the dialog opened. The user must pick an end date and an end
     * time, and Yes stays disabled until both are picked. Yes accepts only an end strictly after
     * the current time, then stores the shift, starts the end poller, records a check-in, syncs
     * and marks the status "active".
     */
    public void startShiftDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View convertView = layoutInflater.inflate(R.layout.start_shift_dialog, null);
        Button btnYes = convertView.findViewById(R.id.btnYes);
        Button btnCancel = convertView.findViewById(R.id.btnCancel);
        builder.setTitle(R.string.start_shift);
        builder.setView(convertView);
        TextView startDate = convertView.findViewById(R.id.startDateTextView);
        Calendar currentDate = Calendar.getInstance();

        int year = currentDate.get(Calendar.YEAR);
        int month = currentDate.get(Calendar.MONTH);
        int day = currentDate.get(Calendar.DAY_OF_MONTH);
        selectedTime = null;
        selectedDate = null;
        // Calendar months start at 0, so 1 is added. For example, March is 2 and is shown as
        // "15/3/2024"-style text.
        startDate.setText(day +"/"+ (month + 1) +"/"+year);


        TextView startHour = convertView.findViewById(R.id.startTimeTextView);
        int hour = currentDate.get(Calendar.HOUR_OF_DAY);
        int minute = currentDate.get(Calendar.MINUTE);
        // Zero-padded 24-hour time, for example hour 9 and minute 5 become "09:05".
        startHour.setText(String.format("%02d:%02d", hour, minute));

        endDate = convertView.findViewById(R.id.endDate);
        endHour = convertView.findViewById(R.id.endHour);

        endDate.setOnClickListener(view -> {
            // A new calendar each time the picker opens, starting at today. The minimum date
            // blocks days before today.
            endDateCalendar = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, (myDatePicker, pickerYear, pickerMonth, pickerDay) -> {
                String selectedDateValue = pickerDay + "/" + (pickerMonth + 1) + "/" + pickerYear;
                selectedDate = selectedDateValue;
                endDate.setText(selectedDateValue);
                // Both calendars move to the picked day, so a time picked earlier keeps its hour
                // and minute on the new date.
                endDateCalendar.set(pickerYear, pickerMonth, pickerDay);
                if (endHourCalendar != null) {
                    endHourCalendar.set(pickerYear, pickerMonth, pickerDay);
                }
                enableButton(btnYes, selectedDate, selectedTime);
            }, endDateCalendar.get(Calendar.YEAR), endDateCalendar.get(Calendar.MONTH), endDateCalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());

            datePickerDialog.setOnCancelListener(dialog -> enableButton(btnYes, selectedDate, selectedTime));

            datePickerDialog.show();
        });

        endHour.setOnClickListener(view -> {
            // Starts from the current time, so the picker opens at now and an unpicked date
            // defaults to today.
            endHourCalendar = Calendar.getInstance();
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, (timePicker, selectedHour, selectedMinute) -> {
                String selectedTime = String.format("%02d:%02d", selectedHour, selectedMinute);
                this.selectedTime = selectedTime;
                endHour.setText(selectedTime);
                // The picked time is combined with the picked date if a date was chosen first.
                // If the time is picked first, it is set on today's date, and the date picker
                // later moves endHourCalendar to the picked date.
                if (endDateCalendar != null){
                    int yearA = endDateCalendar.get(Calendar.YEAR);
                    int monthA = endDateCalendar.get(Calendar.MONTH);
                    int dayA = endDateCalendar.get(Calendar.DAY_OF_MONTH);
                    endHourCalendar.set(yearA, monthA, dayA, selectedHour, selectedMinute, 0);
                } else {
                    endHourCalendar.set(endHourCalendar.get(Calendar.YEAR), endHourCalendar.get(Calendar.MONTH), endHourCalendar.get(Calendar.DAY_OF_MONTH), selectedHour, selectedMinute, 0);
                }
                enableButton(btnYes, selectedDate, selectedTime);

            }, endHourCalendar.get(Calendar.HOUR_OF_DAY), endHourCalendar.get(Calendar.MINUTE), true);

            timePickerDialog.setOnCancelListener(dialog -> {
                enableButton(btnYes, selectedDate, selectedTime);
            });

            timePickerDialog.show();
        });

        // Clears both calendars so the next dialog starts without a previous choice.
        btnCancel.setOnClickListener(view -> {
            endHourCalendar = null;
            endDateCalendar = null;
            startShiftDialog.dismiss();

        });

        btnYes.setOnClickListener(view -> {
            // The start instant is cloned from when the dialog opened, not taken when Yes is
            // pressed.
            Calendar shiftStart = (Calendar) currentDate.clone();
            Calendar currentTime = Calendar.getInstance();

            // An end equal to or before now is rejected with a message, and the dialog stays open.
            if (endHourCalendar.compareTo(currentTime) <= 0) {
                GNATUtils.showMessageToUser(this,"Atención","La hora de finalización no puede ser anterior a la hora actual.");
                Log.d(TAG, "La hora de finalización no puede ser anterior a la hora actual.");
            } else {
                if (startShiftDialog != null && startShiftDialog.isShowing()){
                    startShiftDialog.dismiss();
                }
                CurrentShift currentShift = new CurrentShift();
                currentShift.setStartDate(shiftStart);
                currentShift.setStartTime(shiftStart);
                // The date calendar takes the exact instant of the time calendar. For example, a
                // pick of tomorrow and 18:30 leaves both at tomorrow 18:30:00, and the poller
                // targets that instant.
                endDateCalendar.setTime(endHourCalendar.getTime());
                // The end poller starts before the shift is saved. When it reaches the target it
                // ends the shift with no reason.
                monitorCalendarUntilMatch(this,endDateCalendar);
                currentShift.setClosingDate(endDateCalendar);
                currentShift.setClosingTime(endHourCalendar);

                ShiftEvent shiftEvent = new ShiftEvent();
                shiftEvent.setEvent("check-in");
                shiftEvent.setEventDateTime(Calendar.getInstance());
                shiftEvent.setShiftEndDate(endDateCalendar);
                shiftEvent.setWasSynchronized(0);
                shiftWorkManager.update(currentShift);
                shiftWorkManager.addEvent(shiftEvent);
                actions.onSyncNow();
                settings.SHIFT_STATUS.set("active");
                refreshShiftBanner();
                endHourCalendar = null;
                endDateCalendar = null;
            }

        });

        startShiftDialog = builder.create();
        startShiftDialog.show();

        // Yes is disabled only after show. It is re-enabled by enableButton once both a date and a
        // time are picked.
        btnYes.setEnabled(false);


    }
    /**
     * Enables the button only when both strings are non-null.
     */
    private void enableButton(Button button,String date, String time){
        button.setEnabled(date != null && time != null);
    }

    /**
     * Records a "resume" event marked unsynchronised, clears the stored pause reason and syncs. It
     * then sets the status to "active" and refreshes the banner, which also rebuilds the drawer.
     */
    public void resumeShift(){
        ShiftEvent event = new ShiftEvent();
        event.setEvent("resume");
        event.setEventDateTime(Calendar.getInstance());
        event.setWasSynchronized(0);
        shiftWorkManager.addEvent(event);
        CurrentShift currentShift = new CurrentShift();
        currentShift.setPausedReason(null);
        shiftWorkManager.updatePausedShiftReason(currentShift);
        actions.onSyncNow();
        settings.SHIFT_STATUS.set("active");
        refreshShiftBanner();
    }

    /**
     * The title and message are supplied by the caller. Yes always resumes the shift, and the
     * dialog can only be closed through its two buttons.
     */
    public void confirmationDialog(Context context,String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomRoundAlertDialog);
        LayoutInflater layoutInflater = LayoutInflater.from(context.getApplicationContext());
        View convertView = layoutInflater.inflate(R.layout.activity_dialog_two_buttons, null);
        builder.setView(convertView);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        Button btnYes = convertView.findViewById(R.id.btnYes);
        Button btnCancel = convertView.findViewById(R.id.btnCancel);

        final AlertDialog alt = builder.show();

        btnYes.setOnClickListener(view -> {
            resumeShift();
            alt.dismiss();
        });
        btnCancel.setOnClickListener(view -> {
            alt.dismiss();
        });
    }

    AlertDialog pauseShiftDialog;

    /**
     * The choices come from a "|"-separated list of decimal hours. The positive button is enabled
     * only while the switch is on. On OK, the spinner index maps straight back into the same
     * array, and the hours are stored on the shift, recorded as an "add-hours" event and synced.
     */
    public void addAdditionalHsToShiftDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.add_hs_to_shift_dialog, null);
        builder.setTitle(R.string.additional_hours);
        builder.setView(dialogView);

        Switch additionalHoursSwitch = dialogView.findViewById(R.id.additionalHoursSwitch);
        TextView additionalHoursLabel = dialogView.findViewById(R.id.additionalHoursLabel);
        additionalHoursLabel.setText("¿Requiere horas adicionales?");
        TextView hoursLabel = dialogView.findViewById(R.id.hoursLabel);
        hoursLabel.setText("Cantidad de horas");
        Spinner hoursSpinner = dialogView.findViewById(R.id.hoursSpinner);
        hoursLabel.setVisibility(View.GONE);
        hoursSpinner.setVisibility(View.GONE);
        // Lista de opciones de horas
        String[] additionalHoursArray = settings.ADDITIONAL_SHIFT_DURATIONS.get().split("\\|");
        int hr = R.string.shift_hr;
        int hs = R.string.shift_hs;
        List<String> hoursOptions = new ArrayList<>();
        for (String hoursText : additionalHoursArray) {
            // Each entry must be a decimal number. Text that does not parse throws
            // NumberFormatException while the dialog is being built.
            double horas = Double.parseDouble(hoursText);
            int horasEnteras = (int) horas; // Obtener la parte entera
            double minutosDecimales = horas - horasEnteras; // Obtener los decimales
            // The fraction is turned into minutes and truncated. For example 1.5 gives "1:30" with
            // the singular suffix, 2.25 gives "2:15" with the plural suffix, and 1.3333 gives 19
            // minutes. Only exactly one whole hour uses the singular suffix, so 0.5 shows "0:30"
            // as plural.
            int minutos = (int) (minutosDecimales * 60); // Convertir los decimales a minutos

            // Asegurarse de que los minutos siempre tengan dos dígitos
            String minutosFormateados = String.format("%02d", minutos);
            if (horasEnteras==1) {
                hoursOptions.add(horasEnteras + ":" + minutosFormateados + getString(hr));
            }else
                hoursOptions.add(horasEnteras + ":" + minutosFormateados + getString(hs));// Añadir a la lista el texto completo
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, hoursOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hoursSpinner.setAdapter(adapter);

        builder.setNeutralButton(R.string.default_buttons_cancel, (dialog, id) -> dialog.dismiss());
        builder.setPositiveButton(R.string.default_buttons_ok, (dialog, id) -> {
            // Obtener el valor seleccionado en hoursSpinner
            int selectedIndex = hoursSpinner.getSelectedItemPosition();
            double selectedHours = Double.parseDouble(additionalHoursArray[selectedIndex]);

            ShiftEvent event = new ShiftEvent();
            event.setEvent("add-hours");
            event.setEventDateTime(Calendar.getInstance());
            event.setHours(selectedHours);
            event.setWasSynchronized(0);

            shiftWorkManager.updateAdditionalHours(selectedHours);
            shiftWorkManager.addEvent(event);
            actions.onSyncNow();
            refreshShiftBanner();
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // false applies the two-button layout, with equal-width positive and neutral buttons.
        correctDialogStyle(alertDialog, false);
        // Obtener referencia al botón positivo y habilitarlo según el estado del switch
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(additionalHoursSwitch.isChecked());

        // Habilitar el botón "Aceptar" solo si el switch está activado
        additionalHoursSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hoursLabel.setVisibility(isChecked?View.VISIBLE:View.GONE);
            hoursSpinner.setVisibility(isChecked?View.VISIBLE:View.GONE);
            // Habilitar o deshabilitar el botón positivo según el estado del switch
            positiveButton.setEnabled(isChecked);
        });
    }

    /**
     * Placeholder shown first in the reason spinners. It is assigned in refreshShiftBanner, which
     * runs at the end of every onResume, and the button-state checks treat it as "no reason".
     */
    String selectMotive;
    /**
     * The switch reveals the reason spinner. OK is enabled only when the switch is on and a reason
     * other than the placeholder is chosen, so an accepted pause always carries a real reason. OK
     * stores the pause time and reason, records a "suspend" event, syncs and sets the status to
     * "paused".
     */
    public void pauseShiftDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        // Inflar el layout personalizado
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.pause_shift_dialog, null);
        builder.setTitle(R.string.pause_shift);
        builder.setView(dialogView);

        Switch pauseShiftSwitch = dialogView.findViewById(R.id.pauseShiftSwitch);
        TextView reasonLabel = dialogView.findViewById(R.id.reasonLabel);
        Spinner reasonSpinner = dialogView.findViewById(R.id.reasonSpinner);
        reasonLabel.setVisibility(View.GONE);
        reasonSpinner.setVisibility(View.GONE);
        // Lista de opciones de motivos
        String[] reasonOptions = settings.PAUSED_SHIFT_REASONS.get().split("\\|");
        List<String> itemsWithPlaceholder = new ArrayList<>();
        // Putting the placeholder at index 0 means the initial selection counts as no reason.
        itemsWithPlaceholder.add(selectMotive); // Añadir el placeholder como primer elemento
        itemsWithPlaceholder.addAll(Arrays.asList(reasonOptions)); // Añadir el resto de los elementos

        // Configurar el Spinner con el placeholder y las opciones reales
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, itemsWithPlaceholder);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reasonSpinner.setAdapter(adapter);

        // Configurar los botones del AlertDialog
        builder.setNeutralButton(R.string.default_buttons_cancel, (dialog, id) -> dialog.dismiss());
        builder.setPositiveButton(R.string.default_buttons_ok, (dialog, id) -> {
            String selectedReason = null;
            // Obtener el valor seleccionado en el Switch y Spinner
            if (pauseShiftSwitch.isChecked()) {
                selectedReason = reasonSpinner.getSelectedItem().toString();
            }

            CurrentShift currentShift = new CurrentShift();
            currentShift.setPausedDate(Calendar.getInstance());
            currentShift.setPausedReason(selectedReason);

            ShiftEvent shiftEvent = new ShiftEvent();
            shiftEvent.setEvent("suspend");
            shiftEvent.setEventDateTime(Calendar.getInstance());
            shiftEvent.setReason(selectedReason);

            shiftWorkManager.updatePauseShiftData(currentShift);
            shiftWorkManager.addEvent(shiftEvent);
            actions.onSyncNow();
            settings.SHIFT_STATUS.set("paused");
            refreshShiftBanner();
        });

        // Crear y mostrar el AlertDialog
        pauseShiftDialog = builder.create();
        pauseShiftDialog.show();
        // Obtener el botón positivo después de que el diálogo haya sido creado
        Button positiveButton = pauseShiftDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button can only be fetched after show() creates it. It starts disabled until the
        // switch and spinner listeners enable it.
        positiveButton.setEnabled(false); // Deshabilitar el botón inicialmente
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Habilitar o deshabilitar el botón positivo según la selección del motivo
                updatePositiveButtonState(pauseShiftSwitch, reasonSpinner);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // No se seleccionó ninguna opción, deshabilitar el botón positivo
                updatePositiveButtonState(pauseShiftSwitch, reasonSpinner);
            }
        });

        // Mostrar u ocultar el Spinner según el estado del Switch
        pauseShiftSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            reasonLabel.setVisibility(isChecked?View.VISIBLE:View.GONE);
            reasonSpinner.setVisibility(isChecked?View.VISIBLE:View.GONE);
            updatePositiveButtonState(pauseShiftSwitch, reasonSpinner);
        });

        correctDialogStyle(pauseShiftDialog, false);
    }

    /**
     * Enable rule for the pause dialog: the switch must be on and the selected item must be
     * neither null nor the placeholder. It returns early until pauseShiftDialog is assigned.
     */
    private void updatePositiveButtonState(Switch pauseShiftSwitch,Spinner reasonSpinner) {
        if (pauseShiftDialog == null) return; // Asegurarse de que el diálogo esté inicializado

        Button positiveButton = pauseShiftDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        boolean isSwitchChecked = pauseShiftSwitch.isChecked();
        String selectedItem = (String) reasonSpinner.getSelectedItem();
        boolean isReasonSelected = selectedItem != null && !selectedItem.equals(selectMotive); // selectMotive es el placeholder

        // Habilitar el botón positivo solo si el switch está encendido y se seleccionó un motivo válido
        positiveButton.setEnabled(isSwitchChecked && isReasonSelected);
    }


    /**
     * Assigned before show(). The switch and spinner listeners read the field when they fire, so
     * they use this dialog.
     */
    AlertDialog stopShiftDialog;

    // Método para mostrar el diálogo de motivo al finalizar el turno
    public void stopShiftDialog() {
        // The positive button's listener is replaced in the show listener. This keeps the dialog
        // open until the code dismisses it and lets the button start disabled. The button is
        // enabled only with the switch on and a real reason, so selectedReason is set whenever the
        // click runs. The click ends the shift through controlTimerHandler, which also cancels the
        // end poller.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        builder.setTitle(R.string.end_shift);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.stop_shift_dialog, null);
        builder.setView(dialogView);

        SwitchCompat reasonSwitch = dialogView.findViewById(R.id.reasonSwitch);
        Spinner reasonSpinner = dialogView.findViewById(R.id.reasonSpinner);

        String[] reasonOptions = settings.STOPPED_SHIFT_REASONS.get().split("\\|");


        // Crear lista con el placeholder
        List<String> itemsWithPlaceholder = new ArrayList<>();
        itemsWithPlaceholder.add(selectMotive); // Añadir el placeholder como primer elemento
        itemsWithPlaceholder.addAll(Arrays.asList(reasonOptions)); // Añadir el resto de los motivos

        // Configurar el adaptador del Spinner con la lista que incluye el placeholder
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, itemsWithPlaceholder);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reasonSpinner.setAdapter(adapter);

        // Inicialmente deshabilitar el Spinner
        reasonSpinner.setEnabled(false);

        // Manejar el cambio de estado del SwitchCompat
        reasonSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            reasonSpinner.setEnabled(isChecked);
            updatePositiveButtonState(reasonSwitch, reasonSpinner,stopShiftDialog);
        });

        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Habilitar o deshabilitar el botón positivo según la selección del motivo
                updatePositiveButtonState(reasonSwitch, reasonSpinner, stopShiftDialog);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // No se seleccionó ninguna opción, deshabilitar el botón positivo
                updatePositiveButtonState(reasonSwitch, reasonSpinner, stopShiftDialog);
            }
        });

        builder.setNeutralButton(R.string.default_buttons_cancel, (dialog, id) -> dialog.dismiss());
        // Left null on purpose, because the show listener attaches the real click handler.
        builder.setPositiveButton(R.string.default_buttons_ok, null); // Dejar nulo para agregar OnClickListener manualmente

         stopShiftDialog = builder.create();

        stopShiftDialog.setOnShowListener(dialog -> {
            Button positiveButton = stopShiftDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            // Deshabilitar inicialmente el botón
            positiveButton.setEnabled(false);

            // Definir el listener del botón después de que el diálogo se haya mostrado
            positiveButton.setOnClickListener(v -> {
                String selectedReason = null;
                // Si el switch está activado, obtener el motivo seleccionado
                if (reasonSwitch.isChecked()) {
                    selectedReason = reasonSpinner.getSelectedItem().toString();
                    handleSelectedReason(selectedReason);
                }
                // Finalizar el turno, independientemente de si el switch está activado o no
                controlTimerHandler(false,selectedReason);
                stopShiftDialog.dismiss();

            });

            // Computes the starting enabled state once the button exists. With the switch off this
            // leaves it disabled.
            updatePositiveButtonState(reasonSwitch, reasonSpinner,stopShiftDialog);
        });



        stopShiftDialog.show();

        correctDialogStyle(stopShiftDialog, false);

    }
    /**
     * Same enable rule as the pause version, for a SwitchCompat and an explicit dialog. It does
     * nothing until the dialog exists.
     */
    private void updatePositiveButtonState(SwitchCompat reasonSwitch, Spinner reasonSpinner,AlertDialog alertDialog) {
        if (alertDialog == null) return; // Asegurarse de que el diálogo esté inicializado

        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        boolean isSwitchChecked = reasonSwitch.isChecked();
        String selectedItem = (String) reasonSpinner.getSelectedItem();
        // Si se seleccionó un item que no es el placeholder
        boolean isReasonSelected = selectedItem != null && !selectedItem.equals(selectMotive);

        // Habilitar el botón positivo solo si el switch está marcado y un motivo válido fue seleccionado
        positiveButton.setEnabled(isSwitchChecked && isReasonSelected);
    }

    // Método para manejar el motivo seleccionado
    private void handleSelectedReason(String reason) {
        Log.d("StopShiftDialog", "Motivo seleccionada: " + reason);
    }

    /**
     * Common end of a shift: status "stopped", a banner refresh, then a "check-out" event with the
     * reason only when one is given, and a sync. It is reached through controlTimerHandler(false,
     * …) from the stop dialog and from the end poller.
     */
    private void finalizeShift(String selectedReason){
        settings.SHIFT_STATUS.set("stopped");
        refreshShiftBanner();
        ShiftEvent shiftEvent = new ShiftEvent();
        shiftEvent.setEvent("check-out");
        shiftEvent.setEventDateTime(Calendar.getInstance());
        if (selectedReason != null){
            shiftEvent.setReason(selectedReason);
        }
        shiftEvent.setWasSynchronized(0);
        shiftWorkManager.addEvent(shiftEvent);
        actions.onSyncNow();
    }

    /**
     * The banner shows only when a current shift exists and the status is not "stopped". For an
     * end on the same day as the start, only the end time without seconds is shown. For example,
     * 08:00 to 17:30 the same day shows the start date-time followed by "17:30". It also sets the
     * spinner placeholder and rebuilds the drawer, so the shift entries follow the new status.
     */
    private void refreshShiftBanner(){
        CurrentShift currentShift = shiftWorkManager.getCurrentShift();
        boolean showBanner = (currentShift != null) && !settings.SHIFT_STATUS.get().equals("stopped");
        String pausedDescription;

        if (showBanner) {
            String shiftStart = GNATUtils.calendarDateTimeToDisplayString(currentShift.getStartDate());

            //Si la fecha de finalización del turno está en el mismo día, se muestra solo la hora sin segundos
            String shiftEnd = GNATUtils.isSameDay(currentShift.getStartDate(),currentShift.getClosingTime())?
                    GNATUtils.calendarTimeToDisplayStringnNoSeconds(currentShift.getClosingTime()):
                    GNATUtils.calendarDateTimeToDisplayString(currentShift.getClosingTime());
            shiftBannerInfo.setText(shiftStart + " → " + shiftEnd);

            if (settings.SHIFT_STATUS.get().equals("paused")) {
                pausedDescription = currentShift.getPausedReason();
                configureShiftBanner(R.drawable.banner_button_pause_shift,R.color.banner_pause_background_color,
                        R.string.shift_banner_title_paused,pausedDescription, R.string.shift_resume
                );
            } else {
                pausedDescription = null;
                configureShiftBanner(R.drawable.banner_button_play_shift,R.color.banner_play_background_color,
                        R.string.shift_banner_title_started,pausedDescription, R.string.shift_pause
                );
            }
        }
        selectMotive = getString(R.string.shift_select_motive);
        shiftBannerLayout.setVisibility(showBanner?View.VISIBLE:View.GONE);
        refreshDrawerMenu();

    }

    /**
     * Applies the icon, background color, title and button label. A pause reason is wrapped as "
     * (reason)" after the title, and no reason leaves that text empty.
     */
    private void configureShiftBanner(
            @DrawableRes int icon, @ColorRes int backgroundColor, @StringRes int title,
            String pausedDescription,
            @StringRes int buttonTitle){

        bannerIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),icon));
        shiftBannerLayout.setBackgroundColor(getResources().getColor(backgroundColor));
        shiftBannerTitle.setText(title);
        shiftPauseReason.setText(pausedDescription != null ? " (" + pausedDescription + ")" : "");
        shiftPauseResume.setText(buttonTitle);


    }

    public AlertDialog completeShiftInfoDialog;
    /**
     * Builds a one-button, non-cancelable summary of the current shift. The pause time and reason
     * are added only when both are stored, and the additional hours only when they are above 0.
     */
    public void onShowShiftInfo(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        View convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_dialog_one_button, null);
        alertDialog.setTitle(R.string.shift_info_dialog_title);

        CurrentShift currentShift = shiftWorkManager.getCurrentShift();
        String currentStatus = null;
        StringBuilder shiftStatus = new StringBuilder("Estado actual del turno: ");

        if(settings.SHIFT_STATUS.get().equals("active")){
            currentStatus = getString(R.string.shift_state_started);
        }else if(settings.SHIFT_STATUS.get().equals("paused")) {
            currentStatus = getString(R.string.shift_state_paused);
        }
        shiftStatus.append(currentStatus);

        shiftStatus.append("\n").append("Inicio: ")
                .append(GNATUtils.calendarDateTimeToDisplayString(currentShift.getStartDate()));

        shiftStatus.append("\n");
        if (currentShift.getPausedReason() != null && currentShift.getPausedDate() != null){
            shiftStatus.append("Pausa: ")
                    .append(GNATUtils.calendarDateTimeToDisplayString(currentShift.getPausedDate()))
                    .append("\n").append("Motivo de la pausa: ")
                    .append(currentShift.getPausedReason()).append("\n");
        }

        shiftStatus.append("Fin: ")
                .append(GNATUtils.calendarDateTimeToDisplayString(currentShift.getClosingTime()));
        if (currentShift.getAdditionalHours() > 0){
            shiftStatus.append("\n").append("Horas adicionales: ")
                    .append(currentShift.getAdditionalHours());
        }

        String message = shiftStatus.toString();

        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setView(convertView);
        Button acceptButton = convertView.findViewById(R.id.btn_accept);

        completeShiftInfoDialog = alertDialog.show();

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                completeShiftInfoDialog.dismiss();
            }
        });
    }

    /**
     * With one button, the neutral button is stretched to full width. Otherwise one weighted
     * params object is shared by the positive and neutral buttons, giving them equal widths. Null
     * checks exist only in the two-button branch.
     */
    public void correctDialogStyle(AlertDialog alertDialog,boolean isOneButton){
        if (isOneButton) {
            Button nbutton = (Button) alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams neutralButtonLL = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            neutralButtonLL.setMargins(0, 0, 0, 0);
            nbutton.setLayoutParams(neutralButtonLL);
        }else {
            Button pButton = (Button) alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button nButton = (Button) alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams neutralButtonLL = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2f);
            neutralButtonLL.setMargins(0, 0, 0, 0);
            if (pButton != null) {
                pButton.setLayoutParams(neutralButtonLL);
            }
            if (nButton != null) {
                nButton.setLayoutParams(neutralButtonLL);
            }
        }
    }

    /**
     * Replaces the static runnable with a poller that checks the target once a second on the
     * static handler. Once the target is no longer after now, it shows "Turno finalizado" and ends
     * the shift with no reason. For example, a target of 18:30:00 stops at the first check at or
     * after that moment.
     */
    public void monitorCalendarUntilMatch(Context context, Calendar targetCalendar) {
        runnable = new Runnable() {
            @Override
            public void run() {
                Calendar currentTime = Calendar.getInstance();

                // Verificar si el calendario objetivo ha pasado
                if (!targetCalendar.after(currentTime)) {
                    // Mostrar mensaje cuando el tiempo coincida
                    Toast.makeText(context, "Turno finalizado", Toast.LENGTH_SHORT).show();
                    controlTimerHandler(false,null);
                } else{
                    // Programar la siguiente ejecución en 1 segundo
                    handler.postDelayed(this, 1000);
                }
            }
        };
        controlTimerHandler(true,null);

    }

    /**
     * true posts the poller to run at once. false removes any pending run of the runnable stored
     * now and then ends the shift. It is the single path by which both the stop dialog and the
     * poller call finalizeShift.
     */
    public void controlTimerHandler(boolean playTimer,String selectedReason){
        if (playTimer){
            handler.post(runnable);
        }else{
            handler.removeCallbacks(runnable);
            finalizeShift(selectedReason);
        }
    }








}
