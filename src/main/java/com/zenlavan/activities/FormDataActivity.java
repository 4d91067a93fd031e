package com.zenlavan.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.ExtraField;
import com.zenlavan.FormManager;
import com.zenlavan.FormRecord;
import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;
import com.zenlavan.RemoteForm;
import com.zenlavan.SaveFieldData;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.db.table.GlobalVariablesManager;
import com.zenlavan.db.table.LocalVariableManager;
import com.zenlavan.db.table.TranslationManager;
import com.zenlavan.db.table.WorkOrderManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.ColorAndStyleAdmin;
import com.zenlavan.widget.GeneralMenu;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.search.SearchActivity;

import use.net.osmand.osm.LatLon;
import use.net.osmand.plus.OsmandSettings;

/*
 * Activity that displays and edits the form data of a task or a remote form.
 */
public class FormDataActivity extends FragmentActivity implements SearchActivity.SearchActivityChild {
        public static final String ACCESS_FROM_VAR_NAME = "access_from";
        public static final String ACCESS_FROM_TASK = "task";
        public static final String ACCESS_FROM_REMOTE_TASK = "remote_task";
        public static final String ACCESS_FROM_REMOTE_FORM = "remote_form";
        public static final String LOCAL_VARIABLE_TASK_TAGS_NAME = "task_tags";
        public static final String LOCAL_VARIABLE_TASK_TAGS_NAME_UNQUOTE = "task_tags_unquote";
        public static final String ACTION_REFRESH_FORM_DATA_ACTIVITY = "com.zenlavan.intent.action.REFRESH_FORM_DATA_ACTIVITY";
        public static final String CATEGORY_REFRESH_DATA = "com.zenlavan.intent.category.REFRESH_DATA";
        public static final String CATEGORY_CLOSE_REMOVED_TASK = "com.zenlavan.intent.category.CLOSE_REMOVED_TASK";

        public static final int REQUEST_LOW_MEMORY = 600;
        public static final int REQUEST_ONLY_SHOW_MAP_CODE = 1926;

        private GNATDbHelper gnatHelper;
        private SQLiteDatabase db;
        private Activity activity;
        private OsmandApplication app;
        private GlobalVariablesManager globalVariablesMgr;
        private LocalVariableManager localVariableMgr;
        private WorkOrderManager workOrderMgr;
        private FormManager formMgr;
        private ArrayList<SaveFieldData> dataFields;
        private TaskManager taskMgr;
        private OsmandSettings settings;
        private Bundle bundle;

        private FormRecord form;
        private RemoteForm remoteForm;
        private TaskPoint task;
        private FormRecord formParent;
        private long formId;
        private LatLon location;

        private String formTitle;
        private int formLevel;
        private FormManager.FormInstance formInstance;
        private LinkedHashMap<String, ExtraField> extraFields;
        private RelativeLayout layoutTxtInformation;
        private TextView lblTextToSearch;
        private TextView lblDistance;
        private TextView lblAddress;
        private TextView lblTag;
        private TextView lblAuthCode;
        private TextView lblDueTime;
        private TextView lblPriority;
        private TextView lblBusinessId;
        private TextView lblSummary;
        private TextView lblDescriptionFormHeader;
        private TextView lblTitleFormHeader;
        private LinearLayout buttonsOptionsTask;
        private TextView lblDepends;
        private TextView lblJoinedTasks;
        private TextView txtInformation;
        private TextView lblWorkOrder;
        private TextView lblWorkOrderStep;
        private Button btnDataObject;
        private Button btnJoinedTasks;
        private LinearLayout layoutExtraData;
        private TextView lblDispatcherComments;
        private TextView titleExtraData;
        private TextView titleDetails;

        private boolean editMode = false;
        private boolean fastEditMode = false;
        private boolean isReadOnly;
        private List<Button> listButtonActionExpression;

        private AlertDialog validationAlertDialog;

        private Button btnStart;
        private Button btnFinalize;
        private Button btnAccept;
        private Button btnReject;
        private Button btnStop;
        private Button btnEdit;
        private Button btnSaveContinue;
        private Button btnCancelEdit;
        private Button btnSaveEdit;
        private Button btnOpenMap;
        private Button btnRemoteComment;
        private Button btnShowHtmlInfo;
        private LinearLayout layoutActionsButtons;
        private LinearLayout layoutFormHeader;
        private TextView lblStatus;
        private TextView lblScheduledBegin;

        private String labelEditBtn = null;
        private String labelSaveEditBtn = null;
        private String labelCancelEditBtn = null;
        private String labelSaveContinueBtn = null;
        private String labelAcceptBtn = null;
        private String labelStartBtn = null;
        private String labelFinalizeBtn = null;
        private String labelRejectBtn = null;
        private String labelStopBtn = null;
        private String titleFromRouteView = null;

        private boolean canBeSaved = true;
        private boolean validationsExecuted = false;
        private boolean validationDialogShown = false;
        private boolean validationDialogShownHasError = false;
        private boolean enabledBtnValue = false;
        private boolean accessFromGridView = false;
        private boolean lastTask = false;
        private boolean backFromSelectCoordinatesManually = false;

        public boolean prepareFocus;

        private Boolean principalForm = null;
        private String accessFrom = null;

        private boolean needRestore = false;
        private boolean returnPrincipal = false;
        private boolean taskTTSUseAsTitle = false;

        private boolean removedTask = false;

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                        Log.i("GNAT Mobile", "intent: " + intent);
                        String action = intent.getAction();
                        if (ACTION_REFRESH_FORM_DATA_ACTIVITY.equals(action)) {
                                if (intent.hasCategory(CATEGORY_REFRESH_DATA)) {
                                        refreshActivity(true);
                                } else if (intent.hasCategory(CATEGORY_CLOSE_REMOVED_TASK)) {
                                        // Set before the business id check, so even when this task
                                        // is not in the list, a later onDestroy no longer exits
                                        // the process.
                                        removedTask = true;

                                        ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra("task_ids");
                                        // A null business id closes the activity for any removal
                                        // broadcast. Otherwise it closes only when this task's id
                                        // is among the "task_ids" sent.
                                        if ((getBusinessId() == null) || stringArrayListExtra.contains(getBusinessId())) {
                                                showCloseDialog();
                                        }
                                }
                        }
                }
        };

        private GeneralMenu generalMenu = null;
        long formChildId = 0L;
        long formParentId = 0L;
        long fieldId = 0L;
        String oldListFormChildIds = "";
        boolean isSave = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // Edit mode, field data and form level survive recreation. Everything else is
                // rebuilt in onResume.
                if (savedInstanceState != null) {
                        editMode = savedInstanceState.getBoolean("edit_mode");
                        dataFields = savedInstanceState.getParcelableArrayList("dataParcelable");
                        formLevel = savedInstanceState.getInt("formLevel");
                }

                getActionBar().setDisplayHomeAsUpEnabled(true);
                this.activity = this;

                this.app = (OsmandApplication) this.getApplication();

                try {
                        gnatHelper = GNATDbHelper.getInstance();
                } catch (GNATDbHelper.GNATDbHelperException e) {
                        e.printStackTrace();
                }
                // The database opened here is the one whose transaction onResume may commit.
                this.db = gnatHelper.getWritableDatabase();

                this.taskMgr = this.app.getTaskManager();
                this.settings = this.app.getSettings();
                this.formMgr = this.app.getFormManager();
                this.workOrderMgr = this.app.getWorkOrderManager();
                this.localVariableMgr = this.app.getLocalVariableManager();
                this.globalVariablesMgr = this.app.getGlobalVariablesManager();

                this.extraFields = new LinkedHashMap<>();
                this.listButtonActionExpression = new ArrayList<>();

                setContentView(R.layout.form_data_activity);

                layoutExtraData = findViewById(R.id.taskExtraData);

                ColorAndStyleAdmin.ColorLayoutFixer.upperColorManager(this);

        }

        /**
         * Reads task, so it may only be called once task is set (from onResume when accessed from
         * the grid view).
         */
        private void setActionBarTitleSizeAndColor() {
                String fontColor = settings.CENTRALITY_ROUTE_TASK_TITLE_FONT_COLOR.get();
                int fontSize = settings.CENTRALITY_ROUTE_TASK_TITLE_FONT_SIZE.get();
                // The custom title is used only when both a positive size and a non-empty color
                // are configured. Otherwise the default action bar title is kept.
                if ((fontSize > 0) && (fontColor != null) && (!fontColor.equals(""))) {
                        ActionBar actionBar = getActionBar();
                        TextView tv = new TextView(this);
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        tv.setLayoutParams(llp);
                        tv.setTextSize(fontSize);
                        // An unparsable color keeps the default text color, but the custom title
                        // is still installed.
                        try {
                                tv.setTextColor(Color.parseColor(fontColor));
                        } catch (IllegalArgumentException iae) {
                                iae.printStackTrace();
                        }

                        // The text-to-search becomes the title only when it is non-empty and
                        // taskTTSUseAsTitle is set. Otherwise the business id is shown.
                        if ((task.getTextToSearch() != null) && (!task.getTextToSearch().equals("")) && (taskTTSUseAsTitle)) {
                                tv.setText(task.getTextToSearch());
                        } else {
                                tv.setText(task.getBusinessId());
                        }

                        // A single flag passed to setDisplayOptions clears every other option. The
                        // title and home-as-up are hidden, and only the custom view shows.
                        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                        actionBar.setCustomView(tv);
                }
        }

        public boolean isAccessFromGridView() {
                return this.accessFromGridView;
        }


        /**
         * Each label uses the "btn_tasks::" translation when one exists, and falls back to the
         * bundled string resource.
         */
        private void loadReplaceLabelButtons() {
                TranslationManager trm = new TranslationManager(app);
                this.labelEditBtn = trm.optTranslation("btn_tasks::edit", getResources().getString(R.string.btn_edit));
                this.labelSaveEditBtn = trm.optTranslation("btn_tasks::save_edit", getResources().getString(R.string.btn_edit_save));
                this.labelCancelEditBtn = trm.optTranslation("btn_tasks::cancel_edit", getResources().getString(R.string.btn_edit_cancel));
                this.labelSaveContinueBtn = trm.optTranslation("btn_tasks::save_continue_edit", getResources().getString(R.string.btn_save_continue));
                this.labelAcceptBtn = trm.optTranslation("btn_tasks::accept", getResources().getString(R.string.btn_accept));
                this.labelStartBtn = trm.optTranslation("btn_tasks::start", getResources().getString(R.string.btn_start));
                this.labelFinalizeBtn = trm.optTranslation("btn_tasks::finalize", getResources().getString(R.string.btn_finalize));
                this.labelRejectBtn = trm.optTranslation("btn_tasks::reject", getResources().getString(R.string.btn_reject));
                this.labelStopBtn = trm.optTranslation("btn_tasks::stop", getResources().getString(R.string.btn_stop));
        }

        private void showCloseDialog() {
                AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
                // Not cancelable: the user can leave only through Accept, which finishes the
                // activity.
                mAlertDialog.setCancelable(false);

                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                mAlertDialog.setTitle(R.string.title_unassigned_dialog);
                View dialogView = layoutInflater.inflate(R.layout.task_unassigned_dialog, null);
                Button btnAccept = dialogView.findViewById(R.id.btnAccept);
                // Accept starts disabled and follows the checkbox, so the removal message has to
                // be acknowledged first.
                btnAccept.setEnabled(false);
                CheckBox chkBoxReadMessage = dialogView.findViewById(R.id.chkBoxReadMessage);
                mAlertDialog.setView(dialogView);
                final AlertDialog messageDialog = mAlertDialog.show();

                btnAccept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                messageDialog.dismiss();
                                finish();
                        }
                });

                chkBoxReadMessage.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (buttonView.isChecked()) {
                                btnAccept.setEnabled(true);
                        } else {
                                btnAccept.setEnabled(false);
                        }
                });
        }

        @Override
        protected void onResume() {
                super.onResume();

                setPrepareFocus(false);

                // Both branches only finish, so needRestore makes no difference here. Any child
                // form (level above 1) closes while returning to the principal form.
                if (needRestore && getFormLevel() > 1 && returnPrincipal) {
                        this.finish();
                } else if (getFormLevel() > 1 && returnPrincipal) {
                        this.finish();
                } else {
                        loadReplaceLabelButtons();

                        resetValidationFlags();

                        prepareFormViewData();

                        prepareFormHeader();

                        prepareFormActionsButtons();

                        prepareFormEditButtons();

                        // A true result means the task or form is gone. A short message is shown
                        // and the activity closes.
                        if (loadFormInstance()) {
                                //La tarea o el formulario ya no existe
                                Toast.makeText(app, getString(R.string.msg_dont_exists_task_or_form), Toast.LENGTH_SHORT).show();
                                activity.finish();
                        } else {
                                // Extra controls are built only once, while the layout is empty.
                                // Rebuilding on every resume would add duplicate views.
                                if (layoutExtraData.getChildCount() == 0) {
                                        Log.i("GNAT Mobile", "LoadExtraControls() LEVEL: ".concat(String.valueOf(getFormLevel())).concat(" - Form: ").concat(formInstance.getName()));
                                        loadExtraControls();
                                }
                                refreshForm();

                                // When restoring, the init expression is skipped so restored
                                // values are not overwritten by it.
                                if (editMode && !needRestore) {
                                        //en modo edición se ejecuta la regla de inicio del formulario
                                        executeInitExpression();
                                }
                        }

                        locationUpdate(getActualLocation());


                        // refreshActivity(false) is called here for its result as well as its side
                        // effects. The save and commit below run only for task access in state
                        // "return_to_sender".
                        if (refreshActivity(false) && (accessFrom.equals(ACCESS_FROM_TASK) || accessFrom.equals(ACCESS_FROM_REMOTE_TASK)) && task.getState().equals("return_to_sender")) {
                                //Almacenamos los datos del formulario con la tarea en estado RETURN_TO_SENDER
                                saveFormData(getActualDataControlsForm());

                                if (db.inTransaction()) {
                                        //solo el formulario principal cierra la transacción
                                        if (formMgr.isPrincipalForm(form.getId(), accessFrom)) {
                                                try {
                                                        db.setTransactionSuccessful();
                                                } finally {
                                                        db.endTransaction();
                                                }
                                                Log.i("GNAT Mobile", "Guardando tarea con estado cambiado a RETURN_TO_SENDER y cerrando transacción...");
                                        }
                                        // Finishes whenever a transaction is open, including from
                                        // a child form that did not commit it. The principal form
                                        // is then left to close it.
                                        activity.finish();
                                }
                        }

                        // Outside edit mode the buttons built from action expressions are shown
                        // but cannot be pressed.
                        if (!editMode) {
                                //fuera del modo edición se desactivan los botones de acción
                                for (Button button : listButtonActionExpression) {
                                        button.setEnabled(false);
                                }
                        }
                        // Restarts the visual notification border that onPause cancels by clearing
                        // the shared handler.
                        GNATUtils.setBorderVisualNotification(this, this.app.getHandlerVisualNotification());
                }

                // This runs even when the branches above have just called finish. It is not
                // limited to the full refresh path.
                if (settings.CENTRALITY_AGIL_TASK_PROCESSING.get() || lastTask || accessFromGridView) {
                        setTaskStatusToEdit();

                        // Only the last task prepares the variables for the next position.
                        if (lastTask) {
                                setVariablesForNextPosition(null, false);
                        }
                }

                // Save-and-continue stays visible only on a principal form opened from the grid
                // view.
                if (!isPrincipalForm() || !accessFromGridView) {
                        if (this.btnSaveContinue != null) {
                                this.btnSaveContinue.setVisibility(View.GONE);
                        }
                }

                if (accessFromGridView) {
                        setAddressFontAttributes(lblAddress);
                        setActionBarTitleSizeAndColor();
                }
        }


        private void setAddressFontAttributes(TextView textView) {
                String addressFontColor = settings.CENTRALITY_ROUTE_TASK_ADDRESS_FONT_COLOR.get();
                // A null or empty color keeps the layout's color. An unparsable one is logged and
                // also leaves it unchanged.
                if (addressFontColor != null) {
                        try {
                                if (!addressFontColor.equals("")) {
                                        textView.setTextColor(Color.parseColor(addressFontColor));
                                }
                        } catch (IllegalArgumentException iae) {
                                iae.printStackTrace();
                        }
                }

                int addressFontSize = settings.CENTRALITY_ROUTE_TASK_ADDRESS_FONT_SIZE.get();
                // A size of zero or below keeps the layout's text size.
                if (addressFontSize > 0) {
                        textView.setTextSize(addressFontSize);
                }
        }


        public boolean getPrepareFocus() {
                return prepareFocus;
        }

        public void setPrepareFocus(boolean prepareFocus) {
                this.prepareFocus = prepareFocus;
        }


        private LatLon getActualLocation() {
                Location actLocation = GNATUtils.getLatLonPosition(this);
                if (actLocation != null) {
                        return new LatLon(actLocation.getLatitude(), actLocation.getLongitude());
                } else {
                        // Used when the device gives no current position. The result is the last
                        // map location and may be stale.
                        return settings.getLastKnownMapLocation();
                }
        }

        @Override
        protected void onStart() {
                super.onStart();

                // An intent is delivered only if every category it carries is one of these two. An
                // intent with any extra category is dropped.
                IntentFilter filter = new IntentFilter(ACTION_REFRESH_FORM_DATA_ACTIVITY);
                filter.addCategory(CATEGORY_REFRESH_DATA);
                filter.addCategory(CATEGORY_CLOSE_REMOVED_TASK);
                // Registered in onStart and removed in onStop, so refresh and removal broadcasts
                // reach this activity only while it is visible.
                LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        }

        @Override
        protected void onStop() {
                super.onStop();

                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }

        @Override
        protected void onPause() {
                super.onPause();

                Handler handler = this.app.getHandlerVisualNotification();
                if (handler != null) {
                        // The handler belongs to the application, so this clears every pending
                        // callback on it, including ones not posted by this activity.
                        handler.removeCallbacksAndMessages(null);
                }
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
                if (isInEditMode()) {
                        if (!removedTask) {
                                // This ends the whole process, not only this activity, whenever it
                                // is destroyed while still in edit mode. A removed task skips it
                                // so that closing through the removal dialog leaves the app
                                // running.
                                System.exit(0);
                        }
                }
        }

}
