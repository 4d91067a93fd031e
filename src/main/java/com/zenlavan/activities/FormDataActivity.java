/*
 * Shows one form instance, reached from a task, a remote task or a remote form, and lets the user
 * move it into an edit mode where changes go to a temporary copy of the form that is checked and
 * then persisted. onCreate wires the application managers and the database handle. onResume reads
 * the launching intent through loadFormInstance, builds a caption and a control for each field
 * inside layoutExtraData, and records each control's child index in an ExtraField keyed by field
 * name plus id. Every later read, save, cancel and activity-result handler finds its control
 * through that index. Saving runs the save expression, per-field checks and SQL validation
 * predicates, writes the temporary form and, for the principal form, persists it and clears the
 * temporary forms. Task state buttons go through setStatusTask, and a local broadcast receiver
 * refreshes the screen or closes it when the task is removed.
 */
package com.zenlavan.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.zenlavan.ExtraField;
import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.FormManager;
import com.zenlavan.FormRecord;
import com.zenlavan.FormValidation;
import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;
import com.zenlavan.RemoteForm;
import com.zenlavan.SaveFieldData;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.actionExpressions.ActionExpression;
import com.zenlavan.db.table.GlobalVariablesManager;
import com.zenlavan.db.table.LocalAndGlobalVariable;
import com.zenlavan.db.table.LocalVariable;
import com.zenlavan.db.table.LocalVariableManager;
import com.zenlavan.db.table.TranslationManager;
import com.zenlavan.db.table.WorkOrder;
import com.zenlavan.db.table.WorkOrderManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.ColorAndStyleAdmin;
import com.zenlavan.views.BooleanCheckBox;
import com.zenlavan.views.ClearableEditText;
import com.zenlavan.views.ClearableEditTextCoordinates;
import com.zenlavan.views.ClearableEditTextForm;
import com.zenlavan.views.ClearableEditTextMultiSpinner;
import com.zenlavan.views.ClearableEditTextPicture;
import com.zenlavan.views.ClearableEditTextSignature;
import com.zenlavan.views.ClearableEditTextSpinner;
import com.zenlavan.views.ClearableEditTextSpinnerWithSearch;
import com.zenlavan.views.FormList;
import com.zenlavan.widget.GeneralMenu;
import com.zenlavan.widget.GeneralMenuActions;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.OsmandIntents;
import net.norlalix.plus.activities.search.SearchActivity;
import org.json.JSONException;
import org.json.JSONObject;

import use.net.osmand.osm.LatLon;
import use.net.osmand.osm.MapUtils;
import use.net.osmand.plus.ClientContext;
import use.net.osmand.plus.OsmAndFormatter;
import use.net.osmand.plus.OsmandSettings;
import use.net.osmand.plus.routing.RoutingHelper;

/*
 * Activity that displays and edits the form data of a task or a remote form.
 */
/**
 * Displays the data recorded in a form instance and allows editing it.
 */
/*
 * This activity is used to display data of a remote form in "read-only mode", or editable mode depending
 * on a flag
 *
 */
/**
 * Actividad que permite interactuar con los formularios de las tareas.
 */
/**
 * Manager of a local or a central form
 */
@SuppressWarnings("deprecation")
public class FormDataActivity extends FragmentActivity implements SearchActivity.SearchActivityChild {
        /**
         * Values expected in the "access_from" intent extra. The code below compares against the
         * literal strings "task", "remote_task" and "remote_form" rather than these constants, so
         * the literals and the constants must stay equal.
         */
        public static final String ACCESS_FROM_VAR_NAME = "access_from";
        public static final String ACCESS_FROM_TASK = "task";
        public static final String ACCESS_FROM_REMOTE_TASK = "remote_task";
        public static final String ACCESS_FROM_REMOTE_FORM = "remote_form";
        /**
         * Names of the nested local variables that onClickEditButton creates for the task's tags;
         * initLocalVariableTaskTags and initLocalVariableTaskTagsUnquote write the same names as
         * literals.
         */
        public static final String LOCAL_VARIABLE_TASK_TAGS_NAME = "task_tags";
        public static final String LOCAL_VARIABLE_TASK_TAGS_NAME_UNQUOTE = "task_tags_unquote";
        /**
         * Action that the local broadcast receiver listens for; the category picks between a data
         * refresh and closing the screen for a removed task.
         */
        public static final String ACTION_REFRESH_FORM_DATA_ACTIVITY = "com.zenlavan.intent.action.REFRESH_FORM_DATA_ACTIVITY";
        public static final String CATEGORY_REFRESH_DATA = "com.zenlavan.intent.category.REFRESH_DATA";
        public static final String CATEGORY_CLOSE_REMOVED_TASK = "com.zenlavan.intent.category.CLOSE_REMOVED_TASK";

        /**
         * Used as a result code, not a request code: finish sets it when a restore is pending and
         * the principal form must be reached again, and onActivityResult tests resultCode against
         * it before looking at any request code.
         */
        public static final int REQUEST_LOW_MEMORY = 600;
        /**
         * Request code passed when the map is opened from the "open map" button so its result
         * comes back to this activity.
         */
        public static final int REQUEST_ONLY_SHOW_MAP_CODE = 1926;

	/**
	 * Instance attributes
	 */
        private GNATDbHelper gnatHelper;
        /**
         * Shared writable database handle. setStatusTask and the joined-tasks dialog replace it
         * with the handle returned by GNATDbHelper.beginTransaction, and onResume commits an open
         * transaction only from the principal form.
         */
        private SQLiteDatabase db;
        private Activity activity;
        private OsmandApplication app;
        private GlobalVariablesManager globalVariablesMgr;
        private LocalVariableManager localVariableMgr;
        private WorkOrderManager workOrderMgr;
	//maneja los objetos control que se visualizan para introducir y/o editar los datos
        private FormManager formMgr;
	// Variable que almacena el introducido por el usuario en los campos
        private ArrayList<SaveFieldData> dataFields;
        private TaskManager taskMgr;
        private OsmandSettings settings;
        /**
         * Intent extras captured by loadFormInstance; cancelFormData later reads CONTROL_POSITION
         * and ID from it to tell the parent form which control the cancelled subform belonged to.
         */
        private Bundle bundle;

        /**
         * Record whose columns feed the controls. In edit mode it is the temporary copy when one
         * exists, otherwise the persisted record.
         */
        private FormRecord form;
        /**
         * For remote-form access, the remote form that owns this form, found directly for the
         * principal form or by walking up the owner chain for a subform.
         */
        private RemoteForm remoteForm;
        private TaskPoint task;
        /**
         * Ancestor currently examined while loadFormInstance climbs the owner chain towards the
         * principal form.
         */
        private FormRecord formParent;
        /**
         * Form id from the "ID" extra; when a new remote form is created it is replaced by the id
         * of the freshly inserted temporary record.
         */
        private long formId;
        /**
         * Last position delivered to locationUpdate; showTaskData measures the distance label from
         * it and hides the label while it is null.
         */
        private LatLon location;

        private String formTitle;
        /**
         * Nesting depth: 1 for the principal form, otherwise the caller's FORM_LEVEL plus one. It
         * scopes nested local variables and decides which levels are deleted when a subform
         * returns.
         */
        private int formLevel;
        /**
         * Form definition (fields, validations, init, save and action expressions), taken from the
         * temporary store when a temporary copy exists.
         */
        private FormManager.FormInstance formInstance;
        /**
         * One entry per value-bearing control, keyed by field name concatenated with field id.
         * Each holds the child index of its control in layoutExtraData, the last saved value used
         * by cancel, and the field definition. Insertion order follows the field order, so loops
         * over values() walk the form top to bottom. Button fields are not stored here.
         */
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
	// Layout donde están los campos
        private LinearLayout layoutExtraData;
        private TextView lblDispatcherComments;
        private TextView titleExtraData;
        private TextView titleDetails;

        /**
         * True while the form is being edited; many paths read it, and setEditMode is the place
         * that also updates buttons, controls and the application's edit-mode form id.
         */
        private boolean editMode = false;
        /**
         * Recomputed on each isInFastEditMode call from the task's work order.
         */
        private boolean fastEditMode = false;
        /**
         * From the IS_READ_ONLY extra; when true the EDIT_MODE extra is ignored.
         */
        private boolean isReadOnly;
        /**
         * Buttons created for button-type fields; they are enabled together with the other
         * controls in edit mode and disabled outside it.
         */
        private List<Button> listButtonActionExpression;

        /**
         * Kept so that pressing save again after a validation dialog with errors shows the same
         * dialog instead of running the predicates again.
         */
        private AlertDialog validationAlertDialog;

        private Button btnStart;
        private Button btnFinalize;
        private Button btnAccept;
        private Button btnReject;
        private Button btnStop;
	//btn usados en el modo edicion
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
    // Etiquetas de cada botón de la pantalla de visualización de datos de un formulario.
        private String labelAcceptBtn = null;
        private String labelStartBtn = null;
        private String labelFinalizeBtn = null;
        private String labelRejectBtn = null;
        private String labelStopBtn = null;
        private String titleFromRouteView = null;

        /**
         * Validation state machine for one edit cycle: canBeSaved is cleared when the validation
         * dialog appears, validationsExecuted stops predicates from running twice,
         * validationDialogShown marks an open result, and validationDialogShownHasError records
         * that at least one entry was an error rather than a warning. resetValidationFlags
         * restores all four.
         */
        private boolean canBeSaved = true;
        private boolean validationsExecuted = false;
        private boolean validationDialogShown = false;
        private boolean validationDialogShownHasError = false;
        /**
         * Scratch value for the enabled state computed for whichever task action button is being
         * shown.
         */
        private boolean enabledBtnValue = false;
        /**
         * From the accessFromGridView extra; changes title styling, hides the map and data-object
         * buttons and enables the save-and-continue and pre-complete flows.
         */
        private boolean accessFromGridView = false;
        /**
         * From the lastTask extra; onResume uses it to start the task in edit mode and to clear
         * the next-element preference.
         */
        private boolean lastTask = false;
        /**
         * Set when the map picker returns; afterwards empty automatic coordinate fields are no
         * longer filled with the last location.
         */
        private boolean backFromSelectCoordinatesManually = false;

        /**
         * Set to true whenever edit mode is entered and reset to false on each resume.
         */
        public boolean prepareFocus;

        /**
         * Cached result of isPrincipalForm; null until the first call.
         */
        private Boolean principalForm = null;
        private String accessFrom = null;

    // Verdadero cuando hay que recuperar los datos del formulario luego de cancelar la edición.
        private boolean needRestore = false;
        /**
         * Set on every state restore. A resumed subform with this flag closes itself, and
         * onClickEditButton uses it to reload control values from dataFields.
         */
        private boolean returnPrincipal = false;
        /**
         * Whether the task's text-to-search replaces the business id as the title; read from the
         * work order by checkForSetTitle.
         */
        private boolean taskTTSUseAsTitle = false;

        /**
         * Set when a broadcast reports this task as removed, so finish closes without the
         * unsaved-edit warning.
         */
        private boolean removedTask = false;

        /**
         * Registered in onStart and removed in onStop, so broadcasts only reach the screen while
         * it is visible.
         */
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                        Log.i("GNAT Mobile", "intent: " + intent);
                        String action = intent.getAction();
                        if (ACTION_REFRESH_FORM_DATA_ACTIVITY.equals(action)) {
                                if (intent.hasCategory(CATEGORY_REFRESH_DATA)) {
                                        refreshActivity(true);
                                } else if (intent.hasCategory(CATEGORY_CLOSE_REMOVED_TASK)) {
                                        removedTask = true;

                                        // A form without a task (getBusinessId returns null)
                                        // closes for any removal broadcast; a task form closes
                                        // only when its business id is among the removed ids.
                                        ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra("task_ids");
                                        if ((getBusinessId() == null) || stringArrayListExtra.contains(getBusinessId())) {
                                                showCloseDialog();
                                        }
                                }
                        }
                }
        };

        private GeneralMenu generalMenu = null;
        /**
         * Id of the last subform record created by createSubForm; returned from it.
         */
        long formChildId = 0L;
        long formParentId = 0L;
        long fieldId = 0L;
        String oldListFormChildIds = "";
        /**
         * Outcome of the last saveFormData call. onClickSaveButton resets it and returns it, so
         * when saving waits on the remote-form confirmation dialog the method returns false and
         * the dialog's click sets the field later.
         */
        boolean isSave = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // Restored before the views exist so that loadExtraControls can reapply each
                // control's saved enabled state and loadFields can refill values after a
                // recreation.
                if (savedInstanceState != null) {
                        editMode = savedInstanceState.getBoolean("edit_mode");
                        dataFields = savedInstanceState.getParcelableArrayList("dataParcelable");
                        formLevel = savedInstanceState.getInt("formLevel");
                }

                getActionBar().setDisplayHomeAsUpEnabled(true);
                this.activity = this;

                this.app = (OsmandApplication) this.getApplication();

                try {
                        // A failure to obtain the helper is only logged; the next line then uses
                        // the helper.
                        gnatHelper = GNATDbHelper.getInstance();
                } catch (GNATDbHelper.GNATDbHelperException e) {
                        e.printStackTrace();
                }
                this.db = gnatHelper.getWritableDatabase();

                // All managers come from the application object, so every screen shares the same
                // task, form, work order and variable managers.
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

                // Applies the application's colour settings to the upper part of the layout just
                // inflated.
                ColorAndStyleAdmin.ColorLayoutFixer.upperColorManager(this);

        }

        /**
         * Replaces the action bar title with a custom TextView using the route title font
         * settings. Nothing changes unless the size is positive and the colour is non-empty; an
         * unparsable colour is logged and the text keeps its default colour. Called from onResume
         * only for grid access, and it reads task, so a task must be loaded.
         */
        private void setActionBarTitleSizeAndColor() {
                String fontColor = settings.CENTRALITY_ROUTE_TASK_TITLE_FONT_COLOR.get();
                int fontSize = settings.CENTRALITY_ROUTE_TASK_TITLE_FONT_SIZE.get();
                if ((fontSize > 0) && (fontColor != null) && (!fontColor.equals(""))) {
                        ActionBar actionBar = getActionBar();
                        TextView tv = new TextView(this);
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        tv.setLayoutParams(llp);
                        tv.setTextSize(fontSize);
                        try {
                                tv.setTextColor(Color.parseColor(fontColor));
                        } catch (IllegalArgumentException iae) {
                                iae.printStackTrace();
                        }

                        // The text-to-search is shown only when it is non-empty and the work order
                        // asked for it as title; otherwise the business id is shown.
                        if ((task.getTextToSearch() != null) && (!task.getTextToSearch().equals("")) && (taskTTSUseAsTitle)) {
                                tv.setText(task.getTextToSearch());
                        } else {
                                tv.setText(task.getBusinessId());
                        }

                        // DISPLAY_SHOW_CUSTOM alone hides the standard title so only the custom
                        // view appears.
                        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                        actionBar.setCustomView(tv);
                }
        }

        public boolean isAccessFromGridView() {
                return this.accessFromGridView;
        }


        /**
         * Each label uses the translation stored under its "btn_tasks::" key and falls back to the
         * bundled resource string; the prepare*Buttons methods apply these labels, so this runs
         * first in onResume.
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

        /**
         * Blocking dialog shown when the task behind this screen was removed. It cannot be
         * cancelled, and its accept button stays disabled until the read checkbox is ticked;
         * accepting finishes the activity, which skips the unsaved-edit warning because
         * removedTask is already set.
         */
        private void showCloseDialog() {
                AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
                mAlertDialog.setCancelable(false);

                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                mAlertDialog.setTitle(R.string.title_unassigned_dialog);
                View dialogView = layoutInflater.inflate(R.layout.task_unassigned_dialog, null);
                Button btnAccept = dialogView.findViewById(R.id.btnAccept);
                btnAccept.setEnabled(false);
                CheckBox chkBoxReadMessage = dialogView.findViewById(R.id.chkBoxReadMessage);
                mAlertDialog.setView(dialogView);
                final AlertDialog messageDialog = mAlertDialog.show();

                // btnAccept here is the dialog's button, a local that shadows the task Accept
                // button field.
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

        /**
         * Rebuilds the screen on every resume. The order matters: labels first, then views and
         * buttons are looked up, because loadFormInstance may enter edit mode for a new remote
         * form and setEditMode touches those buttons.
         */
        @Override
        protected void onResume() {
                super.onResume();

                // Focus preparation is requested again only when edit mode is entered.
                setPrepareFocus(false);

                // formLevel here is still the value restored in onCreate, since loadFormInstance
                // has not run yet. A subform recreated after a state restore closes itself so the
                // user lands on the principal form; finish then reports REQUEST_LOW_MEMORY when
                // needRestore is also set.
                if (needRestore && getFormLevel() > 1 && returnPrincipal) {
                        this.finish();
                } else if (getFormLevel() > 1 && returnPrincipal) {
                        this.finish();
                } else {
                        loadReplaceLabelButtons();

                        // Any validation result from a previous visit is discarded so the next
                        // save runs the predicates again.
                        resetValidationFlags();

                        prepareFormViewData();

                        prepareFormHeader();

                        prepareFormActionsButtons();

                        prepareFormEditButtons();

                        // loadFormInstance returns true when loading hit a null, which is taken to
                        // mean the task or form no longer exists.
                        if (loadFormInstance()) {
                                //La tarea o el formulario ya no existe
                                Toast.makeText(app, getString(R.string.msg_dont_exists_task_or_form), Toast.LENGTH_SHORT).show();
                                activity.finish();
                        } else {
                                // Controls are built only once per activity instance; later
                                // resumes keep the existing views and only refresh labels and
                                // buttons through refreshForm.
                                if (layoutExtraData.getChildCount() == 0) {
                                        Log.i("GNAT Mobile", "LoadExtraControls() LEVEL: ".concat(String.valueOf(getFormLevel())).concat(" - Form: ").concat(formInstance.getName()));
                                        loadExtraControls();
                                }
                                // refreshForm ends in setEditMode, which re-applies button
                                // visibility and control enablement for the current mode.
                                refreshForm();

                                if (editMode && !needRestore) {
                                        //en modo edición se ejecuta la regla de inicio del formulario
                                        executeInitExpression();
                                }
                        }

                        // Takes the current fix if available, else the last known map location,
                        // for the distance label shown on the next refresh.
                        locationUpdate(getActualLocation());


                        // refreshActivity(false) reloads the task without redrawing and returns
                        // false if it is gone. A task that is now return_to_sender has its current
                        // control values saved right away.
                        if (refreshActivity(false) && (accessFrom.equals(ACCESS_FROM_TASK) || accessFrom.equals(ACCESS_FROM_REMOTE_TASK)) && task.getState().equals("return_to_sender")) {
                                //Almacenamos los datos del formulario con la tarea en estado RETURN_TO_SENDER
                                saveFormData(getActualDataControlsForm());

                                // The transaction opened by setStatusTask for return_to_sender is
                                // committed here, and only by the principal form; subforms just
                                // close so the principal form reaches this point on its own
                                // resume.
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
                                        activity.finish();
                                }
                        }

                        // The action expression buttons are enabled by setEditMode(true); this
                        // disables them again when the screen is shown for viewing.
                        if (!editMode) {
                                //fuera del modo edición se desactivan los botones de acción
                                for (Button button : listButtonActionExpression) {
                                        button.setEnabled(false);
                                }
                        }
                        // Reinstalls the border notification handler whose callbacks onPause
                        // removed.
                        GNATUtils.setBorderVisualNotification(this, this.app.getHandlerVisualNotification());
                }

                // In agile processing, for the last task, or when opened from the grid, an
                // existing task is moved to started and the form goes straight into edit mode
                // through setTaskStatusToEdit.
                if (settings.CENTRALITY_AGIL_TASK_PROCESSING.get() || lastTask || accessFromGridView) {
                        if (task != null) {
                                setTaskStatusToEdit();
                        }

                        // Passing a null point type with agil false clears the stored next element
                        // and turns agile processing off.
                        if (lastTask) {
                                setVariablesForNextPosition(null, false);
                        }
                }

                // Save-and-continue is only offered on the principal form opened from the grid;
                // onClickEditButton may show it again when fast edit mode also applies.
                if (!isPrincipalForm() || !accessFromGridView) {
                        if (this.btnSaveContinue != null) {
                                this.btnSaveContinue.setVisibility(View.GONE);
                        }
                }

                // Grid access uses the route view's address and title font settings.
                if (accessFromGridView) {
                        setAddressFontAttributes(lblAddress);
                        setActionBarTitleSizeAndColor();
                }
        }


        /**
         * Applies the configured address colour and size; an empty or null colour and a
         * non-positive size leave the current values, and an unparsable colour is only logged.
         */
        private void setAddressFontAttributes(TextView textView) {
                String addressFontColor = settings.CENTRALITY_ROUTE_TASK_ADDRESS_FONT_COLOR.get();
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


        /**
         * Prefers a fresh location from GNATUtils and falls back to the last map location stored
         * in settings, which may be null.
         */
        private LatLon getActualLocation() {
                Location actLocation = GNATUtils.getLatLonPosition(this);
                if (actLocation != null) {
                        return new LatLon(actLocation.getLatitude(), actLocation.getLongitude());
                } else {
                        return settings.getLastKnownMapLocation();
                }
        }

        @Override
        protected void onStart() {
                super.onStart();

                // One filter with both categories; the receiver decides by the category of each
                // intent.
                IntentFilter filter = new IntentFilter(ACTION_REFRESH_FORM_DATA_ACTIVITY);
                filter.addCategory(CATEGORY_REFRESH_DATA);
                filter.addCategory(CATEGORY_CLOSE_REMOVED_TASK);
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

                // Removes every pending visual notification callback; onResume installs them
                // again.
                Handler handler = this.app.getHandlerVisualNotification();
                if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                }
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
                if (isInEditMode()) {
                        if (!removedTask) {
                                System.exit(0);
                        }
                }
        }

    /**
     * Saves labels and, when controls exist, a SaveFieldData per tagged control so onCreate can
     * put dataFields back after recreation. Caption TextViews and separator lines have no tag and
     * are skipped; button fields carry a tag but match no branch below, so they are skipped too.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("GNAT Mobile", "onSaveInstanceState()");
        outState.putBoolean("edit_mode", editMode);
        outState.putString("access_from", outState.getString("access_from"));
        outState.putBoolean("IS_READ_ONLY", outState.getBoolean("IS_READ_ONLY"));
        // onCreate reads "edit_mode", "dataParcelable" and "formLevel" back; the label texts are
        // stored under their view names.
        outState.putInt("formLevel", getFormLevel());
        outState.putLong("ID", formId);
        outState.putString("titleDetails", titleDetails.getText().toString());
        outState.putString("titleExtraData", titleExtraData.getText().toString());
        outState.putString("lblBusinessId", lblBusinessId.getText().toString());
        outState.putString("lblTag", lblTag.getText().toString());
        outState.putString("lblJoinedTasks", lblJoinedTasks.getText().toString());
        outState.putString("lblPriority", lblPriority.getText().toString());
        outState.putString("lblAuthCode", lblAuthCode.getText().toString());
        outState.putString("lblStatus", lblStatus.getText().toString());
        outState.putString("lblScheduledBegin", lblScheduledBegin.getText().toString());
        outState.putString("lblDueTime", lblDueTime.getText().toString());
        outState.putString("lblSummary", lblSummary.getText().toString());
        outState.putString("lblDispatcherComments", lblDispatcherComments.getText().toString());
        outState.putString("lblTextToSearch", lblTextToSearch.getText().toString());
        outState.putString("lblAddress", lblAddress.getText().toString());
        outState.putString("lblDistance", lblDistance.getText().toString());
        outState.putString("lblWorkOrder", lblWorkOrder.getText().toString());
        outState.putString("lblWorkOrderStep", lblWorkOrderStep.getText().toString());
        outState.putString("lblDepends", lblDepends.getText().toString());
        outState.putString("lblTitleFormHeader", lblTitleFormHeader.getText().toString());
        outState.putString("lblDescriptionFormHeader", lblDescriptionFormHeader.getText().toString());
        if (layoutExtraData.getChildCount() > 0) {
            // Each tagged control is matched to the current field definition by id before its
            // value is read.
            ArrayList<FormField> iterFields = formInstance.getFields();
            dataFields = new ArrayList<>();
            FormField fld = null;
            for (int i = 0; i < layoutExtraData.getChildCount(); i++) {
                View viewField = layoutExtraData.getChildAt(i);
                FormField fldTag = (FormField) viewField.getTag();
                if (fldTag != null) {
                    for (FormField fi: iterFields)
                        if (fi.getId() == fldTag.getId()) {
                            fld = fi;
                            break;
                        }
                    if (fld != null) {
                        // Order of the instanceof tests matters: the spinner, picture, signature,
                        // coordinates and form controls are all ClearableEditText subclasses, so
                        // the plain ClearableEditText branch must stay after them or those
                        // controls would be saved as plain text without their extra data.
                        if (viewField instanceof ClearableEditTextSpinner) {
                            ClearableEditTextSpinner objSpinner = (ClearableEditTextSpinner) viewField;
                            SaveFieldData data = new SaveFieldData(fld.getId(), objSpinner.getText().toString(), objSpinner.isEnabled());
                            dataFields.add(data);
                        } else if (viewField instanceof ClearableEditTextMultiSpinner) {
                            ClearableEditTextMultiSpinner objMultiSpinner = (ClearableEditTextMultiSpinner) viewField;
                            SaveFieldData data = new SaveFieldData(fld.getId(), objMultiSpinner.getText().toString(),
                                    objMultiSpinner.getSelected(), objMultiSpinner.getItemsString(),
                                    objMultiSpinner.isEnabled());
                            dataFields.add(data);
                        } else if (viewField instanceof ClearableEditTextSpinnerWithSearch) {
                            ClearableEditTextSpinnerWithSearch objSpinnerSearch = (ClearableEditTextSpinnerWithSearch) viewField;
                            SaveFieldData data = new SaveFieldData(fld.getId(), objSpinnerSearch.getText().toString(), objSpinnerSearch.isEnabled());
                            dataFields.add(data);
                        } else if (viewField instanceof ClearableEditTextPicture) {
                            // Picture and signature controls save their image data along with the
                            // visible text.
                            ClearableEditTextPicture objField = (ClearableEditTextPicture) viewField;
                            SaveFieldData data = new SaveFieldData(fld.getId(), objField.getText().toString(), objField.getPicture(),
                                    objField.isEnabled());
                            dataFields.add(data);
                        } else if (viewField instanceof ClearableEditTextSignature) {
                            ClearableEditTextSignature objField = (ClearableEditTextSignature) viewField;
                            SaveFieldData data = new SaveFieldData(fld.getId(), objField.getText().toString(), objField.getSignature(),
                                    objField.isEnabled());
                            dataFields.add(data);
                        } else if (viewField instanceof ClearableEditTextCoordinates) {
                            ClearableEditTextCoordinates objField = (ClearableEditTextCoordinates) viewField;
                            SaveFieldData data = new SaveFieldData(fld.getId(), objField.getText().toString(), objField.isEnabled());
                            dataFields.add(data);
                        } else if (viewField instanceof ClearableEditTextForm) {
                            ClearableEditTextForm objField = (ClearableEditTextForm) viewField;
                            SaveFieldData data = new SaveFieldData(fld.getId(), objField.getEditText().getText().toString(), objField.getFormChildId(),
                                    objField.isEnabled());
                            dataFields.add(data);
                        } else if (viewField instanceof ClearableEditText) {
                            ClearableEditText objField = (ClearableEditText) viewField;
                            SaveFieldData data = new SaveFieldData(fld.getId(), objField.getText().toString(), objField.isEnabled());
                            dataFields.add(data);
                        } else if (viewField instanceof FormList) {
                            FormList objField = (FormList) viewField;
                            SaveFieldData data = new SaveFieldData(fld.getId(), objField.getFormsChildIds());
                            dataFields.add(data);
                        } else if (viewField instanceof BooleanCheckBox) {
                            BooleanCheckBox objField = (BooleanCheckBox) viewField;
                            SaveFieldData data = new SaveFieldData(fld.getId(), objField.getStringValue(), objField.isEnabled());
                            dataFields.add(data);
                        }
                    }
                }
            }
            outState.putParcelableArrayList("dataParcelable", dataFields);
            // In edit mode the current values are also written into the temporary form, so they
            // survive even if the activity is later rebuilt from scratch.
            if (editMode) {
                formInstance.updateTempFormData(formId, getActualDataControlsForm());
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Coming back to a stopped activity while editing marks a restore, which keeps onResume from
     * running the init expression again and leaves the current controls as they are.
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        if (editMode) {
            needRestore = true;
        }
    }

    /**
     * After the process was recreated while editing, the form is dropped to view mode with
     * needRestore set. The principal form shows an error dialog whose accept button presses
     * btnEdit, re-entering edit mode through onClickEditButton, which then reloads values from
     * dataFields because returnPrincipal is set.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (editMode) {     //si se cerró la pestaña de edición de formulario sin guardar
            editMode = false;
            needRestore = true; //para mantener el último estado del formulario en edición
            if (formLevel == 1) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
                View viewFormEditMode = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_dialog_one_button, null);
                alertDialogBuilder.setView(viewFormEditMode);
                Button btnAccept = (Button) viewFormEditMode.findViewById(R.id.btn_accept);
                alertDialogBuilder.setCancelable(false).setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.an_error_occurred)
                        .setMessage(R.string.msg_error_canceled_edit_mode);
                final AlertDialog errorClosedSaveDialog = alertDialogBuilder.show();
                btnAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnEdit.performClick();
                        errorClosedSaveDialog.dismiss();
                    }
                });
            }
        }

         // Set on every restore, whether or not the form was being edited; onResume of a subform
         // closes it when this is true.
         returnPrincipal = true;
    }


    /**
     * Callback from SearchActivity.SearchActivityChild; only stores the position, which is read on
     * the next showTaskData.
     */
    @Override
    public void locationUpdate(LatLon location) {
        this.location = location;
    }

    public TaskPoint getTask() {
        return task;
    }

    public String getFormTitle() {
        return formTitle;
    }

    /**
     * The menu helper is created here; onPrepareOptionsMenu and onOptionsItemSelected forward to
     * it and assume this ran first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        generalMenu = new GeneralMenu(this, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        generalMenu.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();
        return generalMenu.onOptionsItemSelected(item);

    }

    /**
     * Buttons are prepared before showTaskData because showTaskData ends in setEditMode, which
     * hides or shows those buttons.
     */
    public void refreshForm() {
        this.prepareButtonJoinedTasks();
        this.prepareButtonShowHtmlInfo();
        this.prepareButtonDataObject();
        this.prepareButtonOpenMap();
        this.showTaskData();
    }


    /**
     * Reads the intent extras and loads the form record, its owning task or remote form, its
     * definition and its level. Returns true when a NullPointerException was caught, which
     * onResume treats as a missing task or form.
     */
    private boolean loadFormInstance() {

        try {
            bundle = getIntent().getExtras();
            accessFrom = bundle.getString("access_from");
            isReadOnly = bundle.getBoolean("IS_READ_ONLY");
            formId = bundle.getLong("ID");
            titleFromRouteView = bundle.getString("titleFromRouteView");
            accessFromGridView = bundle.getBoolean("accessFromGridView");
            lastTask = bundle.getBoolean("lastTask");
            formTitle = bundle.getString("TITLE");

            Log.i("GNAT Mobile:", "accessFrom: "+accessFrom);

            // A remote form opened with ID 0 is a new one: a record is created with each field's
            // default expression value, inserted into the temporary store, marked invalid until it
            // passes validation, and opened directly in edit mode.
            if (accessFrom.equals("remote_form")) {
                String formName = bundle.getString("FORM_TYPE");
                if (formId == 0) {
                    RemoteForm remoteForm = new RemoteForm(0, null, "new");
                    LinkedHashMap<String, FormData> data = new LinkedHashMap<>();
                    // The definition is looked up by the FORM_TYPE name, and every field gets a
                    // FormData whose value is the evaluated default expression.
                    ArrayList<FormField> fields = formMgr.getFormInstance(formName).getFields();
                    Calendar calendar = Calendar.getInstance();

                    if (fields != null) {
                        for (FormField fld : fields) {
                            FormData fd;
                            String fieldName = fld.getFieldName();
                            String strValue = ActionExpression.executeDefaultExpression(fld.getDefaultExpression(), activity);
                            fd = new FormData(0, strValue, calendar, null, null, null);
                            data.put(fieldName, fd);
                        }
                    }
                    // This local formId shadows the field; the field is only updated below from
                    // the reloaded record when the insert returned a positive id.
                    long formId = formMgr.insertRemoteFormInTempDB(formName, remoteForm, data);

                    if (formId > 0) {
                        try {
                            remoteForm = formMgr.getRemoteFormById(formId, true);
                            // Marked invalid so saveFormData's isValidTempForm check must pass
                            // before this new record counts as valid.
                            formMgr.setInvalidTempForm(remoteForm.getFormRecord().getId());
                            this.formId = remoteForm.getFormRecord().getId();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // setEditMode needs the views found earlier in onResume; a null there is
                    // reported as a load failure.
                    try {
                        setEditMode(true);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        return true;
                    }
                    resetValidationFlags();
                }
            }

            // The EDIT_MODE extra is honoured only when no edit mode was already set (for example
            // by the new remote form path) and the form is not read-only.
            if (!editMode) {
                editMode = bundle.getBoolean("EDIT_MODE") && !isReadOnly;
            }
            // While editing, the temporary copy is the source of the controls' values when it
            // exists.
            if (formMgr.existsTempForm(formId) && editMode) {
                form = formMgr.getTempFormRecord(formId);
            } else {
                form = formMgr.getFormRecord(formId);
            }
            // For remote forms the principal form maps directly to its remote form; a subform
            // first reads its owner, from the temporary store when this form is temporary.
            if (accessFrom.equals("remote_form")) {
                if (isPrincipalForm()) {
                    try {
                        remoteForm = formMgr.getRemoteFormByFormId(form.getId(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (formMgr.existsTempForm(formId)) {
                        formParent = formMgr.getTempFormRecord(form.getOwnerId());
                    } else {
                        formParent = formMgr.getFormRecord(form.getOwnerId());
                    }
                    // walk up the owner chain until the principal form is reached
                    do {
                        // The loop ends only when an ancestor is the principal form and its remote
                        // form loads; a parse failure leaves remoteForm null so the climb
                        // continues to the next owner.
                        if (formMgr.isPrincipalForm(formParent.getId(), accessFrom)) {
                            try {
                                remoteForm = formMgr.getRemoteFormByFormId(formParent.getId(), true);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                remoteForm = null;
                            }
                        }
                        if (remoteForm == null) {
                            long parentFormId = formParent.getOwnerId();
                            if (formMgr.existsTempForm(parentFormId)) {
                                formParent = formMgr.getTempFormRecord(parentFormId);
                            } else {
                                formParent = formMgr.getFormRecord(parentFormId);
                            }
                        }
                    } while (remoteForm == null);
                }
            } else {
                if (accessFrom.equals("task") || accessFrom.equals("remote_task")) {
                    // For task access the principal form maps straight to its task; a subform
                    // climbs owners the same way until one of them yields a task.
                    if (isPrincipalForm()) {
                        try {
                            task = taskMgr.getTaskByFormId(form.getId());
                            if (task != null) {
                                Log.i("GNAT Mobile", "loadFormInstance businessId: " + task.getBusinessId());
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (formMgr.existsTempForm(formId)) {
                            formParent = formMgr.getTempFormRecord(form.getOwnerId());
                        } else {
                            formParent = formMgr.getFormRecord(form.getOwnerId());
                        }
                        // walk up the owner chain until the principal form is reached
                        do {
                            if (formMgr.isPrincipalForm(formParent.getId(), accessFrom)) {
                                try {
                                    // The temporary-task lookup is used when this form lives in
                                    // the temporary store, since its ancestors then also have
                                    // temporary ids.
                                    if (formMgr.existsTempForm(formId)) {
                                        task = taskMgr.getTaskByTempFormId(formParent.getId());
                                    } else {
                                        task = taskMgr.getTaskByFormId(formParent.getId());
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    task = null;
                                }
                            }
                            if (task == null) {
                                long parentFormId = formParent.getOwnerId();
                                if (formMgr.existsTempForm(parentFormId)) {
                                    formParent = formMgr.getTempFormRecord(parentFormId);
                                } else {
                                    formParent = formMgr.getFormRecord(parentFormId);
                                }
                            }
                        } while (task == null);
                    }
                }
            }
            // The definition comes from the temporary store when a temporary copy exists,
            // otherwise from the persisted form.
            formInstance = getFormInstance(formId);
            // Subforms take one more than the caller's FORM_LEVEL; for example a subform opened
            // from the principal form gets level 2.
            if (isPrincipalForm()) {
                formLevel = 1;
            } else {
                formLevel = bundle.getInt("FORM_LEVEL") + 1;
            }
        } catch (NullPointerException e){
            e.printStackTrace();
            return true;
        }
        return false;
    }


    /**
     * Accepts either a full JSON object or its body: "\"title\":\"Visit\"" becomes
     * {"title":"Visit"} before parsing. A non-empty title is shown upper-cased and makes the
     * header visible; the description label is shown independently. Empty input or a parse failure
     * hides the header.
     */
    public void setFormHeader(String header) {
        if (header != null && header.length() > 0) {
            StringBuilder json = new StringBuilder();
            if (!header.startsWith("{"))
                json.append("{");
            json.append(header);
            if (!header.endsWith("}"))
                json.append("}");
            try {
                JSONObject jsonObject = new JSONObject(json.toString());
                String tmpValue = jsonObject.optString("title");
                if (tmpValue != null && tmpValue.length() > 0) {
                    layoutFormHeader.setVisibility(View.VISIBLE);
                    lblTitleFormHeader.setText(tmpValue.toUpperCase());
                } else {
                    layoutFormHeader.setVisibility(View.GONE);
                    lblTitleFormHeader.setText("");
                }
                tmpValue = jsonObject.optString("description");
                if (tmpValue != null && tmpValue.length() > 0) {
                    lblDescriptionFormHeader.setVisibility(View.VISIBLE);
                    lblDescriptionFormHeader.setText(tmpValue);
                } else {
                    lblDescriptionFormHeader.setVisibility(View.GONE);
                    lblDescriptionFormHeader.setText("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("GNAT Mobile", "falló al parsear a jsonObject y no se pudo mostrar una cabecera para el formulario.");
                layoutFormHeader.setVisibility(View.GONE);
            }

        } else {
            layoutFormHeader.setVisibility(View.GONE);
        }
    }


    public long getFormId() {
        return formId;
    }

    /**
     * Null when the form is not tied to a task, as for remote forms.
     */
    public String getBusinessId() {
        if (task == null) {
            return null;
        } else {
            return task.getBusinessId();
        }
    }

    public boolean isInEditMode() {
        return editMode;
    }

    /**
     * True only when the task has a work order and that order allows route mode; the value is
     * looked up again on each call.
     */
    public boolean isInFastEditMode(){
        fastEditMode = false;
        if (task != null && task.getWorkOrder() != null) {
            WorkOrder wo = workOrderMgr.getWorkOrder(task.getWorkOrder());
            if (wo != null) {
                fastEditMode = wo.allowsRouteMode();
            }
        }
        return fastEditMode;
    }

    public String getAccessForm() {
        return accessFrom;
    }

    /**
     * The answer is cached on first use and never recomputed, so formId must already be final when
     * this is first called; it also loads form when it is still null.
     */
    public Boolean isPrincipalForm() {
        if (principalForm == null) {
            if (this.form == null) {
                this.form = formMgr.getFormRecord(formId);
            }
            principalForm = formMgr.isPrincipalForm(formId, accessFrom);
        }
        return principalForm;
    }

    public int getFormLevel(){
        return formLevel;
    }

	/**
	 * While editing, finishing is blocked and a warning tells the user to save or cancel first.
	 * Save and cancel paths call setEditMode(false) before closing, which lets them through; a
	 * pending restore or a removed task also bypasses the warning.
	 */
	@Override
	public void finish() {
		if (editMode && !needRestore && !removedTask) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			View viewDialog = inflater.inflate(R.layout.activity_dialog_one_button, null);
			dialog.setView(viewDialog);

			final Button btnAccept = viewDialog.findViewById(R.id.btn_accept);
			dialog.setTitle(R.string.warning);
			dialog.setMessage(R.string.save_or_cancel_to_return_previous_screen_msg);

			final AlertDialog alert = dialog.show();

			btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});
		} else {
			// REQUEST_LOW_MEMORY is set as the result code only when a restore is pending and the caller asked to return
			// to the principal form.
			if (needRestore && returnPrincipal) {
				Intent intent = new Intent();
				setResult(REQUEST_LOW_MEMORY, intent);
				super.finish();
			} else {
				super.finish();
			}
		}
	}

	/**
	 * Called from every field text watcher, so any change after a validation run makes the next
	 * save evaluate the predicates again.
	 */
	private void resetValidationFlags() {
		canBeSaved = true;
		validationsExecuted = false;
		validationDialogShown = false;
		validationDialogShownHasError = false;
	}

	/**
	 * Cambia estado de una tarea.
	 *
	 * @param task tarea a modificar
	 * @param string nuevo estado
	 * @param msg comentario del cambio de estado
	 * @return true si el estado fue actualizado
	 */
	public boolean setStatusTask(TaskPoint task, String string, String msg) {
		boolean resp = false;
		try {
			// Setting return_to_sender begins a transaction on db that stays open after this
			// method returns; onResume of the principal form commits it after saving the form
			// data.
			if (string.equals("return_to_sender")) {
				Log.i("GNAT Mobile", "Setenado estado RETURN_TO_SENDER y abriendo transacci\u00f3n...");
				db = GNATDbHelper.beginTransaction(db, "setStatusTask");
			}
			// The change is stored with the current location; any further work happens only when
			// the manager reports success.
			resp = taskMgr.updateStateTaskById(task.getId(), string,
					msg, GNATUtils.getActualPointLocation(activity));
			// Starting a task ends any running navigation.
			if (resp && string.equals("started")) {
				stopGPSNavigation();
			}

			// Sincroniza el nuevo estado de la tarea si el servicio de sincronismo esta corriendo
			if (resp
					&& canSyncNow(string)
					&& GNATUtils.isServiceRunning(this,
					"com.zenlavan.SyncService")) {
				// A successful change triggers an immediate sync when canSyncNow allows it and the
				// sync service is running; a ParseException makes the method return false.
				new GeneralMenuActions(this).onSyncNow();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return resp;
	}

	/**
	 * Syncs for accepted, started, completed, pre_completed, stopped, rejected and
	 * return_to_sender, except that started or accepted are not synced while in fast edit mode
	 * from the grid. For example started from the grid with a route-mode work order does not sync,
	 * started from a list does, completed always does, and assigned never does.
	 */
	private boolean canSyncNow(String string) {
		return (!(string.equals("started") || string.equals("accepted"))
				|| !isInFastEditMode() || !accessFromGridView)
				&& (string.equals("accepted") || string.equals("started")
				|| string.equals("completed")
				|| string.equals("pre_completed")
				|| string.equals("stopped") || string.equals("rejected") || string
				.equals("return_to_sender"));
	}

	/**
	 * Clears any calculated, followed or in-progress route, restores the previous application mode
	 * and target points, and then always broadcasts the stop action for the navigation service.
	 */
	private void stopGPSNavigation() {
		RoutingHelper rh = app.getRoutingHelper();
		if (rh.isRouteCalculated() || rh.isFollowingMode()
				|| rh.isRouteBeingCalculated()) {
			rh.setFinalAndCurrentLocation(null,
					new ArrayList<LatLon>(), null,
					rh.getCurrentGPXRoute());
			settings.APPLICATION_MODE.set(settings.PREV_APPLICATION_MODE
					.get());
			app.getTargetPointsHelper()
					.forceReadFromSettings(settings);
		}

		LocalBroadcastManager.getInstance(FormDataActivity.this)
				.sendBroadcast(
						new Intent("OSMAND_STOP_SERVICE_ACTION"));
	}

	private void rejectedTaskDialog() {
		openTaskStateReasonDialog("rejected");
	}

	private void stopTaskDialog() {
		openTaskStateReasonDialog("stopped");
	}

	/**
	 * Shared dialog for rejecting and stopping that collects a comment used as the reason; any
	 * other state returns without showing anything.
	 */
	private void openTaskStateReasonDialog(final String string) {
		// TODO Factorizar
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this,
				R.style.CustomRoundAlertDialog);

		// The reject message is the default; stop swaps in the suspend message.
		String msg = getString(R.string.msg_reject_task);
		if (string.equals("rejected")) {
			dialog.setTitle(R.string.reject_task);
		} else if (string.equals("stopped")) {
			dialog.setTitle(R.string.stop_task);
			msg = getString(R.string.msg_suspend_task);
		} else {
			return;
		}

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.change_task_state_dialog, null);

		final EditText editText = view.findViewById(R.id.comment);
		final Button btnYes = view.findViewById(R.id.btnYes);
		Button btnCancel = view.findViewById(R.id.btnCancel);

		dialog.setCancelable(true);
		dialog.setView(view);
		final AlertDialog alert = dialog.show();

		final String toastMsg = msg;
		btnYes.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed comment is the message stored with the new state; nothing else happens
				// if the update fails.
				if (setStatusTask(task, string,
						editText.getText().toString())) {
					// A rejected task leaves the screen and a toast names its business id; a
					// stopped task stays and is redrawn.
					if (string.equals("rejected")) {
						activity.finish();
						Toast.makeText(FormDataActivity.this,
								MessageFormat.format(toastMsg, task.getBusinessId()),
								Toast.LENGTH_LONG).show();
					} else {
						//TODO generar un parametro mas para diferenciar cuando
						// se llega a este sitio por una tarea y cuando lo hace por
						// un formulario remoto
						refreshActivity(true);
					}
				}
				alert.dismiss();
			}
		});
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		editText.requestFocus();
	}

	/**
	 * Funci&oacute;n que invoca cuando la actividad debe ser refrescada por completo.
	 */
	public boolean refreshActivity(boolean showTaskData) {
		// Reloads the task or remote form from the database. For tasks a returned id of 0 or a
		// null along the way closes the screen. Returns true while the screen stays open, and
		// redraws only when showTaskData is true.
		boolean finish = false;
		if (accessFrom.equals("task") || accessFrom.equals("remote_task")) {
			try {
				task = taskMgr.getTaskById(task.getId());
				// Si la tarea ya no existe se cierra la actividad
				finish = (task.getId() == 0);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
				finish = true;
			}
		} else {
			// puede venir desde un formulario, no una tarea
			try {
				// For remote forms only the remote form is reloaded; a parse failure is logged and
				// the screen stays open.
				remoteForm = formMgr.getRemoteFormById(remoteForm.getId(), true);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		if (finish) {
			activity.finish();
		} else {
			if (showTaskData) {
				showTaskData();
			}
		}
		return !finish;
	}

	/**
	 * Recarga datos de pantalla a partir de la tarea o formulario
	 */
	private void showTaskData() {
		// Fills the header and task labels from task or remote form and ends by re-applying the
		// current edit mode.
		LinearLayout taskDetail = findViewById(R.id.taskDetail);

		// Inyectar datos de tarea o formulario a pantalla
		if (accessFrom.equals("remote_form")) {
			// Remote forms hide the task detail block and show the form's own display name, or the
			// subform title with a subform marker.
			taskDetail.setVisibility(View.GONE);
			getActionBar().setTitle(R.string.remote_form_data_activity);
			if (!isPrincipalForm()) {
				getActionBar().setSubtitle(formTitle);
				titleExtraData
						.setText(formTitle.toUpperCase().concat(" (sub-formulario)".toUpperCase()));
			} else {
				getActionBar().setSubtitle(null);
				// sub-title principal
				titleExtraData.setText(formInstance.getDisplayName().toUpperCase());
			}
		} else {
			taskDetail.setVisibility(View.VISIBLE);
			checkForSetTitle();
			// The route-view title replaces the business id only when it is non-empty and the work
			// order asked to use text-to-search as title.
			if (this.titleFromRouteView != null && !this.titleFromRouteView.equals("")
					&& taskTTSUseAsTitle) {
				this.getActionBar().setTitle(this.titleFromRouteView);
			} else {
				this.getActionBar().setTitle(task.getBusinessId());
			}
			// Subforms show their own title as subtitle and the task type in the details heading.
			if (!isPrincipalForm()) {
				this.getActionBar().setSubtitle(formTitle);
				String extraDataTitle = formTitle.toUpperCase().concat(" (sub-formulario de la " +
						"tarea)".toUpperCase());
				titleExtraData.setText(extraDataTitle);

				String detailsTitle = String.valueOf(getText(R.string.title_task_detail)).concat(": ")
						.concat(task.getTaskTypeDisplayName().toUpperCase());
				titleDetails.setText(detailsTitle);

			} else {
				this.getActionBar().setSubtitle(null);
				if (task.getTaskTypeDisplayName() != null) {
					// sub-title principal
					titleExtraData.setText(task.getTaskTypeDisplayName().toUpperCase());
				}
			}
			prepareButtonShowHtmlInfo();
		}

		// Datos relativos a la tarea
		if ((accessFrom.equals("task") || accessFrom.equals("remote_task"))
				&& task.getWorkOrder() != null) {
			// Each task label below follows one rule: filled and shown when the access is a task
			// kind and the value is present, otherwise cleared and hidden.
			lblWorkOrder.setText(MessageFormat.format(getString(R.string.work_order),
					task.getWorkOrder()));
			lblWorkOrder.setVisibility(View.VISIBLE);
		} else {
			lblWorkOrder.setText("");
			lblWorkOrder.setVisibility(View.GONE);
		}

		if ((accessFrom.equals("task") || accessFrom.equals("remote_task"))
				&& task.getWorkOrderStep() != 0) {
			lblWorkOrderStep.setText(MessageFormat.format(getString(R.string.wo_step),
					task.getWorkOrderStep()));
			lblWorkOrderStep.setVisibility(View.VISIBLE);
		} else {
			lblWorkOrderStep.setText("");
			lblWorkOrderStep.setVisibility(View.GONE);
		}

		if ((accessFrom.equals("task") || accessFrom.equals("remote_task"))
				&& task.getDepends() != null) {
			lblDepends.setText(MessageFormat.format(getString(R.string.dependencies),
					task.getDepends()));
			lblDepends.setVisibility(View.VISIBLE);
		} else {
			lblDepends.setText("");
			lblDepends.setVisibility(View.GONE);
		}

		if ((accessFrom.equals("task") || accessFrom.equals("remote_task"))
				&& task.getState() != null) {
			lblStatus.setText(task.getDisplayState(this));
			lblStatus.setVisibility(View.VISIBLE);
		} else {
			lblStatus.setText("");
			lblStatus.setVisibility(View.GONE);
		}

		if ((accessFrom.equals("task") || accessFrom.equals("remote_task"))
				&& task.getBusinessId() != null) {
			lblBusinessId.setText(task.getBusinessId());
			lblBusinessId.setVisibility(View.VISIBLE);
		} else {
			lblBusinessId.setText("");
			lblBusinessId.setVisibility(View.GONE);
		}

		if (accessFrom.equals("task") || accessFrom.equals("remote_task")) {
			// Tags are read by the id found for the business id; they are hidden when empty or
			// when they contain the "no tag" checkbox text.
			long taskId = taskMgr.getIdByBusinessId(task.getBusinessId());
			SpannableString spannableTags = taskMgr.getTaskTags(taskId);

			if (spannableTags.length() > 0 && !(spannableTags.toString().contains(getString(R.string.no_tag_checkbox)))) {
				lblTag.setText(spannableTags);
				lblTag.setVisibility(View.VISIBLE);
			} else {
				lblTag.setText("");
				lblTag.setVisibility(View.GONE);
			}
		}

		// Campo "Priority"
		if ((accessFrom.equals("task") || accessFrom.equals("remote_task")) && task.getPriority() != null) {
			// Priority formatting (text and style) is delegated to GNATUtils.
			GNATUtils.setFormatPriorityTextView(getApplicationContext(), lblPriority, task.getPriority());
			lblPriority.setVisibility(View.VISIBLE);
		} else {
			lblPriority.setText("");
			lblPriority.setVisibility(View.GONE);
		}

		// authCodeTag
		if ((accessFrom.equals("task") || accessFrom.equals("remote_task")) && task.getAuthCode() != null
				&& task.getAuthCode().trim().length() > 0) {
			lblAuthCode.setText(getString(R.string.authorization_code) + ": " + task.getAuthCode());
			lblAuthCode.setVisibility(View.VISIBLE);
		} else {
			lblAuthCode.setText("");
			lblAuthCode.setVisibility(View.GONE);
		}

		// Joined tasks are read from the database rather than from task.
		updateLblJoinedTasks();

		// scheduledBegin
		if ((accessFrom.equals("task") || accessFrom.equals("remote_task"))
				&& task.getScheduledBegin() != null) {
			// Dates are shown through GNATUtils' display format followed by the bracketed caption.
			lblScheduledBegin.setText(GNATUtils.calendarDateTimeToDisplayString(task
					.getScheduledBegin())
					+ " ("
					+ getString(R.string.scheduled_begin)
					+ ")");
			lblScheduledBegin.setVisibility(View.VISIBLE);
		} else {
			lblScheduledBegin.setText("");
			lblScheduledBegin.setVisibility(View.GONE);
		}

		// dueTime
		if ((accessFrom.equals("task") || accessFrom.equals("remote_task"))
				&& task.getDueTime() != null) {
			lblDueTime.setText(GNATUtils.calendarDateTimeToDisplayString(task
					.getDueTime()) + " (" + getString(R.string.expiration) + ")");
			lblDueTime.setVisibility(View.VISIBLE);
		} else {
			lblDueTime.setText("");
			lblDueTime.setVisibility(View.GONE);
		}

		// Campo "Summary"
		if ((accessFrom.equals("task") || accessFrom.equals("remote_task")) && task.getSummary() != null
				&& !task.getSummary().equals("")) {
			lblSummary.setText(task.getSummary());
			lblSummary.setVisibility(View.VISIBLE);
		} else {
			lblSummary.setText("");
			lblSummary.setVisibility(View.GONE);
		}

		// dispatcherComments
		if ((accessFrom.equals("task") || accessFrom.equals("remote_task"))
				&& task.getDispatcherComments() != null
				&& !task.getDispatcherComments().equals("")) {
			lblDispatcherComments.setText(task.getDispatcherComments());
			lblDispatcherComments.setVisibility(View.VISIBLE);
		} else {
			lblDispatcherComments.setText("");
			lblDispatcherComments.setVisibility(View.GONE);
		}

		// Text-to-search only needs a task; unlike the other labels it does not check the access
		// kind.
		if (task != null && task.getTextToSearch() != null
				&& !task.getTextToSearch().equals("")) {
			lblTextToSearch.setText(getString(R.string.text_to_search_reference)
					+ task.getTextToSearch());
			lblTextToSearch.setVisibility(View.VISIBLE);
		} else {
			lblTextToSearch.setText("");
			lblTextToSearch.setVisibility(View.GONE);
		}

		if ((accessFrom.equals("task") || accessFrom.equals("remote_task"))
				&& task.getAddress() != null
				&& !task.getAddress().equals("")) {
			lblAddress.setText(task.getAddress());
			lblAddress.setVisibility(View.VISIBLE);
		} else {
			lblAddress.setText("");
			lblAddress.setVisibility(View.GONE);
		}

		if ((accessFrom.equals("task") || accessFrom.equals("remote_task"))
				&& location != null) {
			// The distance from the task to the last known position is truncated to an int before
			// formatting and is hidden while no position is known.
			int distance = (int) MapUtils.getDistance(
					task.getLatitude(),
					task.getLongitude(),
					location.getLatitude(),
					location.getLongitude());

			lblDistance
					.setText(MessageFormat.format(
							getString(R.string.distance_task),
							OsmAndFormatter.getFormattedDistance(distance, (ClientContext) getApplication())));
			lblDistance.setVisibility(View.VISIBLE);
		} else {
			lblDistance.setVisibility(View.GONE);
		}

		if (accessFrom.equals("task") || accessFrom.equals("remote_task")) {
			// Typefaces are set after the texts so they reflect the task state just shown.
			setFormatDataTask();
		}

		if ((accessFrom.equals("task") || accessFrom.equals("remote_task"))
				&& location != null) {
			int distance = (int) MapUtils.getDistance(
					task.getLatitude(),
					task.getLongitude(),
					location.getLatitude(),
					location.getLongitude());

			lblDistance
					.setText(MessageFormat.format(
							getApplicationContext().getString(R.string.distance_task),
							OsmAndFormatter.getFormattedDistance(distance, (ClientContext)getApplication())));
			lblDistance.setVisibility(View.VISIBLE);
		} else {
			lblDistance.setVisibility(View.GONE);
		}

		// --- Fin Datos de la tarea

		// Pre completed button
		if (task != null 
				&& task.getState() != null
				&& task.getState().equals("pre_completed")
				&& settings.CENTRALITY_AGIL_TASK_PROCESSING.get()) {
			// The remote comment button appears for pre-completed tasks while agile processing is
			// on.
			if (btnRemoteComment != null) {
				btnRemoteComment.setVisibility(View.VISIBLE);
			}
		}

		// Re-applying the current mode keeps buttons and control enablement consistent with
		// editMode after every redraw.
		setEditMode(editMode);
	}

	/**
	 * Lee de la orden de trabajo si el TTS de la tarea se usa como titulo
	 */
	private void checkForSetTitle() {
		// Leaves taskTTSUseAsTitle unchanged when the task, its work order or the work order's
		// flag is missing, only logging a warning.
		WorkOrder wo;
		if (task != null && task.getWorkOrder() != null) {
			wo = workOrderMgr.getWorkOrder(task.getWorkOrder());
			if (wo != null && wo.getTaskTTSUseAsTitle() != null) {
				this.taskTTSUseAsTitle = wo.getTaskTTSUseAsTitle();
			} else {
				Log.w("GNAT Mobile", "WorkOrder o taskTTSUseAsTitle es null");
			}
		} else {
			Log.w("GNAT Mobile", "Task o workOrder es null");
		}
	}

	/**
	 * Central switch between viewing and editing that updates buttons, control enablement, the
	 * application's edit-mode form id and offline location, and finally field colours.
	 */
	private void setEditMode(boolean editMode) {
		this.editMode = editMode;

		// Entering edit mode stops navigation, locks the joined-tasks button and swaps the task
		// action buttons for the edit buttons.
		if (editMode) {
			setPrepareFocus(true);
			Log.i("GNAT Mobile", "setEditMode() - needRestore: " + needRestore);
			stopGPSNavigation();
			if (accessFrom.equals("task") || accessFrom.equals("remote_task")) {
				btnJoinedTasks.setEnabled(false);
				// hace el efecto visual del boton deshabilitado
				buttonEnableDisableEffect(btnJoinedTasks, btnJoinedTasks.isEnabled());
			}

			hideTaskActionsButtons();
			showTaskEditButtons();
			// During a restore the controls keep the enabled state that loadExtraControls or
			// loadFields read from dataFields, so they are not all enabled here.
			if (!needRestore) {
				setEnableTaskExtraControls();
			}

			// set formId in app for check if is in edit mode
			app.setFormIdInEditMode(formId);
			
			// Forms with coordinate fields switch on offline location while edited and switch it
			// off again on leaving edit mode.
			if (formMgr.needsCoordinates(formId)) {
				((OsmandApplication) getApplicationContext()).getOfflineLocation();
			}
		} else {
			// Leaving edit mode unlocks joined tasks, shows the state buttons and disables all
			// value controls; the application's edit-mode id goes back to 0.
			if (accessFrom.equals("task") || accessFrom.equals("remote_task")) {
				btnJoinedTasks.setEnabled(true);
				// hace el efecto visual del boton habilitado
				buttonEnableDisableEffect(btnJoinedTasks, btnJoinedTasks.isEnabled());
			}

			hideTaskEditButtons();
			showTaskActionsButtons();
			setDisableTaskExtraControls();

			// reset formId in app for check if is in edit mode
			app.setFormIdInEditMode(0l);

			if (formMgr.needsCoordinates(formId)) {
				((OsmandApplication) getApplicationContext()).turnDownOfflineLocation();
			}
		}

		// hide/shown extraFields for configuration
		reloadFieldsConfiguration();
	}

	/**
	 * Each control is found by the child index stored in its ExtraField; read-only fields and
	 * separators stay disabled.
	 */
	private void setEnableTaskExtraControls() {
		// FIXME Refactor a ExtraField para que se pueda consultar el estado del control?
		for (ExtraField ef : extraFields.values()) {
			if (!ef.getRealField().isReadOnly()
					&& !ef.getRealField().isSeparator()) {
				layoutExtraData.getChildAt(ef.getControlPosition()).setEnabled(true);
			}
		}
		for (Button button : listButtonActionExpression) {
			button.setEnabled(true);
		}
	}

	/**
	 * Disables every value control, read-only ones included; separators are skipped since their
	 * index points at a plain line view.
	 */
	private void setDisableTaskExtraControls() {
		// FIXME Mover a ExtraFields?
		for (ExtraField ef : extraFields.values()) {
			if (!ef.getRealField().isSeparator()) {
				layoutExtraData.getChildAt(ef.getControlPosition()).setEnabled(false);
			}
		}
		for (Button button : listButtonActionExpression) {
			button.setEnabled(false);
		}
	}

	private void setFormatDataTask() {
		/* actualizo estados de los textos */
		boolean isAssignedState = (this.task.getState() != null
				&& this.task.getState().equals("assigned")) ? true : false;

		// Assigned tasks show their details in bold or bold italic; any other state uses normal or
		// italic.
		if (isAssignedState) {
			lblJoinedTasks.setTypeface(null, Typeface.BOLD_ITALIC);
			lblPriority.setTypeface(null, Typeface.BOLD);
			lblAuthCode.setTypeface(null, Typeface.BOLD);
			lblSummary.setTypeface(null, Typeface.BOLD);
			lblDispatcherComments.setTypeface(null, Typeface.BOLD_ITALIC);
			lblStatus.setTypeface(null, Typeface.BOLD);
			lblScheduledBegin.setTypeface(null, Typeface.BOLD);
			lblDueTime.setTypeface(null, Typeface.BOLD);
			lblBusinessId.setTypeface(null, Typeface.BOLD);
			lblTag.setTypeface(null, Typeface.BOLD);
			lblTextToSearch.setTypeface(null, Typeface.BOLD);
			lblAddress.setTypeface(null, Typeface.BOLD);
			lblDistance.setTypeface(null, Typeface.BOLD);
			lblWorkOrder.setTypeface(null, Typeface.BOLD);
			lblWorkOrderStep.setTypeface(null, Typeface.BOLD);
			lblDepends.setTypeface(null, Typeface.BOLD);
		} else {
			lblJoinedTasks.setTypeface(null, Typeface.ITALIC);
			lblPriority.setTypeface(null, Typeface.NORMAL);
			lblAuthCode.setTypeface(null, Typeface.NORMAL);
			lblSummary.setTypeface(null, Typeface.NORMAL);
			lblDispatcherComments.setTypeface(null, Typeface.ITALIC);
			lblStatus.setTypeface(null, Typeface.NORMAL);
			lblScheduledBegin.setTypeface(null, Typeface.NORMAL);
			lblDueTime.setTypeface(null, Typeface.NORMAL);
			lblBusinessId.setTypeface(null, Typeface.NORMAL);
			lblTag.setTypeface(null, Typeface.NORMAL);
			lblTextToSearch.setTypeface(null, Typeface.NORMAL);
			lblAddress.setTypeface(null, Typeface.NORMAL);
			lblDistance.setTypeface(null, Typeface.NORMAL);
			lblWorkOrder.setTypeface(null, Typeface.NORMAL);
			lblWorkOrderStep.setTypeface(null, Typeface.NORMAL);
			lblDepends.setTypeface(null, Typeface.NORMAL);
		}
	}

	/**
	 * Shows the join button only when the task is joinable and the manager reports candidates, and
	 * wires a dialog that edits the joined_task rows led by this task.
	 */
	private void prepareButtonJoinedTasks() {
		if (task != null && task.isJoinable() && taskMgr.hasTasksToJoin(task)) {
			
			btnJoinedTasks = (Button) findViewById(R.id.btnJoinedTasks);
			
			btnJoinedTasks.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// delayEnabledControl guards the button for 500 ms against repeated taps.
					GNATUtils.delayEnabledControl(v, 500);
					
					final List<Integer> itemsIds = new ArrayList<Integer>();
					final List<String> itemsBusinessId = new ArrayList<String>();
					final List<Boolean> itemsChecked = new ArrayList<Boolean>();
					
					StringBuilder sqlQuery = new StringBuilder();
					// Candidates are joinable tasks of the same type other than this one. The
					// COALESCE column is 1 when a task is already joined to this leader, which
					// pre-checks it in the dialog; otherwise 0.
					sqlQuery
						.append("SELECT DISTINCT")
						.append(" ")
						.append("t").append(".").append("id").append(", ")
						.append("t").append(".").append("business_id").append(", ")
						.append("COALESCE")
							.append("(")
								.append("(SELECT 1 FROM joined_task jt WHERE jt.task_id = t.id AND jt.leader_task_id = ?)")
								.append(", ")
								.append("0")
							.append(")")
						.append(" ")
							.append("is_group").append(" ")
						.append("FROM").append(" ").append("task t").append(" ")
						.append("WHERE t.is_joinable = 1 AND t.task_type = ? AND t.id != ? AND ");
					
					// The arguments follow the placeholders in order: leader id, task type, own
					// id, the work order when in work-order mode, then the leader id for the NOT
					// IN clause.
					String[] selectionArgs;
					if (settings.IN_WORK_ORDER_MODE.get() && settings.WORK_ORDER_EXECUTION.get() != null) {
						sqlQuery.append("t.work_order = ? AND ");
						selectionArgs = new String[] {
								task.getId() + "",
								task.getTaskType(),
								task.getId() + "",
								settings.WORK_ORDER_EXECUTION.get(),
								task.getId() + "",
								};
						
					} else {
						selectionArgs = new String[] {
								task.getId() + "",
								task.getTaskType(),
								task.getId() + "",
								task.getId() + "",
								};
						
					}
					// Tasks joined to another leader and tasks that lead a group are excluded.
					sqlQuery
						.append(
								"t.id NOT IN (SELECT task_id FROM joined_task WHERE leader_task_id != ?)" +
								" AND "
										+ "t.id NOT IN"
										+ " (SELECT leader_task_id FROM joined_task)")
						;
					
					// Each row fills three parallel lists indexed the same way as the dialog
					// items.
					Cursor c = db.rawQuery(sqlQuery.toString(), selectionArgs);
					
					if (c.moveToFirst()) {
						do {
							itemsIds.add(c.getInt(0));
							itemsBusinessId.add(c.getString(1));
							itemsChecked.add(c.getInt(2) == 1);
						} while(c.moveToNext());
					}
					c.close();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundDialogStyle);
					builder.setTitle(R.string.join_tasks);
					// Checkbox changes only update itemsChecked; nothing is written until OK.
					builder.setMultiChoiceItems(itemsBusinessId.toArray(new CharSequence[itemsBusinessId.size()])
							, GNATUtils.toPrimitiveArray(itemsChecked), new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							itemsChecked.set(which, isChecked);
						}
					});
					
					builder.setNeutralButton(R.string.default_buttons_cancel, null);
					
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK rewrites the group in one transaction: every row led by this task
							// is deleted, then one row per checked item is inserted, so unchecking
							// removes a join.
							db = GNATDbHelper.beginTransaction(db, "prepareButtonJoinedTasks");
							try {
								db.delete("joined_task", "leader_task_id = ?", new String[] { "" + task.getId() });
								for (int idx = 0; idx < itemsChecked.size(); idx++) {
									if (itemsChecked.get(idx)) {
										ContentValues initialValues = new ContentValues();
										initialValues.put("leader_task_id", task.getId());
										initialValues.put("task_id", itemsIds.get(idx));
										db.insert("joined_task", null, initialValues);
									}
								}
								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}
							
							// The label is refreshed from the database right after the commit.
							updateLblJoinedTasks();
							
							dialog.cancel();
						}
					});
					
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
					
					AlertDialog dialog = builder.create();
					dialog.show();
					// Change weight for two buttons
					Button btnPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					// Both buttons get equal weight so they share the row.
					Button btnNeu = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
					LinearLayout.LayoutParams neutralBtnLP = new LinearLayout.LayoutParams(
			                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2f);
			        neutralBtnLP.setMargins(0, 0, 0, 0);
			        btnPos.setLayoutParams(neutralBtnLP);
			        btnNeu.setLayoutParams(neutralBtnLP);
				}
			});
			
			btnJoinedTasks.setVisibility(View.VISIBLE);
		} else {
			btnJoinedTasks = (Button) findViewById(R.id.btnJoinedTasks);
			btnJoinedTasks.setVisibility(View.GONE);
		}
	}

	private void updateLblJoinedTasks() {
		if (accessFrom.equals("task") || accessFrom.equals("remote_task")) {
			// Lists the business ids joined to this task, or hides the label when there are none;
			// remote forms leave the label untouched.
			List<String> joinedTasks = taskMgr.getBusinessIdsJoinedTasks(task);
			if (joinedTasks.isEmpty()) {
				lblJoinedTasks.setText("");
				lblJoinedTasks.setVisibility(View.GONE);
			} else {
				lblJoinedTasks.setText(getString(R.string.joined_tasks) + ": " + joinedTasks.toString());
				lblJoinedTasks.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The button shows only when the task carries non-empty HTML; the click handler checks again
	 * and passes the task id to ShowHtmlInfoActivity.
	 */
	private void prepareButtonShowHtmlInfo() {
		if (task != null) {
			btnShowHtmlInfo = (Button) findViewById(R.id.btnShowHtmlInfo);
			btnShowHtmlInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GNATUtils.delayEnabledControl(v, 500);
					
					String html = task.getHtmlInfo();
					if (html != null && html.length() > 0) {
						Intent i = new Intent(activity, ShowHtmlInfoActivity.class);
						Bundle extras = new Bundle();
						extras.putString("TYPE", "task");
						extras.putLong("ID", task.getId());
						i.putExtras(extras);
						startActivity(i);
					}
				}
			});
			String html = task.getHtmlInfo();
			if (html != null && html.length() > 0) {
				btnShowHtmlInfo.setVisibility(View.VISIBLE);
			} else {
				btnShowHtmlInfo.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The data-object button opens ObjectDataActivity for the task's business id and is visible
	 * only for local task access outside the grid.
	 */
	private void prepareButtonDataObject() {
		if (task != null) {
			btnDataObject = (Button) findViewById(R.id.btnDataObject);
			btnDataObject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GNATUtils.delayEnabledControl(v, 500);
					
					if (task.getBusinessId() != null) {
						Intent i = new Intent(FormDataActivity.this, ObjectDataActivity.class);
						Bundle extras = new Bundle();
						extras.putString("BUSINESS_ID", task.getBusinessId());
						i.putExtras(extras);
						startActivity(i);
					}
				}
			});
			if (accessFrom.equals("task") && !accessFromGridView) {
				btnDataObject.setVisibility(View.VISIBLE);
			}
			else {
				btnDataObject.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Hidden when opened from the grid; otherwise opens the map in "onlyShow" mode for a task with
	 * a business id.
	 */
	private void prepareButtonOpenMap() {
		if (task != null) {
			btnOpenMap = (Button) findViewById(R.id.btnOpenMap);
			if (accessFromGridView) {
				btnOpenMap.setVisibility(View.GONE);
			}
			else {
				btnOpenMap.setVisibility(View.VISIBLE);
				btnOpenMap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GNATUtils.delayEnabledControl(v, 500);
						
						if (task.getBusinessId() != null) {
							Intent i = new Intent(activity, OsmandIntents.getMapActivity());
							i.putExtra("action", "onlyShow");
							// The result returns to this activity with REQUEST_ONLY_SHOW_MAP_CODE.
							activity.startActivityForResult(i, REQUEST_ONLY_SHOW_MAP_CODE);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Looks up the label views; showTaskData and onSaveInstanceState assume these fields are set.
	 */
	private void prepareFormViewData() {
		titleDetails = (TextView) findViewById(R.id.titleDetails);
		titleExtraData = (TextView) findViewById(R.id.titleExtraData);
		
		lblBusinessId = (TextView) findViewById(R.id.lblBusinessId);
		lblTag = (TextView) findViewById(R.id.lblTag);
		lblJoinedTasks = (TextView) findViewById(R.id.lblJoinedTasks);
		lblPriority = (TextView) findViewById(R.id.lblPriority);
		lblAuthCode = (TextView) findViewById(R.id.lblAuthCode);
		lblStatus = (TextView) findViewById(R.id.lblStatus);
		lblScheduledBegin = (TextView) findViewById(R.id.lblScheduledBegin);
		lblDueTime = (TextView) findViewById(R.id.lblDueTime);
		lblSummary = (TextView) findViewById(R.id.lblSummary);
		lblDispatcherComments = (TextView) findViewById(R.id.lblDispatcherComments);
		lblTextToSearch= (TextView) findViewById(R.id.lblTextToSearch);
		lblAddress = (TextView) findViewById(R.id.lblAddress);
		lblDistance = (TextView) findViewById(R.id.lblDistance);
		lblWorkOrder = (TextView) findViewById(R.id.lblWorkOrder);
		lblWorkOrderStep = (TextView) findViewById(R.id.lblWorkOrderStep);
		lblDepends = (TextView) findViewById(R.id.lblDepends);
	}
	
	private void prepareFormHeader() {
		layoutFormHeader = (LinearLayout) findViewById(R.id.layoutFormHeader);
		lblTitleFormHeader = (TextView) findViewById(R.id.lblTitleFormHeader);
		lblDescriptionFormHeader = (TextView) findViewById(R.id.lblDescriptionFormHeader);
	}
	
	/**
	 * Wires the edit, save, cancel and save-and-continue buttons and applies their translated
	 * labels.
	 */
	private void prepareFormEditButtons() {
		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GNATUtils.delayEnabledControl(v, 500);
				onClickEditButton();
			}
		});
		if (labelEditBtn != null)
			btnEdit.setText(labelEditBtn);

		btnSaveEdit = (Button) findViewById(R.id.btnSaveEdit);
		btnSaveEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GNATUtils.delayEnabledControl(v, 500);

				// The next-element preference is cleared before it is read, so
				// saveFinalizeAndExitTask receives an empty point type and, from the grid, a
				// successful save ends in btnFinalize's handler.
				setVariablesForNextPosition(null, false);
				saveFinalizeAndExitTask(task, settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.get(), false);
			}

		});
		if (labelSaveEditBtn != null)
			btnSaveEdit.setText(labelSaveEditBtn);

		btnCancelEdit = (Button) findViewById(R.id.btnCancelEdit);
		btnCancelEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GNATUtils.delayEnabledControl(v, 500);
				onClickCancelButton(v);
			}
		});
		if (labelCancelEditBtn != null)
			btnCancelEdit.setText(labelCancelEditBtn);

		btnSaveContinue = (Button) findViewById(R.id.btnSaveContinue);
		btnSaveContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GNATUtils.delayEnabledControl(v, 500);

				// Save-and-continue keeps the stored next-element preference, so a successful save
				// from the grid can pre-complete the task and move on.
				saveFinalizeAndExitTask(task, settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.get(), true);
			}
		});

		hideKeyboard(activity);
		if (labelSaveContinueBtn != null)
			btnSaveContinue.setText(labelSaveContinueBtn);
	}

	/**
	 * Hides the soft keyboard using the window token of the clearable_edit view, or of a detached
	 * View when none exists.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View v = activity.findViewById(R.id.clearable_edit);
		if (v == null) {
			v = new View(activity);
		}
		if (imm != null & v.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public void saveFinalizeAndExitTask(TaskPoint task, String pointType, boolean continueTask) {

		// onClickSaveButton returns true when the data was saved, so error here holds the success
		// flag; everything below needs a successful save from the grid.
		boolean error = onClickSaveButton();
		if (error && accessFromGridView) {

			// With a point type, a task that can be pre-completed is pre-completed at once for
			// save-and-continue; otherwise the user confirms first. Without continueTask nothing
			// else happens.
			if(pointType != null && !pointType.equals("")) {

				if (taskMgr.canPreCompleteTask(task.getBusinessId())) {
					if (continueTask) {
						prepareNextTaskAndShowPreCompletedToast(task, pointType);
					}

				} else {
					if (continueTask) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
						LayoutInflater inflater = LayoutInflater.from(this);
						View dialogLayout = inflater.inflate(R.layout.activity_dialog_two_buttons, null);
						builder.setView(dialogLayout);
						builder.setTitle(getResources().getString(R.string.dialog_confirm_complete_title));
						String message = getResources().getString(R.string.dialog_confirm_continue_messsage);
						builder.setMessage(message);
						builder.setCancelable(false);
						Button btnYes = (Button) dialogLayout.findViewById(R.id.btnYes);
						Button btnCancel = (Button) dialogLayout.findViewById(R.id.btnCancel);
						AlertDialog dialog = builder.show();
						// Confirming pre-completes using the stored next-element preference rather
						// than pointType.
						btnYes.setOnClickListener(view -> {
							prepareNextTaskAndShowPreCompletedToast(task, settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.get());
							dialog.dismiss();
						});

						btnCancel.setOnClickListener(view -> {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_confirm_complete_cancelation), Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						});
					}
				}
			} else {
				// Without a point type the task goes through the Finalize button's handler, with
				// its confirmation and state change.
				btnFinalize.callOnClick();
			}
		}
	}

	public void prepareNextTaskAndShowPreCompletedToast(TaskPoint task, String pointType) {
		// Proceeds when the state change succeeds or the task is already pre-completed; then the
		// next point type is stored, agile processing turned on and moving to the next task
		// allowed.
		if (setStatusTask(task, "pre_completed", null) || task.getState().equals("pre_completed")) {
			setVariablesForNextPosition(pointType, true);
			turnOnPermissionToMove();
			String text = getResources().getString(R.string.task_in_pre_completed_state,
					getBusinessId());
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * setVariablesForNextPosition("X", true) stores X and turns agile processing on; (null, false)
	 * clears the stored value and turns it off; a non-empty type with agil false is stored and
	 * then cleared.
	 */
	private void setVariablesForNextPosition(String pointType, boolean agil) {
		if (pointType != null && !pointType.equals("")) {
			settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.set(pointType);
		}

		if (!agil) {
			//limpiar preferencia
			settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.set("");
		}

		settings.CENTRALITY_AGIL_TASK_PROCESSING.set(agil);
	}

	// AQUI SE PASA DE MODO VER A EDITAR
	private void onClickEditButton() {
		/* Clean all local variables */
		this.localVariableMgr.cleanAllVariables();

		// Entering edit mode runs before the temporary copy is loaded. An existing temporary copy
		// is reused (for example after a restore); otherwise the persisted form is copied into the
		// temporary store first.
		setEditMode(true);
		resetValidationFlags();
		// Reload form
		if (formMgr.existsTempForm(formId)) {
			form = formMgr.getTempFormRecord(formId);
		}
		else {
			formMgr.copyFormToTempDB(formId, true);
			form = formMgr.getTempFormRecord(formId);
		}
		// Controls are bound to the temporary copy from here on; subform controls reload their
		// data from it.
		formInstance = getFormInstance(formId);
		reloadFormField();
		reloadListFormsField();

		// Only local task access defines the task tag variables used by expressions.
		if (accessFrom.equals("task")) {
			long taskId = taskMgr.getIdByBusinessId(task.getBusinessId());
			this.initLocalVariableTaskTags(taskId);
			this.initLocalVariableTaskTagsUnquote(taskId);
		}

		// Init expression
		if (!needRestore && !returnPrincipal) {
			// The init expression runs only for a fresh edit, not when values are being restored.
			executeInitExpression();
		}

		// After a state restore the saved control values overwrite what the temporary copy
		// produced.
		if (dataFields != null) {
			if (returnPrincipal) {
				loadFields();
			}
		}

		// Restore data is consumed once; the restore flags are cleared so the next edit starts
		// fresh.
		dataFields = null;
		needRestore = false;
		returnPrincipal = false;
		btnSaveContinue.setVisibility(View.GONE);
		// Save-and-continue appears only for the principal form in fast edit mode opened from the
		// grid.
		if (isInEditMode() && isPrincipalForm() && isInFastEditMode() && accessFromGridView) {
			btnSaveContinue.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Colours captions for the current mode and, while editing, fills empty automatic coordinate
	 * fields with the last location unless the user came back from picking coordinates on the map.
	 */
	private void reloadFieldsConfiguration() {
		if (editMode) {
			titleExtraData.setTextColor(getResources().getColor(R.color.GNATMobileFlatDarkColor));
		}
		else {
			titleExtraData.setTextColor(getResources().getColor(R.color.disabled_color));
		}
		
		for (int idx = 0; idx < layoutExtraData.getChildCount(); idx++) {
			
			if (layoutExtraData.getChildAt(idx) instanceof TextView) {
				TextView lbl = (TextView) layoutExtraData.getChildAt(idx);
				if (editMode) {
					lbl.setTextColor(getResources().getColor(R.color.GNATMobileFlatDarkColor));
				}
				else {
					lbl.setTextColor(getResources().getColor(R.color.disabled_color));
				}
			}
			
			// Button fields keep white text in both modes.
			if (layoutExtraData.getChildAt(idx) instanceof Button) {
				Button btn = (Button) layoutExtraData.getChildAt(idx);
				btn.setTextColor(getResources().getColor(R.color.color_white));
			}
			// In edit mode, empty automatic coordinate fields get the last known location
			if (editMode) {
				if (layoutExtraData.getChildAt(idx) instanceof ClearableEditTextCoordinates) {
					ClearableEditTextCoordinates et = (ClearableEditTextCoordinates) layoutExtraData.getChildAt(idx);
					if (et.getMode().equals("automatic") && et.getText().toString().length() == 0) {
						if (!backFromSelectCoordinatesManually) {
							et.setLastLocation();
						}
					}
				}
			}
		}
	}
	
	/**
	 * True when a next element for agile processing is stored in settings.
	 */
	private boolean hasNextElementForAgilTaskProcessing() {
		return (settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.get() != null &&
			!settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.get().equals(""));
	}

	/**
	 * Creates the task_tags variable at this form's level; the unquoted variant below differs in
	 * its text and in the last constructor flag.
	 */
	private void initLocalVariableTaskTags(long taskId){
		String taskTags = this.taskMgr.getTaskTagsForLocalVariable(taskId);
		LocalVariable userTaskTagsLocalVar = new LocalVariable(((FormDataActivity)this.activity).getFormLevel(), "task_tags", taskTags, true, false);
		this.app.getLocalVariableManager().createNestedVariable(userTaskTagsLocalVar);
	}

	private void initLocalVariableTaskTagsUnquote(long taskId){
		String taskTags = this.taskMgr.getTaskTagsForLocalVariableUnquote(taskId);
		LocalVariable userTaskTagsLocalVar = new LocalVariable(((FormDataActivity)this.activity).getFormLevel(), "task_tags_unquote", taskTags, true, true);
		this.app.getLocalVariableManager().createNestedVariable(userTaskTagsLocalVar);
	}

	/**
	 * Public entry for saving; outside edit mode it only logs and returns false.
	 */
	public boolean saveForm(View v) {
        boolean isSave=false;
		if (editMode) {
            this.isSave = false;
            isSave = onClickSaveButton();
		} else {
			Log.i("GNAT Mobile","No se puede guardar por que no se esta en modo edición.");
		}
        return isSave;
	}
	/**
	 * Validates every control and the form's SQL validations, then saves. Returns true only when
	 * saveFormData ran directly and succeeded.
	 */
	private boolean onClickSaveButton() {
        isSave = false;
        // Clearing focus first makes the focus listeners run their validation and action
        // expression for the field being typed in before values are read.
        View focus = getCurrentFocus();
        if(focus!=null) {
            focus.clearFocus();
        }
        // Task forms can only be saved while the task is started, stopped or pre-completed; any
        // other state, a missing task or a null state shows a toast and returns false.
        if("task".equals(accessFrom) || "remote_task".equals(accessFrom)) {
            try {
                TaskPoint taskPointToEdit = taskMgr.getTaskByBusinessId(task.getBusinessId());
                if (taskPointToEdit == null || taskPointToEdit.getState() == null || (! ("started".equals(taskPointToEdit.getState()) || "stopped".equals(taskPointToEdit.getState()) || "pre_completed".equals(taskPointToEdit.getState())))) {
                    Toast.makeText(this, "No se pudo guardar. La tarea se encuentra en un estado ("+((taskPointToEdit==null)?"tarea nula":(taskPointToEdit.getState()==null?"estado nulo":taskPointToEdit.getState()))+") en el que no permite modificar los atributos del formulario.", Toast.LENGTH_LONG).show();
                    return false;
                }
            }catch(ParseException e) {
                Log.e("FormDataActivity", "Error al obtener la tarea", e);
                Toast.makeText(this, "Ocurrió un error al procesar la tarea", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // The save expression runs before values are collected, so controls it changes are part of
        // what is saved.
        executeSaveExpression();
        LinkedHashMap<String,String> saveNewColumns = new LinkedHashMap<>();
		// Per-field checks fill saveNewColumns with field name to value, empty text becoming null,
		// and set errorRequired on the first failure without stopping, so every failing control
		// shows its error.
		boolean errorRequired = false;
		Iterator iteratorFields = extraFields.values().iterator();
		ExtraField extraField = null;
		boolean formatError;
		while (iteratorFields.hasNext()) {
			extraField = (ExtraField) iteratorFields.next();
			if (GNATUtils.isBasicClearableEditText(extraField.getRealField().getFieldType())) {
                // Separators are basic text types but have no input control at their index.
                if (extraField.getRealField().isSeparator()) {
                    continue;
                }
                ClearableEditText currentControl = (ClearableEditText) layoutExtraData.getChildAt(extraField.getControlPosition());
				boolean errorRegExp = GNATUtils.validateRegExp(extraField.getRealField().getRegexValidator(), currentControl.getText().toString());
				// validateMandatoryValue returns true when a required value is missing; a
				// mandatory field only counts as required while its control is visible.
				boolean errorMandatoryValue = GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE), currentControl.getText().toString());
				boolean errorTimeValue = false;
				boolean errorDateValue = false;
				boolean errorNegativeValue = GNATUtils.validateNegativeValue(extraField, currentControl);
				// Time and date text is checked only when non-empty; a value GNATUtils cannot
				// parse is an error.
				if ((extraField.getRealField().getFieldType().equals("time") || extraField.getRealField().getFieldType().equals("date")) && currentControl.getText() != null && ! currentControl.getText().toString().equals("")) {
					if (extraField.getRealField().getFieldType().equals("time") && GNATUtils.stringDisplayTimeToCalendar(currentControl.getText().toString()) == null) {
						errorTimeValue = true;
					}
					if (extraField.getRealField().getFieldType().equals("date") && GNATUtils.stringDisplayDateToCalendar(currentControl.getText().toString()) == null) {
						errorDateValue = true;
					}
				}
                // The first matching error wins: time, then date, then negative value, then
                // missing value, else the field's regex hint.
                if (errorRegExp || errorMandatoryValue || errorTimeValue || errorDateValue || errorNegativeValue) {
                    errorRequired = true;
                    if (errorTimeValue) {
                        currentControl.setError(getString(R.string.not_valid_time));
                    } else if (errorDateValue) {
                        currentControl.setError(getString(R.string.not_valid_date));
                    } else if (errorNegativeValue) {
                        currentControl.setError(getString(R.string.not_valid_single_negative_value));
                    } else {
                        currentControl.setError(((errorMandatoryValue) ? getString(R.string.control_required) : MessageFormat.format(getString(R.string.hint_required), extraField.getRealField().getHint())));
                    }
                } else {
                    // Dates are converted from display text to storage format; empty becomes null
                    // through the converter.
                    if (extraField.getRealField().getFieldType().equals("date")) {
                        String date = GNATUtils.calendarDateToString(GNATUtils.stringDisplayDateToCalendar((currentControl.getText().toString().equals("")) ? null : currentControl.getText().toString()));
                        saveNewColumns.put(extraField.getRealField().getFieldName(), date);
                    } else if (extraField.getRealField().getFieldType().equals("time")) {
                        saveNewColumns.put(extraField.getRealField().getFieldName(), (currentControl.getText().toString().equals("")) ? null : currentControl.getText().toString());
                    } else {
                        saveNewColumns.put(extraField.getRealField().getFieldName(), (currentControl.getText().toString().equals("")) ? null : currentControl.getText().toString());
                    }
                    currentControl.setError(null);
                }
			} else if (extraField.getRealField().getFieldType().equals("list_single_choice")) {
                // List, picture, signature and coordinate controls only check the mandatory rule.
                ClearableEditTextSpinner currentControl = (ClearableEditTextSpinner) layoutExtraData.getChildAt(extraField.getControlPosition());
				if (! GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE),currentControl.getText().toString())) {
                    saveNewColumns.put(extraField.getRealField().getFieldName(), (currentControl.getText().toString().equals(""))?null:currentControl.getText().toString());
                    currentControl.setError(null);
				} else {
					errorRequired = true;
					currentControl.setError(getString(R.string.control_required));
				}
			} else if (extraField.getRealField().getFieldType().equals("list_multi_choice")) {
                ClearableEditTextMultiSpinner currentControl = (ClearableEditTextMultiSpinner) layoutExtraData.getChildAt(extraField.getControlPosition());
				// Multi-choice checks and stores getValue rather than the visible text, and stores
				// null when the visible text is empty.
				if (! GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE),currentControl.getValue())) {
					saveNewColumns.put(extraField.getRealField().getFieldName(), (currentControl.getText().toString().equals(""))?null:currentControl.getValue());
                    currentControl.setError(null);
				} else {
					errorRequired = true;
					currentControl.setError(getString(R.string.control_required));
				}
            } else if (extraField.getRealField().getFieldType().equals("list_single_choice_with_search")) {
                ClearableEditTextSpinnerWithSearch currentControl = (ClearableEditTextSpinnerWithSearch) layoutExtraData.getChildAt(extraField.getControlPosition());
                if (! GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE),currentControl.getText().toString())) {
                    saveNewColumns.put(extraField.getRealField().getFieldName(), (currentControl.getText().toString().equals(""))?null:currentControl.getText().toString());
                    currentControl.setError(null);
                } else {
                    errorRequired = true;
                    currentControl.setError(getString(R.string.control_required));
                }
			} else if (extraField.getRealField().getFieldType().equals("picture")) {
                ClearableEditTextPicture currentControl = (ClearableEditTextPicture) layoutExtraData.getChildAt(extraField.getControlPosition());
				if (! GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE),currentControl.getText().toString())) {
					// A picture or signature control stores its image data, or null when it has
					// none.
					if (currentControl.existsPicture()) {
						saveNewColumns.put(extraField.getRealField().getFieldName(), currentControl.getPicture());
					} else {
						saveNewColumns.put(extraField.getRealField().getFieldName(), null);	
					}
                    currentControl.setError(null);
				} else {
					errorRequired = true;
					currentControl.setError(getString(R.string.control_required));
				}
			} else if (extraField.getRealField().getFieldType().equals("signature")) {
                ClearableEditTextSignature currentControl = (ClearableEditTextSignature) layoutExtraData.getChildAt(extraField.getControlPosition());
				if (! GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE),currentControl.getText().toString())) {
					if (currentControl.existsSignature()) {
						saveNewColumns.put(extraField.getRealField().getFieldName(), currentControl.getSignature());
					} else {
						saveNewColumns.put(extraField.getRealField().getFieldName(), null);
					}
                    currentControl.setError(null);
				} else {
					errorRequired = true;
					currentControl.setError(getString(R.string.control_required));	
				}
			} else if (extraField.getRealField().getFieldType().equals("coordinates_automatic")) {
                ClearableEditTextCoordinates currentControl = (ClearableEditTextCoordinates) layoutExtraData.getChildAt(extraField.getControlPosition());
				// Coordinates are read from the location data, not from the visible text.
				if (! GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE),currentControl.getLocationData())) {
					saveNewColumns.put(extraField.getRealField().getFieldName(), (currentControl.getLocationData().equals(""))?null:currentControl.getLocationData());
                    currentControl.setError(null);
				} else {
					errorRequired = true;
					currentControl.setError(getString(R.string.control_required));
				}
			} else if (extraField.getRealField().getFieldType().equals("coordinates")) {
                ClearableEditTextCoordinates currentControl = (ClearableEditTextCoordinates) layoutExtraData.getChildAt(extraField.getControlPosition());
				if (! GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE),currentControl.getLocationData())) {
					saveNewColumns.put(extraField.getRealField().getFieldName(),(currentControl.getLocationData().equals(""))?null:currentControl.getLocationData());
                    currentControl.setError(null);
				} else {
					errorRequired = true;
					currentControl.setError(getString(R.string.control_required));
				}
            } else if (extraField.getRealField().getFieldType().equals("form")) {
				// Cardinality "1" is a single subform control; any other cardinality is a FormList
				// of children.
				if (extraField.getRealField().getCardinality().equals("1")) {
                    ClearableEditTextForm currentControl = (ClearableEditTextForm) layoutExtraData.getChildAt(extraField.getControlPosition());
					if (! GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE),currentControl.getText().toString())) {
						// The stored value is the child form id, or null when no child is linked
						// (id 0).
						saveNewColumns.put(extraField.getRealField().getFieldName(), (currentControl.getFormChildId() == 0)?null:""+currentControl.getFormChildId());
                        currentControl.setError(null);
					} else {
						errorRequired = true;
						currentControl.setError(getString(R.string.control_required));
					}
					// A linked child whose own controls fail validation marks this field with the
					// subform error.
					if (currentControl.getText().toString().length() > 0 && ! GNATUtils.isValidInternalControls(activity,currentControl.getFormChildId())) {
						errorRequired = true;
						currentControl.setError(getString(R.string.error_subform_data));	
					}
				} else {
                    FormList currentControl = (FormList) layoutExtraData.getChildAt(extraField.getControlPosition());
					// The list's value is its child ids joined into one string; each child is then
					// checked for internal errors.
					if (! GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE),currentControl.getFormsChildsIdsValue())) {
						saveNewColumns.put(extraField.getRealField().getFieldName(),(currentControl.getFormsChildsIdsValue().equals(""))?null:currentControl.getFormsChildsIdsValue());
                        currentControl.setError(null, null);
					} else {
						errorRequired = true;
						currentControl.setError(getString(R.string.control_required),null);
					}
					// Valida los controles internos de cada subformulario y marca los que tienen error
					boolean[] errorsControlInSubForm = new boolean[currentControl.getFormsChildsIdsValue().length()];
					formatError = false;
					if (currentControl.getFormsChildsIdsValue().length() > 0) {
						int count = 0;
						// errorsControlInSubForm marks failing children in list order so the
						// FormList can highlight each of them.
						for (Long subFormIdSaved : currentControl.getFormsChildIds()) {
							if (! GNATUtils.isValidInternalControls(activity, subFormIdSaved)) {
								formatError = true;
								errorRequired=true;
								errorsControlInSubForm[count] = true;
							} else {
								errorsControlInSubForm[count] = false;
							}
							count++;
						}
						if (formatError) {
							currentControl.setError(getString(R.string.error_subform_data), errorsControlInSubForm);
						}
					}
				}
			} else if (extraField.getRealField().getFieldType().equals("boolean")) {
                BooleanCheckBox currentControl = (BooleanCheckBox) layoutExtraData.getChildAt(extraField.getControlPosition());
					// Checkboxes store their string value, or null when it is null or empty.
					if (! GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE),currentControl.getStringValue())) {
						saveNewColumns.put(extraField.getRealField().getFieldName(),(currentControl.getStringValue() == null || currentControl.getStringValue().equals(""))?null:currentControl.getStringValue());
                        currentControl.setError(null);
					} else {
						errorRequired = true;
						currentControl.setError(getString(R.string.control_required));
					}
			}
		}
		
		// SQL validations run only when every field passed, at most once per edit cycle, and not
		// while a previous result dialog is pending.
		if (! errorRequired) {
			// Ejecuta las restricciones y muestra la advertencia
			ArrayList<FormValidation> listValidations = formInstance.getValidations();
            boolean hasErrorSQL = false;
			if (listValidations != null && listValidations.size() > 0 && !validationsExecuted && ! validationDialogShown) {
                ArrayList<ErrorValidation> listErrors = new ArrayList<>();
				Iterator<FormValidation> iterator = listValidations.iterator();
				LinkedHashMap<String, LocalAndGlobalVariable> vars = new LinkedHashMap<>();
				// Global and local variables are merged into one map for template substitution.
				vars.putAll(GNATUtils.addLinkedHashMaps(globalVariablesMgr.getLinkedHashMapFromGlobalVariables(),localVariableMgr.getLinkedHashMapFromLocalVariables()));
				while (iterator.hasNext()) {
                    boolean result = false;
                    FormValidation formValidation = iterator.next();
                    // Variables are substituted first, then field values from saveNewColumns, with
                    // form.getColumns for fields not in the map.
                    String template = GNATUtils.parseTemplateStringWithVariables(formValidation.getPredicate(),vars, false);
					String predicate = GNATUtils.parseTemplateStringWithVars(template, saveNewColumns, form.getColumns());
					try {
						if (db != null) {
							// The predicate is run as "SELECT predicate"; it passes only when the
							// first row's first column is 1, so 0, NULL or no row fails.
							String query = "SELECT " + predicate;
							Log.d("GNAT Mobile", "validation: " + template);
							Cursor cu = db.rawQuery(query, null);
							if (cu.moveToFirst() && cu.getInt(0) == 1) {
								result = true;
							}
							Log.d("GNAT Mobile", "validation result: " + result + "---> " + query);
							cu.close();
						}
					} catch(SQLiteException e) {
						e.printStackTrace();
						hasErrorSQL = true;
					}
					// A failing predicate adds its message, templated the same way; once an SQL
					// error occurs no further failures are collected.
					if (! result && ! hasErrorSQL) {
						String message = GNATUtils.parseTemplateStringWithVariables(formValidation.getMessage(), vars, false);
						message = GNATUtils.parseTemplateStringWithVars(message, saveNewColumns, form.getColumns());
						listErrors.add(new ErrorValidation(formValidation.isWarning(),message));
					}
				}
				// Marked executed even when the dialog appears, so the next save does not run the
				// predicates again.
				validationsExecuted=true;
                // Without failures and SQL errors saving proceeds. Otherwise a dialog lists them
                // and saving is blocked: if all entries are warnings, OK unblocks it, and pressing
                // save again skips the predicates and saves; if any entry is an error, save
                // reshows this dialog.
                if (listErrors.size() <= 0 && ! hasErrorSQL) {
					canBeSaved = true;
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
					alertDialogBuilder.setTitle(R.string.validation_title_dialog);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setNeutralButton(R.string.default_buttons_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK only lifts the block when no entry was an error.
							if (! validationDialogShownHasError) {
								canBeSaved = true;
								validationDialogShown = false;
							}
						}
					});
					final ScrollView scrollView = new ScrollView(activity);
					final LinearLayout layout = new LinearLayout(activity);
					layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setPadding(15, 10, 15, 10);
					scrollView.addView(layout);
					for (ErrorValidation errorValidation : listErrors) {
						StringBuilder sb = new StringBuilder();
						LinearLayout linearLayout = new LinearLayout(activity);
						// Warnings get the alert icon and errors get the delete icon; any error
						// sets validationDialogShownHasError.
						if (errorValidation.isWarning()) {
							ImageView iconErrorView = new ImageView(activity);
							// mutate gives this dialog its own drawable state, so the filter does
							// not tint other users of the system icon; the matrix inverts red,
							// green and blue and keeps alpha.
							Drawable warningErrorValidationDrawable = activity.getResources().getDrawable(android.R.drawable.ic_dialog_alert).mutate();
							float[] mat = {
									-1, 0, 0, 0, 255,
									0, -1, 0, 0, 255,
									0, 0, -1, 0, 255,
									0, 0, 0, 1, 0,
							};
							ColorMatrixColorFilter filter = new ColorMatrixColorFilter(mat);
							warningErrorValidationDrawable.setColorFilter(filter);
							iconErrorView.setImageDrawable(warningErrorValidationDrawable);
							linearLayout.addView(iconErrorView);
						} else {
							ImageView iconErrorView = new ImageView(activity);
							iconErrorView.setImageResource(android.R.drawable.ic_delete);
							linearLayout.addView(iconErrorView);
							validationDialogShownHasError = true;
						}
						sb.append(errorValidation.getMessage()).append("\n");
						TextView tvInflate = new TextView(activity);
						tvInflate.setPadding(5, 5, 5, 5);
						tvInflate.setTextSize(18);
						tvInflate.setText(sb);
						linearLayout.addView(tvInflate);
						layout.addView(linearLayout);
					}
					// An SQL failure adds a generic error row and counts as an error.
					if (hasErrorSQL) {
						LinearLayout errorRow = new LinearLayout(activity);
						ImageView iconError = new ImageView(activity);
						iconError.setImageResource(android.R.drawable.ic_delete);
						errorRow.addView(iconError);
						TextView tvParcial = new TextView(activity);
						tvParcial.setPadding(5, 5, 5, 5);
						tvParcial.setTextSize(18);
						tvParcial.setText(R.string.exception_message_validation);
						errorRow.addView(tvParcial);
						layout.addView(errorRow);
						validationDialogShownHasError = true;
					}
					alertDialogBuilder.setView(scrollView);
					validationAlertDialog = alertDialogBuilder.create(); 
					validationAlertDialog.show();
					final Button btnCancelar = validationAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
					LinearLayout.LayoutParams paramsCancelar = new LinearLayout.LayoutParams(
					        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					paramsCancelar.setMargins(0, 0, 0, 0);
					btnCancelar.setLayoutParams(paramsCancelar);
					// Both flags stop the save below until the user dismisses the dialog.
					validationDialogShown = true;
					canBeSaved = false;
				}
			} else if (validationsExecuted && validationDialogShown && validationDialogShownHasError) {
				// Pressing save while errors remain just shows the previous dialog again.
				validationAlertDialog.show();
			}
			
			if (canBeSaved && ! validationDialogShown) {
				// Saving a principal remote form sends it, so the user confirms first; in that
				// case this method returns false and the dialog's click records the result in
				// isSave.
				if (accessFrom.equals("remote_form") && isPrincipalForm()) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
					alertDialogBuilder.setTitle(R.string.btn_edit_save);
					alertDialogBuilder.setMessage("Al guardar los datos serán enviados. ¿Esta seguro que quiere guardar?");
					alertDialogBuilder.setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isSave=saveFormData(saveNewColumns);
						}
					});
					alertDialogBuilder.setNeutralButton(R.string.default_buttons_no, null);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					Button btnGuardar = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					Button btnCancelar = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
					LinearLayout.LayoutParams paramsAceptar = new LinearLayout.LayoutParams(
					        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2);
					paramsAceptar.setMargins(0, 0, 0, 0);
					btnGuardar.setLayoutParams(paramsAceptar);
					btnCancelar.setLayoutParams(paramsAceptar);
				} else {
					isSave=saveFormData(saveNewColumns);
				}
			}
		} else {
			// Field errors only show a centred toast; the controls already carry their messages.
			Toast toast = Toast.makeText(getApplicationContext(), R.string.task_save_error, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
            toast.show();

		}

        return isSave;
	}

    /**
     * Runs the form's save expression against the current control values; empty or null
     * expressions are skipped.
     */
    private void executeSaveExpression() {
        String actionExpression = formInstance.getSaveExpression();
        if (actionExpression != null && actionExpression.length() > 0) {
            ActionExpression.processFieldActionExpression(actionExpression, getActualDataControlsForm(), form.getColumns(), layoutExtraData, extraFields, listButtonActionExpression, activity);
        }
    }

    /**
     * Runs the form's init expression against the current values; it is skipped and logged when
     * formInstance is not loaded.
     */
    private void executeInitExpression() {
        if (formInstance != null) {
            String actionExpression = formInstance.getInitExpression();
            if (actionExpression != null && actionExpression.length() > 0) {
                ActionExpression.processFieldActionExpression(actionExpression, getActualDataControlsForm(), form.getColumns(), layoutExtraData, extraFields, listButtonActionExpression, activity);
            }
        } else {
            Log.w("GNAT Mobile", "no se ejecutó el initExpression debido a formInstance NULL durante executeInitExpression");
        }
    }

    /**
     * Guarda en la base de datos temporal cada campo extra del formulario con los datos ingresados. Si el formulario
     * esta asociado a una tarea, o es el formulario cabecera, es resguardado en forma definitiva
     * en la base de datos. Además se actualiza el estado de la tarea luego de pre-procesar la sentencia SQL
     * de las acciones de la tarea. Luego de ello, se retorna a la activdad anterior.
     *
     * @param globalColumns Contiene todos los campos del formulario con datos ingresados por el usuario.
     *                      La clave y el valor de cada elemento representan
     *                      el nombre de la columna y el valor ingresado en la base de datos respectivamente.
     * @return Verdadero si se pudo guardar la información ingresada en los campos del formulario en la base de datos.
     */
    private boolean saveFormData(final LinkedHashMap<String, String> globalColumns) {
        Log.i("GNAT Mobile", "saveFormData()");
        // Values go into the temporary copy first.
        boolean success = formInstance.updateTempFormData(this.form.getId(), globalColumns);

        // Except for a task in return_to_sender, success is decided by the temporary form's
        // integrity check rather than by the update result.
        if (accessFrom.equals("remote_form") || !this.task.getState().equals("return_to_sender"))
            success = formMgr.isValidTempForm(this.formId);

        // A valid temporary form is marked validated; an invalid one shows a blocking integrity
        // error and nothing further is saved.
        if (success) {
            success = formMgr.setValidatedTempForm(form.getId());
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
            alertDialogBuilder.setTitle(R.string.dialog_error_integrity);
            alertDialogBuilder.setMessage(R.string.dialog_error_integrity_msg);
            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.setNeutralButton(R.string.default_buttons_ok, null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            button.setLayoutParams(layoutParams);
        }

        FormRecord rec = null;

        // The owning record is the remote form's for remote forms and the task's otherwise.
        if (success) {
            if (!accessFrom.equals("task") && !accessFrom.equals("remote_task"))
                rec = this.remoteForm.getFormRecord();
            else
                rec = this.task.getRecord();

            Log.i("GNAT Mobile", "rec == null: " + (rec == null));

            // Marking the record validated is what enables the Finalize button in
            // showTaskActionsButtons.
            rec.setHasBeenValidated(true);

            // Only the principal form's values are copied into the owning record's columns.
            if (formMgr.isPrincipalForm(form.getId(), accessFrom)) {
                rec.setColumnsData(globalColumns);
            }


            // The current control values become each field's saved value, which cancelFormData
            // restores after a later cancelled edit.
            for (ExtraField ef : extraFields.values()) {
                if (GNATUtils.isBasicClearableEditText(ef.getRealField().getFieldType())) {
                    if (!ef.getRealField().isSeparator()) {
                        ef.setRealValue(((ClearableEditText)layoutExtraData.getChildAt(ef.getControlPosition())).getText().toString());
                    }
                } else if (ef.getRealField().getFieldType().equals("list_single_choice")) {
                    ef.setRealValue(((ClearableEditTextSpinner)layoutExtraData.getChildAt(ef.getControlPosition())).getText().toString());
                } else if (ef.getRealField().getFieldType().equals("list_multi_choice")) {
                    ef.setRealValue(((ClearableEditTextMultiSpinner)layoutExtraData.getChildAt(ef.getControlPosition())).getText().toString());
                } else if (ef.getRealField().getFieldType().equals("list_single_choice_with_search")) {
                    ef.setRealValue(((ClearableEditTextSpinnerWithSearch)layoutExtraData.getChildAt(ef.getControlPosition())).getText().toString());
                } else if (ef.getRealField().getFieldType().equals("picture")) {
                    ef.setRealValue(((ClearableEditTextPicture)layoutExtraData.getChildAt(ef.getControlPosition())).getPicture());
                } else if (ef.getRealField().getFieldType().equals("signature")) {
                    ef.setRealValue(((ClearableEditTextSignature)layoutExtraData.getChildAt(ef.getControlPosition())).getSignature());
                } else if (ef.getRealField().getFieldType().equals("coordinates_automatic")) {
                    ef.setRealValue(((ClearableEditTextCoordinates)layoutExtraData.getChildAt(ef.getControlPosition())).getLocationData());
                } else if (ef.getRealField().getFieldType().equals("coordinates")) {
                    ef.setRealValue(((ClearableEditTextCoordinates)layoutExtraData.getChildAt(ef.getControlPosition())).getLocationData());
                } else if (ef.getRealField().getFieldType().equals("form")) {
                    if (ef.getRealField().getCardinality().equals("1")) {
                        ClearableEditTextForm cetf = ((ClearableEditTextForm)layoutExtraData.getChildAt(ef.getControlPosition()));
                        String value = "";
                        if (cetf.getFormChildId() != 0) { //new value
                            value = cetf.getFormChildId() + "";
                        }

                        ef.setRealValue(value);
                    } else {
                        FormList fl = ((FormList)layoutExtraData.getChildAt(ef.getControlPosition()));
                        ef.setRealValue(fl.getFormsChildsIdsValue());
                        // The list is refreshed after its saved value is recorded.
                        fl.refresh();
                    }
                } else if (ef.getRealField().getFieldType().equals("boolean")) {
                    ef.setRealValue(((BooleanCheckBox)layoutExtraData.getChildAt(ef.getControlPosition())).getStringValue());
                }
            }
        }

        if (success && canBeSaved) {
            // Leaving edit mode first lets the finish in executeCloseActivity go through without
            // the unsaved-edit warning.
            setEditMode(false);

            // Only the principal form logs a task update or completes the remote form, and moves
            // the whole temporary tree into the real database.
            if (formMgr.isPrincipalForm(form.getId(), accessFrom)) {
                if (accessFrom.equals("task") || accessFrom.equals("remote_task")) {
                    // A task in return_to_sender gets no update activity entry.
                    if (!task.getState().equals("return_to_sender"))
                        taskMgr.insertTaskActivity(new TaskManager.TaskActivityTableData(
                            task.getId(),
                            "task_update",
                            null,
                            null,
                            null,
                            GNATUtils.getActualPointLocation(activity)));
                } else {
                    formMgr.updateStatusRemoteFormById(this.remoteForm.getId(), "completed", true);
                }

                // On a successful persist the form and definition are reloaded from the real store
                // and every temporary form is cleared.
                success = formMgr.persistTempFormToRealDB(formId);

                if (success) {
                    Log.i("GNAT Mobile", "entro a eliminar los datos de la base temporal");
                    this.form = formMgr.getFormRecord(this.form.getId());
                    this.formInstance = getFormInstance(this.form.getId());

                    formMgr.clearTempForms();
                }

                // Subform lists reload so they show the persisted children.
                reloadListFormsField();

                needRestore = false;
            }

            // Set to false when a confirmation dialog takes over closing the screen.
            boolean accessFromOk = true;

            if (accessFrom.equals("task") || accessFrom.equals("remote_task")) {
                // The action expression decides a new task state after saving, with variables
                // substituted first and then field values.
                String expAction = formInstance.getActionExpression();

                // Se preprocesa la expresión para el estado de una tarea.

                if (expAction != null && expAction.length() > 0) {
                    String exp;

                    LinkedHashMap<String, LocalAndGlobalVariable> lhmgv = new LinkedHashMap<>();

                    lhmgv.putAll(GNATUtils.addLinkedHashMaps(this.globalVariablesMgr.getLinkedHashMapFromGlobalVariables(),
                        this.localVariableMgr.getLinkedHashMapFromLocalVariables()));

                    exp = GNATUtils.parseTemplateStringWithVariables(expAction, lhmgv, false); //Primero las variables generales y locales
                    exp = GNATUtils.parseTemplateStringWithVars(exp, globalColumns, form.getColumns());//luego las de campos

                    // The first column of "SELECT expression" is the new state; no row or an SQL
                    // error leaves "to_nothing". Only "return_to_sender" is acted upon.
                    String newStatus = "to_nothing";
                    try {
                        String strSql;
                        if (db != null) {
                            strSql = "SELECT " + exp;
                            Cursor c = db.rawQuery(strSql, null);
                            String col0 = "to_nothing";
                            if (c.moveToFirst()) {
                                col0 = c.getString(0);
                            }
                            newStatus = col0;
                            c.close();
                        }
                    } catch (SQLiteException exc) {
                        exc.printStackTrace();
                    }

                    if ("return_to_sender".equals(newStatus)) {
                        // If other tasks are joined to this one, the user must confirm; confirming
                        // deletes the joins, applies the state and closes. Without joined tasks
                        // the state is applied directly.
                        ArrayList<String> joinedTasksBID = taskMgr.getBusinessIdsJoinedTasks(this.task);

                        if (!joinedTasksBID.isEmpty()) {
                            StringBuilder sb = new StringBuilder();
                            for (String bid : joinedTasksBID) {
                                sb.append("\n- ").append(bid);
                            }

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
                            alertDialogBuilder.setTitle(R.string.warning);
                            alertDialogBuilder.setMessage(MessageFormat.format(getString(R.string.msg_dialog_joined_tasks_return_to_sender), sb.toString()));

                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                            alertDialogBuilder.setPositiveButton(R.string.default_buttons_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            db.delete("joined_task", "leader_task_id = ?", new String[]{task.getId() + ""}); // Borra las tarea unidas

                                            setStatusTask(task, "return_to_sender", null);
                                            executeCloseActivity();
                                        }
                                    });
                            // Closing is left to the dialog's button.
                            accessFromOk = false;
                            alertDialogBuilder.show();
                        } else {
                            setStatusTask(task, "return_to_sender", null);
                        }
                    }
                }
            }

            if (accessFromOk) {
                executeCloseActivity();
            }
        }

        return success;
    }

    /**
     * Retorna a la pestaña anterior luego de guardar los datos.
     */
    private void executeCloseActivity() {
        // Remote forms and subforms return RESULT_OK to their caller and close; a principal task
        // form stays open in view mode. The saving toast is shown in every case.
        if (accessFrom.equals("remote_form") || !formMgr.isPrincipalForm(form.getId(), accessFrom)) {
            Intent i = activity.getIntent();
            activity.setResult(Activity.RESULT_OK, i);
            activity.finish();
        }

        Toast.makeText(getApplicationContext(), R.string.task_saving,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Retorna a la pestaña anterior cuando se presiona el botón de cancelación de edición.
     * Previamente se notifica la acción.
     *
     * @param v View seleccionada
     */
    private void onClickCancelButton(View v) {
        // Cancelling also drops any stored next element and agile processing.
        setVariablesForNextPosition(null, false);
        String msg = null;

        // The warning text depends on what is being cancelled: a principal remote form, a
        // principal task form, or a subform.
        if (accessFrom.equals("remote_form") && isPrincipalForm())
            msg = getString(R.string.msg_cancel_edition_remote_form);
        else if ((accessFrom.equals("task") || accessFrom.equals("remote_task")) && isPrincipalForm())
            msg = getString(R.string.msg_cancel_edition_task);
        else
            msg = getString(R.string.msg_cancel_edition_form);

        if (msg != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);

            View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_dialog_two_buttons, null);
            dialogBuilder.setView(layout);

            final Button btnYes = layout.findViewById(R.id.btnYes);
            Button btnCancel = layout.findViewById(R.id.btnCancel);

            dialogBuilder.setTitle(R.string.btn_edit_cancel);

            dialogBuilder.setMessage(msg);

            final android.app.AlertDialog cancelDialog = dialogBuilder.show();
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming restores the saved values; from the grid the principal form also
                    // closes.
                    cancelFormData(true);
                    cancelDialog.dismiss();

                    if (accessFromGridView) {
                        moveBackToGridView();
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelDialog.dismiss();
                }
            });
        }
    }

    /**
     * Vuelve a los datos anteriores para cada campo del formulario cuando se salió del modo de edición.
     */
    private void cancelFormData(boolean showMessage) {
        // Leaves edit mode and puts each control back to its last saved value from the ExtraField
        // entries.
        setEditMode(false);

        for (ExtraField ef: extraFields.values()) {
            if (GNATUtils.isBasicClearableEditText(ef.getRealField().getFieldType())) {
                if (!ef.getRealField().isSeparator()) {
                    ((ClearableEditText)layoutExtraData.getChildAt(ef.getControlPosition())).setText(ef.getRealValue());
                }
            } else if (ef.getRealField().getFieldType().equals("list_single_choice")) {
                ((ClearableEditTextSpinner)layoutExtraData.getChildAt(ef.getControlPosition())).setText(ef.getRealValue());
            } else if (ef.getRealField().getFieldType().equals("list_multi_choice")) {
                ClearableEditTextMultiSpinner spinnerMulti = ((ClearableEditTextMultiSpinner)layoutExtraData.getChildAt(ef.getControlPosition()));

                LinkedList<String> itemsList = new LinkedList<String>();

                // Multi-choice items come from the field's regex validator split on "|", and the
                // saved value is split on ", " to preselect; for example items "A|B|C" with value
                // "A, C" preselect A and C.
                if (ef != null && ef.getRealField() != null && ef.getRealField().getRegexValidator() != null) {
                    itemsList = new LinkedList<String>(Arrays.asList(ef.getRealField().getRegexValidator().split("\\|")));
                }

                LinkedList<String> defaultValue = ef.getRealValue() == null ? new LinkedList<String>()
                        : new LinkedList<String>(Arrays.asList(ef.getRealValue().split(", ")));
                spinnerMulti.setItems(itemsList, defaultValue, new ClearableEditTextMultiSpinner.MultiSpinnerListener() {
                    public void onItemSelected(boolean[] selected) {
                    }
                });
            } else if (ef.getRealField().getFieldType().equals("list_single_choice_with_search")) {
                ((ClearableEditTextSpinnerWithSearch)layoutExtraData.getChildAt(ef.getControlPosition())).setText(ef.getRealValue());
            } else if (ef.getRealField().getFieldType().equals("picture")) {
                ((ClearableEditTextPicture)layoutExtraData.getChildAt(ef.getControlPosition())).setPicture(ef.getRealValue());
            } else if (ef.getRealField().getFieldType().equals("signature")) {
                ((ClearableEditTextSignature)layoutExtraData.getChildAt(ef.getControlPosition())).setSignature(ef.getRealValue());
            } else if (ef.getRealField().getFieldType().equals("coordinates_automatic")) {
                ((ClearableEditTextCoordinates)layoutExtraData.getChildAt(ef.getControlPosition())).setLatLon(ef.getRealValue());
            } else if (ef.getRealField().getFieldType().equals("coordinates")) {
                ((ClearableEditTextCoordinates)layoutExtraData.getChildAt(ef.getControlPosition())).setLatLon(ef.getRealValue());
            } else if (ef.getRealField().getFieldType().equals("form")) {
                // A single subform gets its text back; a list gets its saved child ids and is
                // redrawn.
                if (ef.getRealField().getCardinality().equals("1")) {
                    ((ClearableEditTextForm)layoutExtraData.getChildAt(ef.getControlPosition())).setText(ef.getRealValue());
                } else {
                    FormList fl = ((FormList)layoutExtraData.getChildAt(ef.getControlPosition()));
                    fl.setFormsChildIds(ef.getRealValue());
                    fl.refresh(true);
                }
            } else if (ef.getRealField().getFieldType().equals("boolean")) {
                ((BooleanCheckBox)layoutExtraData.getChildAt(ef.getControlPosition())).setChecked(ef.getRealValue());
            }
        }

        // The next save starts validation from scratch.
        resetValidationFlags();

        // Cancelling the principal form discards every temporary form and reloads from the real
        // store; list entries whose form no longer exists are dropped, and single subform controls
        // are disabled.
        if (formMgr.isPrincipalForm(form.getId(), accessFrom)) {
            needRestore = false;
            formMgr.clearTempForms();

            this.form = formMgr.getFormRecord(this.formId);
            this.formInstance = getFormInstance(this.formId);

            for (ExtraField ef : extraFields.values()) {
                if (ef.getRealField().getFieldType().equals("form")) {
                    if (!ef.getRealField().getCardinality().equals("1")) {
                        FormList fl = ((FormList)layoutExtraData.getChildAt(ef.getControlPosition()));

                        for (Long id: fl.getFormsChildIds()) {
                            if (!formMgr.existsForm(id))
                                fl.deleteForm(id);
                        }

                        fl.refresh();
                    } else {
                        if (ef.getRealField().getCardinality().equals("1")) {
                            ClearableEditTextForm cetf = ((ClearableEditTextForm)layoutExtraData.getChildAt(ef.getControlPosition()));
                            cetf.setEnabled(false);
                        }
                    }
                }
            }
        }

        // Remote forms and subforms delete the data of this try and return RESULT_CANCELED with
        // the control position and id, so the parent's onActivityResult can unlink a child that
        // was never saved.
        if (accessFrom.equals("remote_form") || !formMgr.isPrincipalForm(formId, accessFrom)) {
            formMgr.deleteDataFromLastCanceledTry(formId);
            Intent i = new Intent();
            i.putExtra("CONTROL_POSITION", this.bundle.getInt("CONTROL_POSITION"));
            i.putExtra("ID", this.bundle.getLong("ID"));

            setResult(Activity.RESULT_CANCELED, i);
            activity.finish();
        }

        if (showMessage) {
            Toast.makeText(getApplicationContext(), R.string.restoring_data, Toast.LENGTH_SHORT).show();
        }

        // The principal form also deletes the remote form linked to this form id and clears all
        // local variables.
        if (formMgr.isPrincipalForm(formId, accessFrom)) {
            formMgr.deleteRemoteFormByFormId(formId);
            localVariableMgr.cleanAllVariables();
        }
    }

    /**
     * Muestra GridView de formularios
     */
    private void moveBackToGridView() {
        // Closes only the principal form; a subform is already closed by cancelFormData.
        if (formMgr.isPrincipalForm(this.form.getId(), accessFrom)) {
            activity.finish();
        }
    }

    /**
     * Prepara los botones de estados (acciones) de una tarea.
     */
    private void prepareFormActionsButtons() {
        // Finds the state buttons and wires each to its state change; Reject opens the reason
        // dialog instead.
        this.layoutActionsButtons = findViewById(R.id.layoutActionsButtons);
        this.buttonsOptionsTask = findViewById(R.id.buttonsOptionsTask);
        this.btnAccept = findViewById(R.id.btnAccept);

        this.setActionToButton(btnAccept, "accepted", getString(R.string.msg_accept_task));

        if (this.labelAcceptBtn != null)
            this.btnAccept.setText(labelAcceptBtn);

        this.btnStart = findViewById(R.id.btnStart);
        this.setActionToButton(btnStart, "started", getString(R.string.msg_start_task));

        if (this.labelStartBtn != null)
            this.btnStart.setText(this.labelStartBtn);

        this.btnFinalize = findViewById(R.id.btnFinalize);
        this.setActionToButton(this.btnFinalize, "completed", getString(R.string.msg_finalize_task));

        if (this.labelFinalizeBtn != null)
            this.btnFinalize.setText(this.labelFinalizeBtn);

        this.btnReject = findViewById(R.id.btnReject);

        this.btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GNATUtils.delayEnabledControl(v, 500);
                rejectedTaskDialog();
            }
        });

        if (this.labelRejectBtn != null)
            this.btnReject.setText(this.labelRejectBtn);

        this.btnStop = findViewById(R.id.btnStop);
        this.setActionToButton(this.btnStop, "stopped", getString(R.string.msg_suspend_task));

        if (this.labelStopBtn != null)
            this.btnStop.setText(this.labelStopBtn);

            // The remote comment button is wired here but made visible by showTaskData only for
            // pre-completed tasks in agile processing.
            this.btnRemoteComment = findViewById(R.id.btnRemoteComment);

            this.btnRemoteComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addCommentDialog();
                }
            });

            this.layoutTxtInformation = findViewById(R.id.layoutTextInformation);
            this.txtInformation = findViewById(R.id.lblTextInformation);
    }

	/**
	 * Set listener that changes the task state to taskStatus. Displays the stop
	 * dialog if configuration forces a stop reason (taskStatus == stopped), and
	 * asks for confirmation before completing. Show parameterized message, if given.
	 */
	private void setActionToButton(Button b, final String taskStatus, final String showMessage) {
		// Click handling order: a stop with forced reason opens the reason dialog; completing
		// opens a confirmation unless coming from the grid, where it finalizes directly; any other
		// state is applied at once, and on success the screen is redrawn and the message shown
		// with the business id.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				GNATUtils.delayEnabledControl(v, 500);
				if(taskStatus.equals("stopped") && settings.CENTRALITY_STOP_TASK_FORCE_REASON.get().booleanValue()) {
					stopTaskDialog();
				}else{
					if ("completed".equals(taskStatus)||"pre_completed".equals(taskStatus)) {
						//controlar si está habilitado para preCompletar del lado del cliente y la tarea se abrió desde la ventana de tareas(grilla)
						if(accessFromGridView && "completed".equals(taskStatus)) {
							finalizeTask(showMessage);
						}else {
							//Show a confirmation dialog
							AlertDialog.Builder builder = new AlertDialog.Builder(FormDataActivity.this, R.style.CustomRoundAlertDialog);
							View view = LayoutInflater.from(FormDataActivity.this).
									inflate(R.layout.activity_dialog_two_buttons, null);
							builder.setView(view);
							builder.setTitle(getResources().getString(R.string.dialog_confirm_complete_title));
							builder.setMessage(getResources().getString(R.string.dialog_confirm_complete_messsage));
							builder.setCancelable(false);
							Button btnAccept = view.findViewById(R.id.btnYes);
							Button btnCancel = view.findViewById(R.id.btnCancel);
							final AlertDialog alertDialog = builder.show();
							// Confirming runs finalizeTask, which may pre-complete instead of
							// complete.
							btnAccept.setOnClickListener(v1 -> {
								finalizeTask(showMessage);
								alertDialog.dismiss();
							});
							btnCancel.setOnClickListener(v1 -> {
								Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.dialog_confirm_complete_cancelation),
										Toast.LENGTH_SHORT).show();
								alertDialog.dismiss();
							});

						}
					} else{
						if(setStatusTask(task, taskStatus, null)) {
							//Refresh activity
							refreshActivity(true);
							if(showMessage != null){
								String text = MessageFormat.format(showMessage, task.getBusinessId());
								Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Finaliza la tarea y muestra un mensaje, si se lo especifica
	 * @param showMessage
	 */
	private void finalizeTask(String showMessage) {
		// From the grid a task that may be pre-completed is pre-completed; otherwise it is
		// completed. Either success redraws, shows the message and allows moving to the next task,
		// and the screen closes even if the change failed.
		if ( taskMgr.canPreCompleteTask(task.getBusinessId()) && accessFromGridView) {
			if (setStatusTask(task, "pre_completed", null)) {
				refreshActivity(true);
				if (showMessage != null) {
					String text = MessageFormat.format(showMessage, task.getBusinessId());
					Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
				}
				turnOnPermissionToMove();
			}
		} else {
			if (setStatusTask(task, "completed", null)) {
				refreshActivity(true);
				if (showMessage != null) {
					String text = MessageFormat.format(showMessage, task.getBusinessId());
					Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
				}
				turnOnPermissionToMove();
			}
		}		
		activity.finish();
	}

	/** Display dialog to add remote comment. */
	private void addCommentDialog() {
		// Non-cancellable dialog prefilled with the task's current remote comment; accepting
		// stores the edited text, and the result is only logged.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(R.string.change_task_state_dialog_comment));
		// Set up the input
		final EditText input = new EditText(this);
		// Load current remote comments
		String remoteComments = taskMgr.getRemoteComment(task.getId());
		input.setText(remoteComments);
		//Change EditText input type to multiline
		input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// Three visible lines of multi-line input.
		input.setSingleLine(false);
		input.setLines(3);
		input.setMaxLines(3);
		builder.setView(input);
		// Set up the buttons
		builder.setPositiveButton(getResources().getString(R.string.btn_accept),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean remoteComment = taskMgr.addRemoteComment(task.getId(), input.getText().toString());
				if(remoteComment){
					Log.d("GNAT Mobile", "Comentario agregado");
				}else {
					Log.d("GNAT Mobile", "El comentario no pudo ser agregado");
				}
			}
		});
		// Neutral
		builder.setNeutralButton(getResources().getString(R.string.btn_edit_cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

		Button btnAccept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		//Custom buttons sizes (It makes "wrap_content" work)
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
		params.setMargins(0,0,0,0);
		btnAccept.setLayoutParams(params);
		btnNeutral.setLayoutParams(params);

	}

	/** Grants the application permission to move to the next task. */
	private void turnOnPermissionToMove() {
		// Allows the application to move on to the next task after a completion or pre-completion.
		OsmandApplication app = ((OsmandApplication) getApplication());
		app.setPermissionToMoveToNext(true);
	}

	/**
	 * Edit stays available for remote forms, and for tasks whose state is none of assigned,
	 * accepted, stopped, rejected, completed or return_to_sender, such as started or
	 * pre_completed. A task with a null state hides it.
	 */
	private void hideTaskEditButtons() {
		//Se puede editar si no se accede desde una tarea, o si la tarea tiene un estado que no bloquea la edición
		
		if (!accessFrom.equals("task") && !accessFrom.equals("remote_task") 
				|| (task.getState()!=null && !task.getState().equals("assigned") && !task.getState().equals("accepted") && !task.getState().equals("stopped") && !task.getState().equals("rejected") && !task.getState().equals("completed") && !task.getState().equals("return_to_sender"))) {
			btnEdit.setVisibility(View.VISIBLE);
		} else {
			btnEdit.setVisibility(View.GONE);
		}				
		// Save-and-continue is hidden here and shown again only by onClickEditButton.
		btnSaveEdit.setVisibility(View.GONE);
		btnCancelEdit.setVisibility(View.GONE);
		btnSaveContinue.setVisibility(View.GONE);
	}

	private void showTaskEditButtons() {
		btnEdit.setVisibility(View.GONE);
		btnSaveEdit.setVisibility(View.VISIBLE);
		btnCancelEdit.setVisibility(View.VISIBLE);
	}
	private void hideTaskActionsButtons() {
		btnAccept.setVisibility(View.GONE);
		btnStart.setVisibility(View.GONE);
		btnFinalize.setVisibility(View.GONE);
		btnReject.setVisibility(View.GONE);
		btnStop.setVisibility(View.GONE);
		layoutTxtInformation.setVisibility(View.GONE);		
	}

	/**
	 * Show task actions buttons according to the task manager's permissions,
	 * task's state and accessFrom calling activity:
	 *
	 * Task actions buttons are not shown from a remote form or a
	 * not-principal-task form.
	 *
	 * The "Accept" and "Start" buttons are enabled according to the task manager
	 * and the CENTRALITY_TASK_ACCEPTED_WITH_RESTRICTION configuration.
	 */
	private void showTaskActionsButtons() {

		// State buttons appear only on the principal form of a task; remote forms and subforms
		// hide the whole action area.
		if(!accessFrom.equals("remote_form") &&
				formMgr.isPrincipalForm(this.form.getId(), accessFrom))
		{
			// Obtengo el estado de la tarea y la muestro en función del estado
			boolean accepted = settings.CENTRALITY_TASK_ACCEPTED_WITH_RESTRICTION.get();
			String state = this.task.getState();
			// All state buttons start hidden and only those for the current state are shown.
			hideTaskActionsButtons();
			// Assigned shows Accept, enabled when the task may be accepted or rejected and, with
			// acceptance restrictions on, the manager also allows accepting; for example allowed
			// but restricted and refused leaves Accept disabled. Reject appears when rejection is
			// allowed.
			if(state.equals("assigned")) {
				//Show "Accept" action button
				btnAccept.setVisibility(View.VISIBLE);
				//Can the user accept or reject the task?
				boolean canAcceptOrRejectTask = taskMgr.canAcceptOrRejectTask(this.task);
				//Enable "Accept" button?
				enabledBtnValue = canAcceptOrRejectTask &&
						(!accepted || accepted && taskMgr.canAcceptTask(this.task));
				btnAccept.setEnabled(enabledBtnValue);
				buttonEnableDisableEffect(btnAccept, enabledBtnValue);
				if(this.task.isRejectionAllowed()) {
					//Show "Reject" action button
					btnReject.setVisibility(View.VISIBLE);
					btnReject.setEnabled(canAcceptOrRejectTask);
				}
			}else {
				// Accepted shows Start, enabled when the manager allows starting.
				if(state.equals("accepted")) {
					btnStart.setVisibility(View.VISIBLE);
					enabledBtnValue = taskMgr.canStartTask(this.task);
					btnStart.setEnabled(enabledBtnValue);
					buttonEnableDisableEffect(btnStart, enabledBtnValue);
				}
				else {
					if(state.equals("rejected")) {
						//View.Visibility para layout con mensaje informativo
						layoutTxtInformation.setVisibility(View.VISIBLE);
						txtInformation.setText(R.string.rejected_task);
						//Joined tasks button
						btnJoinedTasks.setVisibility(View.GONE);
					} else {
						// Started or pre-completed shows Finalize, enabled only once the record
						// has been validated by a successful save; Stop appears for started tasks
						// that allow stopping.
						if(state.equals("started") || state.equals("pre_completed")) {
							btnFinalize.setVisibility(View.VISIBLE);
							enabledBtnValue = task.getRecord() != null && task.getRecord().hasBeenValidated();
							btnFinalize.setEnabled(enabledBtnValue);
							buttonEnableDisableEffect(btnFinalize, enabledBtnValue);
							if(task.isStopAllowed() && !state.equals("pre_completed")) {
								btnStop.setVisibility(View.VISIBLE);
							}
						}
						else {
							// Stopped shows Start; with acceptance restrictions the accept rule
							// decides, otherwise the start rule.
							if(state.equals("stopped")) {
								btnStart.setVisibility(View.VISIBLE);
								//Buttons restriction
								enabledBtnValue = ( !accepted &&
										taskMgr.canStartTask(this.task) ||
										accepted && taskMgr.canAcceptTask(this.task) );
								btnStart.setEnabled(enabledBtnValue);
								buttonEnableDisableEffect(btnStart, enabledBtnValue);
							}else {
								// Rejected, completed and return_to_sender show an information
								// text instead of buttons and hide the join button.
								if(state.equals("completed")) {
									layoutTxtInformation.setVisibility(View.VISIBLE);
									txtInformation.setText(R.string.completed_task);
									//Joined tasks button
									btnJoinedTasks.setVisibility(View.GONE);								
								}else {
									if(state.equals("return_to_sender")){
										//View.Visibility para layout con mensaje informativo
										layoutTxtInformation.setVisibility(View.VISIBLE);
										txtInformation.setText(R.string.task_pending_return);
										//Joined tasks button
										btnJoinedTasks.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				}
			}
		}
		else {
			layoutActionsButtons.setVisibility(View.GONE);
		}		
	}

	/**
	 * Builds the upper-cased caption shown above a control. Hidden fields get a gone caption,
	 * read-only and optional fields the plain name, mandatory fields the name followed by a red
	 * "(*)"; a field that is none of these gets an empty caption.
	 */
	private TextView createCaptionField(FormField field) {
		TextView caption = new TextView(this);
		Spannable spannable = new SpannableString("");
		String displayName = field.getDisplayName().toUpperCase();

		if(field.isHidden()) {
			spannable = new SpannableString(displayName);
			caption.setVisibility(View.GONE);
		} else {
			if(field.isReadOnly()) {
				spannable = new SpannableString(displayName);
			} else {
				if(field.isOptional()) {
					spannable = new SpannableString(displayName);
				} else {
					if(field.isMandatory()) {
						spannable = new SpannableString(displayName + " (*)");
						// The span starts after the space: for "NAME (*)" it runs from 5 to 8 and
						// colours only "(*)".
						spannable.setSpan(new ForegroundColorSpan(Color.RED), displayName.length()+1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		caption.setText(spannable);

		return caption;
	}

	/**
	 * Keeps the required error up to date while text changes and, in edit mode, runs the field's
	 * action expression for value changes that do not come from typing.
	 */
	private void setTextChangedListener(View control, FormField field) {
		ClearableEditText cet = (ClearableEditText) control;
		EditText et = cet.getEditText();
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Any error is cleared before the change so it is recomputed afterwards.
				et.setError(null);
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(GNATUtils.validateMandatoryValue(field.isMandatory(), et.getText().toString())){
					et.setError(getString(R.string.control_required));	
				}
				else {
					et.setError(null);
				}
				// Pickers (coordinates, date, time, lists, subforms, pictures, signatures) run the
				// expression on every change; text and number fields only when read-only, emptied
				// or disabled, since typed text is handled when focus is lost.
				if((field.getFieldType().equals("coordinates") ||
						(field.getFieldType().equals("coordinates_automatic")) ||
						field.getFieldType().equals("date") ||
						field.getFieldType().equals("form") ||
						field.getFieldType().equals("list_multi_choice") ||
						field.getFieldType().equals("list_single_choice") ||
						field.getFieldType().equals("list_single_choice_with_search") ||
						field.getFieldType().equals("picture") || field.getFieldType().equals("signature") ||
						field.getFieldType().equals("time") || ((field.getFieldType().equals("text") ||
								field.getFieldType().equals("text_multiline") || field.getFieldType().equals("number") || field.getFieldType().equals("number_decimal")) &&
								(field.getAttributeSpec().equals("read-only") || s.toString().equals("")||
										!cet.getEditText().isEnabled()))) && editMode){
					// A control can ask to skip one run; the flag is consumed by that change.
					if(cet.getIgnoreNextActionExpression()){
						cet.setIgnoreNextActionExpression(false);
					}
					else {
						ActionExpression.processFieldActionExpression(field.getActionExpression(), getActualDataControlsForm(), form.getColumns(), layoutExtraData, extraFields, listButtonActionExpression, activity);
					}
				}
			}
		};
		et.addTextChangedListener(textWatcher);
	}

	/**
	 * On losing focus validates basic text controls, normalises a lone decimal point and runs the
	 * action expression when a text or number value changed; gaining focus records the starting
	 * value.
	 */
	private void setFocusChangeListener(View control, FormField field){
		View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					ClearableEditText cet;
					if(GNATUtils.isBasicClearableEditText(field.getFieldType())){
						cet = (ClearableEditText) control;
						boolean validateRegExp = GNATUtils.validateRegExp(cet.getRegexValidator(), cet.getText().toString());
						boolean mandatory = GNATUtils.validateMandatoryValue(field.isMandatory(), cet.getText().toString());
						if (validateRegExp||mandatory){
							String errorText = mandatory? getString(R.string.control_required) : MessageFormat.format(getString(R.string.hint_required), cet.getHint());
							cet.setError(errorText);
						}else{
							cet.setError(null);
						}
					}
					if(field.getFieldType().equals("number_decimal")) {
						cet = (ClearableEditText) control;
						//Compruebo si el control tiene solo un punto y lo seteo en cero
						EditText et = cet.getEditText();
						String sNumber = et.getText().toString();
						// A decimal field left holding only "." becomes "0.0".
						if(sNumber.equals(".")) {
							et.setText("0.0");
						}
					}

					if(field.getFieldType().equals("number") || field.getFieldType().equals("number_decimal")||
							field.getFieldType().equals("text") || field.getFieldType().equals("text_multiline")){
						cet = (ClearableEditText) control;
						// The expression runs only when the value differs from the one captured at
						// focus: focus on "5" and leave with "7" runs it, leave with "5" does not.
						if(editMode && !cet.getTempValue().equals(cet.getEditText().getText().toString())){
							ActionExpression.processFieldActionExpression(field.getActionExpression(), getActualDataControlsForm(), form.getColumns(), layoutExtraData, extraFields, listButtonActionExpression, activity);							
						}
					}
				}else{
					if(field.getFieldType().equals("number") || field.getFieldType().equals("number_decimal")||
							field.getFieldType().equals("text") || field.getFieldType().equals("text_multiline")){
						if(editMode) {
							ClearableEditText cet = (ClearableEditText) control;
							cet.setTempValue(cet.getEditText().getText().toString());
						}	
					}					
				}
			}

		};
		EditText et = ((ClearableEditText) control).getEditText();				
		et.setOnFocusChangeListener(onFocusChangeListener);
	}

	/**
	 * Factory methods attach listeners by control type: spinners get only the text watcher, while
	 * plain, picture, signature, coordinate and single subform controls also get the focus
	 * listener.
	 */
	private ClearableEditTextSpinner createClearableEditTextSpinner(FormField field, FormData data, int layout)
	{
		ClearableEditTextSpinner cet = new ClearableEditTextSpinner(activity, field, data, layout);
		setTextChangedListener(cet, field);
		return cet;
	}

	private ClearableEditTextMultiSpinner createClearableEditTextMultiSpinner(FormField field, FormData data, int layout)
	{		
		ClearableEditTextMultiSpinner cet = new ClearableEditTextMultiSpinner(activity, field, data, layout);
		setTextChangedListener(cet, field);
		return cet;
	}

	private ClearableEditTextSpinnerWithSearch createClearableEditTextSpinnerWithSearch(FormField field, FormData data, int layout){
		ClearableEditTextSpinnerWithSearch cet = new ClearableEditTextSpinnerWithSearch(activity, field, data, layout);
		setTextChangedListener(cet, field);
		return cet;
	}

	private ClearableEditText createClearableField(FormField field, FormData data, int layout)
	{		
		ClearableEditText cet = new ClearableEditText(activity, field, data, layout);
		setTextChangedListener(cet, field);
		setFocusChangeListener(cet, field);		
		return cet;
	}

	private ClearableEditTextPicture createClearablePictureField(FormField field, FormData data, int layout)
	{		
		ClearableEditTextPicture cet = new ClearableEditTextPicture(activity, field, data, layout);
		// Picture and signature controls need the form id to store their image data.
		cet.setFormId(form.getId());
		setTextChangedListener(cet, field);
		setFocusChangeListener(cet, field);		
		return cet;
	}

	private ClearableEditTextSignature createClearableSignatureField(FormField field, FormData data, int layout)
	{		
		ClearableEditTextSignature cet = new ClearableEditTextSignature(activity, field, data, layout);
		cet.setFormId(form.getId());
		setTextChangedListener(cet, field);
		setFocusChangeListener(cet, field);		
		return cet;
	}

	private ClearableEditTextCoordinates createClearableCoordinatesField(String dataType, FormField field, FormData data, int layout)
	{
		ClearableEditTextCoordinates cet = new ClearableEditTextCoordinates(activity, field, data, dataType, layout);
		setTextChangedListener(cet, field);
		setFocusChangeListener(cet, field);
		return cet;
	}

	private ClearableEditTextForm createClearableTaskForm(FormField field, FormData data, int layout)
	{
		ClearableEditTextForm cet = new ClearableEditTextForm(activity, field, data, layout, this.formId);

		setTextChangedListener(cet, field);
		setFocusChangeListener(cet, field);		

		return cet;
	}

	/**
	 * Subform lists get no text or focus listeners; loadExtraControls attaches a change callback
	 * instead.
	 */
	private FormList createFormList(FormField field, FormData data, int layout)
	{
		FormList form = new FormList(activity, field, data, layout, this.formId);
		return form;
	}

	/**
	 * Clicking a checkbox toggles it and then runs its action expression with the updated values.
	 */
	private BooleanCheckBox createBooleanField(FormField field, FormData data, int layout){
		BooleanCheckBox temp = new BooleanCheckBox(activity, field, data, layout);
		temp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				temp.onClickCheckbox();
				ActionExpression.processFieldActionExpression(field.getActionExpression(), FormDataActivity.this.getActualDataControlsForm(), FormDataActivity.this.form.getColumns(),
						FormDataActivity.this.layoutExtraData, FormDataActivity.this.extraFields, FormDataActivity.this.listButtonActionExpression, FormDataActivity.this.activity);
			}
		});

		return temp;
	}

	/**
	 * Snapshot of the current control values by field name, in field order, with empty values as
	 * null. Callers pass it to action expressions, and onSaveInstanceState uses it for the
	 * temporary form.
	 */
	private LinkedHashMap<String, String> getActualDataControlsForm() {
		LinkedHashMap<String, String> coldata;
		coldata = new LinkedHashMap<>();

		for (ExtraField f : this.extraFields.values()) {
			String val = null;
			if (GNATUtils.isBasicClearableEditText(f.getRealField().getFieldType())) {
				// Separators have no value and are skipped.
				if (f.getRealField().isSeparator()) continue;
				ClearableEditText clear = (ClearableEditText)
						layoutExtraData.getChildAt(f.getControlPosition());
				val = clear.getText().toString();
				// Dates are converted from display text to storage format, so expressions see the
				// same format that is saved.
				if (f.getRealField().getFieldType().equals("date")) {
					if (val.equals("")) val = null;
					Calendar date2 = GNATUtils.stringDisplayDateToCalendar(val);
					val = GNATUtils.calendarDateToString(date2);
					coldata.put(f.getRealField().getFieldName(), val);
					continue;
				}
				if (f.getRealField().getFieldType().equals("time")) {
					coldata.put(f.getRealField().getFieldName(),
							val.equals("") ?null:val);
					continue;
				}
				coldata.put(f.getRealField().getFieldName(),
						val.equals("") ?null:val);
			} else if (f.getRealField().getFieldType().equals("list_single_choice")) {
				ClearableEditTextSpinner clear = (ClearableEditTextSpinner)
						layoutExtraData.getChildAt(f.getControlPosition());
				val = clear.getText().toString();
				coldata.put(f.getRealField().getFieldName(),
						val.equals("") ?null:val);
			} else if (f.getRealField().getFieldType().equals("list_multi_choice")) {
				ClearableEditTextMultiSpinner clear = (ClearableEditTextMultiSpinner)
						layoutExtraData.getChildAt(f.getControlPosition());
				val = clear.getText().toString();
				coldata.put(f.getRealField().getFieldName(),
						val.equals("") ?null:val);
			} else if (f.getRealField().getFieldType().equals("list_single_choice_with_search")) {
				ClearableEditTextSpinnerWithSearch clear = (ClearableEditTextSpinnerWithSearch)
						layoutExtraData.getChildAt(f.getControlPosition());
				val = clear.getText().toString();
				coldata.put(f.getRealField().getFieldName(),
						val.equals("") ?null:val);
			} else if (f.getRealField().getFieldType().equals("picture")) {
				ClearableEditTextPicture clear = (ClearableEditTextPicture)
						layoutExtraData.getChildAt(f.getControlPosition());
				if (clear.existsPicture()){
					String imageValue = clear.getPicture();
					coldata.put(f.getRealField().getFieldName(), imageValue);
				} else {
					coldata.put(f.getRealField().getFieldName(), null);
				}
			} else if (f.getRealField().getFieldType().equals("signature")) {
				ClearableEditTextSignature clear = (ClearableEditTextSignature)
						layoutExtraData.getChildAt(f.getControlPosition());
				if (clear.existsSignature()){
					coldata.put(f.getRealField().getFieldName(), clear.getSignature());
				} else {
					coldata.put(f.getRealField().getFieldName(), null);
				}
			} else if (f.getRealField().getFieldType().equals("coordinates_automatic")) {
				ClearableEditTextCoordinates clear = (ClearableEditTextCoordinates)
						layoutExtraData.getChildAt(f.getControlPosition());
				val = clear.getLocationData();
				coldata.put(f.getRealField().getFieldName(),
						val.equals("") ?null:val);
			} else if (f.getRealField().getFieldType().equals("coordinates")) {
				ClearableEditTextCoordinates clear = (ClearableEditTextCoordinates)
						layoutExtraData.getChildAt(f.getControlPosition());
				val = clear.getLocationData();
				coldata.put(f.getRealField().getFieldName(),
						val.equals("") ?null:val);
			} else if (f.getRealField().getFieldType().equals("form")) {
				// A single subform contributes its child id, or null when none is linked (id 0); a
				// list contributes its joined child ids.
				if (f.getRealField().getCardinality().equals("1")) {
					long id = ((ClearableEditTextForm)
							layoutExtraData.getChildAt(f.getControlPosition())).getFormChildId();
					val = (id != 0) ?(id+""):null;
					coldata.put(f.getRealField().getFieldName(), val);
				} else {
					val = ((FormList)
							layoutExtraData.getChildAt(f.getControlPosition())).getFormsChildsIdsValue();
					coldata.put(f.getRealField().getFieldName(),
							val.equals("") ?null:val);
				}
			} else if (f.getRealField().getFieldType().equals("boolean")) {
				// Checkboxes contribute their string value, or null when it is null or empty.
				val = ((BooleanCheckBox)
						layoutExtraData.getChildAt(f.getControlPosition())).getStringValue();
				coldata.put(f.getRealField().getFieldName(),
						(val == null || val.equals("")) ?null:val);
			}
		}
		return coldata;
	}


	/**
	 * Activity callback util methods
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// low memory result
		if (resultCode == REQUEST_LOW_MEMORY){
			// The low-memory result code is checked before any request code, so a child that
			// closed with it skips every handler below.
			Log.i("GNAT Mobile:", "requestCode: REQUEST_LOW_MEMORY");
		} else
		if (requestCode == ClearableEditTextPicture.REQUEST_PICTURE_CODE) {
			Log.i("GNAT Mobile:", "requestCode: REQUEST_PICTURE_CODE");

			// The result goes to the picture control whose obtaining flag is set; the flag is
			// cleared first.
			if (resultCode == RESULT_OK) {
				for (ExtraField f : this.extraFields.values()) {
					if (f.getRealField().getFieldType().equals("picture")) {
						ClearableEditTextPicture clear = (ClearableEditTextPicture)
								layoutExtraData.getChildAt(f.getControlPosition());
						boolean state = clear.isObtainingPicture();
						if (state) {
							clear.setObtainingPicture(false);
							// A returned URI is resolved to a file path through the MediaStore
							// DATA column; without one the control is given null to convert.
							if (data != null && data.getData() != null) {
								Uri selectedImage = data.getData();
								String[] filePathColumn = {MediaStore.Images.Media.DATA};
								Cursor cursor = getContentResolver().query(selectedImage,
										filePathColumn, null, null, null);
								cursor.moveToFirst();

								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								String picturePath = cursor.getString(columnIndex);
								cursor.close();
								clear.convertFileTempPictureToBase64(picturePath);
							} else {
								clear.convertFileTempPictureToBase64(null);
							}
						}
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled picture request only clears the pending flag.
				for (ExtraField f : this.extraFields.values()) {
					if (f.getRealField().getFieldType().equals("picture")) {
						ClearableEditTextPicture clear = (ClearableEditTextPicture)
								layoutExtraData.getChildAt(f.getControlPosition());
						boolean state = clear.isObtainingPicture();
						if (state) {
							clear.setObtainingPicture(false);
						}
					}
				}
			}
		} else
		if (requestCode == ClearableEditTextSignature.REQUEST_SIGNATURE_CODE) {
			// signature request
			if (resultCode == RESULT_OK) {
				// Signatures are converted from the control's temporary file when its canvas was
				// open; cancel only clears that flag.
				for (ExtraField f : this.extraFields.values()) {
					if (f.getRealField().getFieldType().equals("signature")) {
						ClearableEditTextSignature clear = (ClearableEditTextSignature)
								layoutExtraData.getChildAt(f.getControlPosition());
						boolean state = clear.getSingatureCanvasOpen();
						if (state) {
							clear.convertFileTempSignatureToBase64();
							clear.setSingatureCanvasOpen(false);
						}
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				for (ExtraField f : this.extraFields.values()) {
					if (f.getRealField().getFieldType().equals("signature")) {
						ClearableEditTextSignature clear = (ClearableEditTextSignature)
								layoutExtraData.getChildAt(f.getControlPosition());
						boolean state = clear.getSingatureCanvasOpen();
						if (state) {
							clear.setSingatureCanvasOpen(false);
						}
					}
				}
			}
		} else
		if (requestCode == ClearableEditTextCoordinates.REQUEST_MAP_CODE) {
			Log.i("GNAT Mobile:", "requestCode: REQUEST_MAP_CODE");

			// The picked point is written to the control at the returned position only when
			// latitude, longitude and position are all non-zero; any zero value leaves the control
			// unchanged.
			if (resultCode == RESULT_OK) {
				double latitude = 0;
				double longitude = 0;
				int controlPosition = 0;
				if (data.getExtras().containsKey("latitude")) {
					latitude = data.getDoubleExtra("latitude", 0);
				}
				if (data.getExtras().containsKey("longitude")) {
					longitude = data.getDoubleExtra("longitude", 0);
				}
				if (data.getExtras().containsKey("control_position")) {
					controlPosition = data.getIntExtra("control_position", 0);
				}
				if (latitude != 0 && longitude != 0 && controlPosition != 0) {
					ClearableEditTextCoordinates clear = (ClearableEditTextCoordinates)
							layoutExtraData.getChildAt(controlPosition);
					clear.setLatLon(latitude, longitude, 0f, 0, "manually");
				}
				// Set even when nothing was applied, so reloadFieldsConfiguration stops filling
				// empty automatic coordinate fields.
				this.backFromSelectCoordinatesManually = true;
			}
		} else
		if (requestCode == ClearableEditText.REQUEST_SELECTION_OBJECT_CODE) {
			Log.i("GNAT Mobile:", "requestCode: REQUEST_SELECTION_OBJECT_CODE");

			if (resultCode == RESULT_OK) {
				String businessId = null;
				int controlPosition = 0;
				if (data.getExtras().containsKey("business_id")) {
					businessId = data.getStringExtra("business_id");
				}
				if (data.getExtras().containsKey("control_position")) {
					controlPosition = data.getIntExtra("control_position", 0);
				}
				// The chosen object's business id fills the control at the returned position and
				// focus moves to the next control.
				if (businessId != null && controlPosition != 0) {
					ClearableEditText clear = (ClearableEditText)
							layoutExtraData.getChildAt(controlPosition);
					clear.setText(businessId);
					clear.focusSearch(View.FOCUS_FORWARD).requestFocus();
				}
			}
		} else
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			Log.i("GNAT Mobile:", "requestCode: REQUEST_CODE");

			if (resultCode == Activity.RESULT_OK) {
				// The scan result goes to the text or number control whose barcode flag is set.
				for (ExtraField f : this.extraFields.values()) {
					String type = f.getRealField().getFieldType();
					boolean isTextField = false;
					if ((type.equals("number") || type.equals("number_decimal") ||
							type.equals("text") || type.equals("text_multiline")) &&
							!f.getRealField().isSeparator()) {
						isTextField = true;
					}
					if (isTextField) {
						ClearableEditText clear = (ClearableEditText)
								layoutExtraData.getChildAt(f.getControlPosition());
						if (clear.isHasBarcodeOpen()) {
							IntentResult scanResult = IntentIntegrator.parseActivityResult(
									requestCode, resultCode, data);
							if (scanResult != null) {
								// handle scan result
								Log.i("GNAT Mobile", "Result barcode: content("+scanResult.getContents()+") - " +
										"error_correction("+
										scanResult.getErrorCorrectionLevel()+
										") - format_name("+
										scanResult.getFormatName()+")");

								// Numeric fields accept the scan only if it parses: for a number
								// field "12A" fails and shows the not-supported toast, "120" is
								// set. An accepted scan runs the field's action expression, and a
								// toast with the format and content follows either way.
								boolean ok = true;
								if (type.equals("number")) {
									try {
										Long val = Long.parseLong(scanResult.getContents());
									} catch (NumberFormatException e) {
										e.printStackTrace();
										ok = false;
									}
								}
								if (type.equals("number_decimal")) {
									try {
										Double val = Double.parseDouble(scanResult.getContents());
									} catch (NumberFormatException e) {
										e.printStackTrace();
										ok = false;
									}
								}
								if (ok) {
									clear.setText(scanResult.getContents());
									ActionExpression.processFieldActionExpression(clear.getField().getActionExpression(),
											getActualDataControlsForm(),
											this.form.getColumns(), layoutExtraData, this.extraFields,
											this.listButtonActionExpression, activity);
								} else {
									Toast toast = Toast.makeText(activity,
											R.string.task_control_code_not_supported, Toast.LENGTH_LONG);
									toast.show();
								}
								// display toast
								Toast toast = Toast.makeText(this,
										scanResult.getFormatName() + ": " + scanResult.getContents(),
										Toast.LENGTH_LONG);
								toast.show();
							}
							// The flag is cleared and focus returned to the control whether or not
							// the scan was usable.
							clear.setHasBarcodeOpen(false);
							clear.requestFocus();
						}
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				for (ExtraField f : this.extraFields.values()) {
					boolean isTextField = false;
					if ((f.getRealField().getFieldType().equals("number") ||
							f.getRealField().getFieldType().equals("number_decimal") ||
							f.getRealField().getFieldType().equals("text") ||
							f.getRealField().getFieldType().equals("text_multiline")) &&
							!f.getRealField().isSeparator()) {
						isTextField = true;
					}
					if (isTextField) {
						ClearableEditText clear = (ClearableEditText)
								layoutExtraData.getChildAt(f.getControlPosition());
						if (clear.isHasBarcodeOpen()) {
							clear.setHasBarcodeOpen(false);
							clear.requestFocus();
						}
					}
				}
			}
		} else
		if (requestCode == ClearableEditTextForm.REQUEST_SUBFORM) {
			Log.i("GNAT Mobile:", "requestCode: REQUEST_SUBFORM");
			if (resultCode == Activity.RESULT_OK) {
				// A finished subform removes local variables defined above this form's level.
				localVariableMgr.deleteHigherFormLevel(this.formLevel);
			} else
			if (resultCode == RESULT_CANCELED) {
				if (isInEditMode()) {
					if (data != null) {
						if (data.getExtras() != null) {
							if (data.getExtras().containsKey("ID")) {
								long formChildId = data.getExtras().getLong("ID");
								// A cancelled subform whose record is not in the temporary store
								// was never saved, so the single subform control at the returned
								// position is unlinked.
								if (!this.formMgr.existsTempForm(formChildId)) {
									int controlPosition = 0;
									if (data.getExtras().containsKey("CONTROL_POSITION")) {
										controlPosition = data.getExtras().getInt("CONTROL_POSITION");
									}
									if (controlPosition != 0) {
										ClearableEditTextForm clear = (ClearableEditTextForm)
												layoutExtraData.getChildAt(controlPosition);
										clear.setFormChildId(0);
										clear.setText("");
									}
								}
							}
						}
					}
				}
				localVariableMgr.deleteHigherFormLevel(this.formLevel);
			}
		} else if (requestCode == FormList.REQUEST_SUBFORMLIST) {
			Log.i("GNAT Mobile:", "requestCode: REQUEST_SUBFORMLIST");
			if (resultCode == Activity.RESULT_OK) {
				int controlPosition = 0;
				if (data.getExtras().containsKey("CONTROL_POSITION")) {
					controlPosition = data.getExtras().getInt("CONTROL_POSITION");
				}
				// A finished list child refreshes the list at the returned position.
				if (controlPosition != 0) {
					FormList fl = (FormList)
							layoutExtraData.getChildAt(controlPosition);
					fl.refresh();
				}
				localVariableMgr.deleteHigherFormLevel(this.formLevel);
			} else
			if (resultCode == RESULT_CANCELED && isInEditMode()
					&& data != null && data.getExtras() != null) {
				long formChildId = 0;
				int controlPosition = 0;
				if (data.getExtras().containsKey("ID")) {
					formChildId = data.getExtras().getLong("ID");
				}
				if (data.getExtras().containsKey("CONTROL_POSITION")) {
					controlPosition = data.getExtras().getInt("CONTROL_POSITION");
				}
				Log.i("GNAT Mobile", "formChildId : " + formChildId +
						" controlPosition: " + controlPosition);
				if (formChildId != 0 && controlPosition != 0) {
					FormList fl = (FormList)
							layoutExtraData.getChildAt(controlPosition);
					// A cancelled child that is not in the temporary store is removed from the
					// list before it is redrawn.
					if (!this.formMgr.existsTempForm(formChildId))
						fl.removeFormChildId(formChildId);
					fl.refresh();
				}
				localVariableMgr.deleteHigherFormLevel(this.formLevel);
			}
		}

	}

    /**
     * Rebuilds every field control from the definition and the record columns and records each
     * control's child index in extraFields.
     */
    private void loadExtraControls(){
        layoutExtraData.removeAllViews();

        extraFields.clear();

        // Any text change in a value control resets the validation flags, so the next save runs
        // the predicates again.
        TextWatcher textListenerValidateErrors = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetValidationFlags();
            }
        };



        LinkedHashMap<String, FormData> mFormData = form.getColumns();
        ArrayList<FormField> mFormFields = formInstance.getFields();

        // Each field adds a caption and then its control. The control is given the current child
        // count, which is the index it is about to get; after it is added that same index (count
        // minus one) goes into its ExtraField. For example the first field's caption is child 0
        // and its control child 1, the second field's are 2 and 3.
        if (mFormFields != null && !mFormFields.isEmpty()) {
            for (FormField formField : mFormFields) {
                if (formField.getFieldType().equals("list_single_choice")) {
                    FormData fieldData = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextSpinner mClearableEditTextSpinner = createClearableEditTextSpinner(
                        formField,
                        fieldData,
                        layoutExtraData.getChildCount()
                    );
                    mClearableEditTextSpinner.setTag(formField);

                    mClearableEditTextSpinner.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    // During a restore each control takes the enabled state saved with it.
                    if (editMode && needRestore) {
                        mClearableEditTextSpinner.setEnabled(getSaveFieldData(formField.getId()).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextSpinner);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        fieldData.getValue(),
                        formField
                    );
                    // The key is the field name followed by the id, so two fields with the same
                    // name stay separate entries.
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    // Double tap or long press on the caption copies the control's value.
                    setCopyGestureToControl(mTextView, mClearableEditTextSpinner);
                }
                else if (formField.getFieldType().equals("list_multi_choice")) {
                    FormData fieldData = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextMultiSpinner mClearableEditTextMultiSpinner =
                        createClearableEditTextMultiSpinner(
                            formField, fieldData, layoutExtraData.getChildCount()
                        );
                    mClearableEditTextMultiSpinner.setTag(formField);

                    mClearableEditTextMultiSpinner.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditTextMultiSpinner.setEnabled(getSaveFieldData(
                            formField.getId()
                        ).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextMultiSpinner);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        fieldData.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextMultiSpinner);
                }
                else if (formField.getFieldType().equals("list_single_choice_with_search")) {
                    FormData fieldData = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextSpinnerWithSearch mClearableEditTextSpinnerWithSearch =
                        createClearableEditTextSpinnerWithSearch(
                            formField, fieldData, layoutExtraData.getChildCount()
                        );
                    mClearableEditTextSpinnerWithSearch.setTag(formField);

                    mClearableEditTextSpinnerWithSearch.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditTextSpinnerWithSearch.setEnabled(getSaveFieldData(
                            formField.getId()
                        ).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextSpinnerWithSearch);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        fieldData.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextSpinnerWithSearch);
                }
                else if (formField.getFieldType().equals("picture")) {
                    FormData fieldData = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextPicture mClearableEditTextPicture = createClearablePictureField(
                        formField,
                        fieldData,
                        layoutExtraData.getChildCount()
                    );
                    mClearableEditTextPicture.setTag(formField);

                    mClearableEditTextPicture.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditTextPicture.setEnabled(getSaveFieldData(formField.getId()).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextPicture);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet, fieldData.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextPicture);
                }
                else if (formField.getFieldType().equals("signature")) {
                    FormData fieldData = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextSignature mClearableEditTextSignature = createClearableSignatureField(
                        formField,
                        fieldData,
                        layoutExtraData.getChildCount()
                    );
                    mClearableEditTextSignature.setTag(formField);

                    mClearableEditTextSignature.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditTextSignature.setEnabled(getSaveFieldData(
                            formField.getId()
                        ).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextSignature);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        fieldData.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextSignature);
                }
                else if (formField.getFieldType().equals("coordinates_automatic")) {
                    FormData fieldData = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextCoordinates mClearableEditTextCoordinates =
                        createClearableCoordinatesField(
                            "automatic",
                            formField,
                            fieldData,
                            layoutExtraData.getChildCount()
                        );
                    mClearableEditTextCoordinates.setTag(formField);

                    mClearableEditTextCoordinates.getEditText().addTextChangedListener(textListenerValidateErrors);

                    if (editMode && needRestore) {
                        mClearableEditTextCoordinates.setEnabled(getSaveFieldData(
                            formField.getId()
                        ).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextCoordinates);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        fieldData.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextCoordinates);
                }
                else if (formField.getFieldType().equals("coordinates")) {
                    FormData fieldData = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextCoordinates mClearableEditTextCoordinates =
                        createClearableCoordinatesField(
                            "manually",
                            formField,
                            fieldData,
                            layoutExtraData.getChildCount()
                        );
                    mClearableEditTextCoordinates.setTag(formField);

                    mClearableEditTextCoordinates.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditTextCoordinates.setEnabled(getSaveFieldData(
                            formField.getId()
                        ).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextCoordinates);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        fieldData.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextCoordinates);
                }
                else if (formField.getFieldType().equals("form")) {
                    FormData fieldData = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);
                    // indexToSet is the caption's index here, so the control gets indexToSet plus
                    // one, the same index it takes when added.
                    int indexToSet = layoutExtraData.getChildCount() - 1;

                    if (formField.getCardinality().equals("1")) {
                        ClearableEditTextForm mClearableEditTextForm = createClearableTaskForm(
                            formField,
                            fieldData,
                            indexToSet + 1
                        );
                        mClearableEditTextForm.setTag(formField);

                        mClearableEditTextForm.getEditText().addTextChangedListener(
                            textListenerValidateErrors
                        );

                        if (editMode && needRestore) {
                            mClearableEditTextForm.setEnabled(getSaveFieldData(
                                formField.getId()
                            ).isEnable());
                        }

                        layoutExtraData.addView(mClearableEditTextForm);

                        setCopyGestureToControl(
                            mTextView,
                            mClearableEditTextForm
                        );
                    }
                    else {
                        FormList mFormList = createFormList(formField, fieldData, indexToSet + 1);
                        mFormList.setTag(formField);

                        layoutExtraData.addView(mFormList);

                        // Adding or removing children resets the validation flags like a text
                        // change does.
                        mFormList.setOnChangeControl(() -> resetValidationFlags());

                        // During a restore the list takes the child ids saved in dataFields.
                        if (editMode && needRestore) {
                            for (Object item : getSaveFieldDataSubForms(formField.getId()).getFormChildIds()) {
                                Log.i("GNAT Mobile", "LoadextraFields() - subform id: " + (Long) item);
                            }
                            mFormList.setFormsChildIds(getSaveFieldDataSubForms(formField.getId()).getFormChildIds());
                            mFormList.refresh();
                        }
                    }

                    // Recomputed after the control is added so it points at the subform control
                    // rather than the caption.
                    indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        fieldData.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);
                }
                else if (formField.getFieldType().equals("date")) {
                    FormData fieldData = mFormData.get(formField.getFieldName());
                    // The saved value is converted into display format; the ExtraField keeps that
                    // display value so cancel restores the text shown.
                    String date = fieldData.getValue();
                    date = GNATUtils.calendarDateToDisplayString(
                        GNATUtils.stringDateToCalendar(date)
                    );

                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditText mClearableEditText = createClearableField(
                        formField,
                        fieldData,
                        layoutExtraData.getChildCount()
                    );
                    mClearableEditText.setTag(formField);

                    mClearableEditText.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditText.setEnabled(getSaveFieldData(formField.getId()).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditText);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(indexToSet, date, formField);
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditText);
                }
                else if (formField.getFieldType().equals("time")) {
                    FormData fieldData = mFormData.get(formField.getFieldName());
                    String time = fieldData.getValue();
                    // Time is stored in display format and parsed then formatted again for the
                    // ExtraField value.
                    time = GNATUtils.calendarTimeToDisplayString(
                        GNATUtils.stringDisplayTimeToCalendar(time)
                    );

                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditText mClearableEditText = createClearableField(
                        formField,
                        fieldData,
                        layoutExtraData.getChildCount()
                    );
                    mClearableEditText.setTag(formField);

                    mClearableEditText.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditText.setEnabled(getSaveFieldData(formField.getId()).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditText);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(indexToSet, time, formField);
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditText);
                }
                else if (formField.getFieldType().equals("boolean")) {
                    FormData fieldData = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    BooleanCheckBox mCheckBox = createBooleanField(
                        formField,
                        fieldData,
                        layoutExtraData.getChildCount()
                    );
                    mCheckBox.setTag(formField);

                    // Checking or unchecking resets the validation flags.
                    mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> resetValidationFlags());

                    if (editMode && needRestore) {
                        mCheckBox.setEnabled(getSaveFieldData(formField.getId()).isEnable());
                    }

                    layoutExtraData.addView(mCheckBox);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        fieldData.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);
                }
                else {
                    FormData fieldData = mFormData.get(formField.getFieldName());
                    // Separators draw an optional title and a coloured line; the ExtraField points
                    // at the line.
                    if (formField.isSeparator()) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int margin = (int) (5.0F * metrics.scaledDensity);
                        int height = (int) (metrics.scaledDensity * 1.7);
                        LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height
                        );
                        String textSeparator;
                        // The stored value names the separator, falling back to its default
                        // expression; without a title the line takes the larger top margin itself.
                        if (fieldData.getValue() != null && fieldData.getValue().length() > 0) {
                            textSeparator = fieldData.getValue();
                        }
                        else {
                            textSeparator = ActionExpression.executeDefaultExpression(formField.getDefaultExpression(),
                                activity);
                        }

                        if (textSeparator != null && textSeparator.length() > 0) {
                            TextView textViewLine = new TextView(activity);
                            textViewLine.setTextAppearance(activity, R.style.CentralitySeparatorList);
                            textViewLine.setText(textSeparator.toUpperCase());
                            LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            paramsTextView.setMargins(margin, margin * 2, margin, margin);
                            textViewLine.setLayoutParams(paramsTextView);
                            layoutExtraData.addView(textViewLine);
                            paramsLine.setMargins(0, 0, 0, margin);
                        }
                        else {
                            paramsLine.setMargins(0, margin * 2, 0, margin);
                        }

                        View line = new View(activity);
                        line.setLayoutParams(paramsLine);
                        line.setBackgroundColor(getResources().getColor(R.color.color_blue));

                        layoutExtraData.addView(line);

                        int indexToSet = layoutExtraData.getChildCount() - 1;
                        ExtraField extraField = new ExtraField(
                            indexToSet,
                            textSeparator,
                            formField
                        );
                        extraFields.put(formField.getFieldName() + formField.getId(), extraField);
                    }
                    else if (formField.isButton()) {
                        // Button fields are not entered in extraFields; they are collected in
                        // listButtonActionExpression so edit mode can enable them. The text comes
                        // from the stored value, else the default expression.
                        Button mButtonField = new Button(activity);
                        mButtonField.setBackgroundResource(R.drawable.btn_background);
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int margin = (int) (metrics.scaledDensity * 5.0F);
                        LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        paramsButton.setMargins(margin, margin * 2, margin, margin);
                        paramsButton.height = (int) getResources().getDimension(R.dimen.btn_normal_height_sp);

                        mButtonField.setLayoutParams(paramsButton);

                        String btnText;
                        if (fieldData.getValue() != null && fieldData.getValue().length() > 0) {
                            btnText = fieldData.getValue();
                        }
                        else{
                            btnText = ActionExpression.executeDefaultExpression(formField.getDefaultExpression(),
                                activity);
                        }

                        if (btnText != null && btnText.length() > 0) {
                            mButtonField.setText(btnText);
                        }

                        mButtonField.setFocusable(true);
                        mButtonField.setTag(formField);

                        if (formField.getActionExpression() != null) {
                            String finalActionExpression = formField.getActionExpression();
                            // A click takes focus first so any text field being edited loses it
                            // and runs its own checks, then the button's action expression runs
                            // with the current values.
                            mButtonField.setOnClickListener(it -> {
                                if (it.isFocusable()) {
                                    it.setFocusableInTouchMode(true);
                                    it.requestFocus();
                                }
                                GNATUtils.delayEnabledControl(it, 500);
                                ActionExpression.processFieldActionExpression(finalActionExpression,
                                    getActualDataControlsForm(),
                                    form.getColumns(),
                                    layoutExtraData,
                                    extraFields, listButtonActionExpression,
                                    activity);
                            });
                            // Focus in touch mode is granted only for the click and removed again
                            // when focus leaves.
                            mButtonField.setOnFocusChangeListener((v, hasFocus) -> {
                                if (!hasFocus) {
                                    v.setFocusableInTouchMode(false);
                                }
                            });
                        }

                        layoutExtraData.addView(mButtonField);

                        listButtonActionExpression.add(mButtonField);
                    }
                    else {
                        // Every remaining type becomes a plain ClearableEditText.
                        TextView mTextView = createCaptionField(formField);
                        layoutExtraData.addView(mTextView);

                        ClearableEditText mClearableEditText = createClearableField(
                            formField,
                            fieldData,
                            layoutExtraData.getChildCount()
                        );
                        mClearableEditText.setTag(formField);

                        mClearableEditText.getEditText().addTextChangedListener(
                            textListenerValidateErrors
                        );

                        if (editMode && needRestore) {
                            mClearableEditText.setEnabled(getSaveFieldData(formField.getId()).isEnable());
                        }

                        layoutExtraData.addView(mClearableEditText);

                        int indexToSet = layoutExtraData.getChildCount() - 1;
                        ExtraField extraField = new ExtraField(
                            indexToSet,
                            fieldData.getValue(),
                            formField
                        );
                        extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                        setCopyGestureToControl(mTextView, mClearableEditText);
                    }
                }
            }
        }

        // The saved enabled states apply only to this build; later code treats the form as no
        // longer restoring.
        needRestore = false;
        Log.i("GNAT Mobile", " loadExtraControls() - needRestore: " + needRestore);

    }

    /**
     * The caption consumes all touches and passes them to the detector, so only double tap and
     * long press act on it.
     */
    private void setCopyGestureToControl(TextView textView, ClearableEditText editTextLinked){
        GestureDetectorCompat gestureCompat = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                copyDataAndPrepareSnackbar(editTextLinked);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                copyDataAndPrepareSnackbar(editTextLinked);
            }
        });

        textView.setOnTouchListener((v, event) -> {
            gestureCompat.onTouchEvent(event);
            return true;
        });
    }

    /**
     * Copies the control's non-empty text to the clipboard and offers a call when the text is a
     * valid phone number.
     */
    private void copyDataAndPrepareSnackbar(ClearableEditText editTextLinked){
        String stringCopied = editTextLinked.getEditText().getText().toString();
        if(stringCopied != null && !stringCopied.equals("")){
            GNATUtils.copyToClipboard(this, stringCopied);

            boolean phoneValid = GNATUtils.isValidPhoneNumber(stringCopied);

            initSnackbarField(editTextLinked, stringCopied, phoneValid);

        }
    }

    private void initSnackbarField(ClearableEditText editTextLinked, String stringCopied, boolean isPhoneNumber){
        Snackbar snackBar;
        if(isPhoneNumber){
            String initialText = this.getResources().getString(R.string.make_call_to);
            // The number is set in bold: its span starts at the end of the prompt text and covers
            // the copied string.
            SpannableString message = new SpannableString(initialText + stringCopied + "?");
            int numberStart = initialText.length();
            int numberEnd = numberStart + stringCopied.length();
            message.setSpan(new StyleSpan(Typeface.BOLD), numberStart, numberEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            snackBar = Snackbar.make(editTextLinked, message, Snackbar.LENGTH_LONG);

            String buttonAction = this.getResources().getString(R.string.make_call);

            snackBar.setAction(buttonAction, view -> {
                // ACTION_DIAL only opens the dialler with the number filled in; the user still
                // starts the call.
                Intent intentCall = new Intent(Intent.ACTION_DIAL);
                intentCall.setData(Uri.parse("tel:" + stringCopied));

                startActivity(intentCall);
            });
        }else{
            snackBar = Snackbar.make(editTextLinked, this.getResources().getString(R.string.text_copied_to_clipboard), Snackbar.LENGTH_LONG);
        }

        snackBar.show();
    }


    /**
     * Linear search of the saved control data by field id; returns null when nothing was saved or
     * the id is absent.
     */
    public SaveFieldData getSaveFieldData(long idFormData){
        if(dataFields != null ){
            for (SaveFieldData data : dataFields){
                if(data.getId() == idFormData){
                    return data;
                }
            }
        }

        return null;
    }

    /**
     * Same lookup as getSaveFieldData, used by subform lists to read their saved child ids.
     */
    public SaveFieldData getSaveFieldDataSubForms(long idFormData){
        if(dataFields != null ){
            for (SaveFieldData data : dataFields){
                if(data.getId() == idFormData){
                    return data;
                }
            }
        }

        return null;
    }

    /**
     * The previous* helpers return the saved value when one exists and otherwise the control's
     * current value.
     */
    public String getStringPreviusData(EditText otroEditText, long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return data.getValue();
        }

        return otroEditText.getText().toString();
    }

    public long getLongPreviusDataLong(ClearableEditTextForm otroEditText, long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return data.getValueLong();
        }

        return otroEditText.getFormChildId();
    }

    public String getStringPreviusDataBool(long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return data.getValue();
        }

        return null;
    }

    /**
     * Pictures and signatures come back from the temporary form's stored attribute when the field
     * was saved; otherwise an empty string.
     */
    public String getStringPreviusPicture(long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return formMgr.getTempAttributeValue(form.getId(), formDataId);
        }

        return "";
    }

    public String getStringPreviusSignature(long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return formMgr.getTempAttributeValue(form.getId(), formDataId);
        }

        return "";
    }

    public boolean[] getPreviusDataSelected(ClearableEditTextMultiSpinner otroEditText, long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return data.getSelectedMS();
        }

        return otroEditText.getSelected();
    }

    public List<String> getPreviusDataArrayString(ClearableEditTextMultiSpinner otroEditText, long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return data.getItemsString();
        }

        return otroEditText.getItemsString();
    }

	/**
	 * Writes the saved dataFields back into every tagged control, including its enabled state;
	 * subform lists are restored elsewhere.
	 */
	public void loadFields() {
		View view = null;
		FormField field = null;
		if (layoutExtraData.getChildCount() > 0) {
			ArrayList<FormField> formFields = formInstance.getFields();
			for (int i = 0; i < layoutExtraData.getChildCount(); i++) {
				view = layoutExtraData.getChildAt(i);
				FormField viewTag = (FormField) view.getTag();
				if (viewTag != null) {
					for (FormField formField : formFields) {
						if (formField.getId() == viewTag.getId()) {
							field = formField;
							break;
						}
					}
					// Controls whose definition is not found are skipped.
					if (field == null) continue;
					if (view instanceof ClearableEditTextSpinner) {
						ClearableEditTextSpinner spinner = (ClearableEditTextSpinner) view;
						EditText ET_spinner = spinner.getEditText();
						// Each branch expects a saved entry for its field, since it reads the
						// enabled flag from it.
						ET_spinner.setText(getStringPreviusData(ET_spinner, field.getId()));
						spinner.setEnabled(getSaveFieldData(field.getId()).isEnable());
					} else if (view instanceof ClearableEditTextMultiSpinner) {
						ClearableEditTextMultiSpinner spinner = (ClearableEditTextMultiSpinner) view;
						EditText ET_spinner = spinner.getEditText();
						ET_spinner.setText(getStringPreviusDataBool(field.getId()));
						spinner.setSelected(getPreviusDataSelected(spinner, field.getId()));
						spinner.setItemsString(getPreviusDataArrayString(spinner, field.getId()));
						spinner.setEnabled(getSaveFieldData(field.getId()).isEnable());
					} else if (view instanceof ClearableEditTextSpinnerWithSearch) {
						ClearableEditTextSpinnerWithSearch spinnerWithSearch = (ClearableEditTextSpinnerWithSearch) view;
						EditText ET_spinnerWithSearch = spinnerWithSearch.getEditText();
						ET_spinnerWithSearch.setText(getStringPreviusData(ET_spinnerWithSearch, field.getId()));
						spinnerWithSearch.setEnabled(getSaveFieldData(field.getId()).isEnable());
					} else if (view instanceof ClearableEditTextPicture) {
						ClearableEditTextPicture clearableEditTextPicture = (ClearableEditTextPicture) view;
						EditText ET_clearableEditTextPicture = clearableEditTextPicture.getEditText();
						ET_clearableEditTextPicture.setText(getStringPreviusData(ET_clearableEditTextPicture, field.getId()));
						clearableEditTextPicture.setPicture(getStringPreviusPicture(field.getId()));
						clearableEditTextPicture.setEnabled(getSaveFieldData(field.getId()).isEnable());
					} else if (view instanceof ClearableEditTextSignature) {
						ClearableEditTextSignature clearableEditTextSignature = (ClearableEditTextSignature) view;
						EditText ET_clearableEditTextSignature = clearableEditTextSignature.getEditText();
						ET_clearableEditTextSignature.setText(getStringPreviusData(ET_clearableEditTextSignature, field.getId()));
						clearableEditTextSignature.setSignature(getStringPreviusSignature(field.getId()));
						clearableEditTextSignature.setEnabled(getSaveFieldData(field.getId()).isEnable());
					} else if (view instanceof ClearableEditTextCoordinates) {
						ClearableEditTextCoordinates clearableEditTextCoordinates = (ClearableEditTextCoordinates) view;
						EditText ET_clearableEditTextCoordinates = clearableEditTextCoordinates.getEditText();
						ET_clearableEditTextCoordinates.setText(getStringPreviusData(ET_clearableEditTextCoordinates, field.getId()));
						clearableEditTextCoordinates.setEnabled(getSaveFieldData(field.getId()).isEnable());
					} else if (view instanceof ClearableEditTextForm) {
						ClearableEditTextForm clearableEditTextForm = (ClearableEditTextForm) view;
						EditText ET_clearableEditTextForm = clearableEditTextForm.getEditText();
						ET_clearableEditTextForm.setText(getStringPreviusData(ET_clearableEditTextForm, field.getId()));
						// Single subform controls also get back the child id they pointed at.
						clearableEditTextForm.setFormChildId(getLongPreviusDataLong(clearableEditTextForm, field.getId()));
						clearableEditTextForm.setEnabled(getSaveFieldData(field.getId()).isEnable());
					} else if (view instanceof ClearableEditText) {
						ClearableEditText clearableEditText = (ClearableEditText) view;
						EditText ET_clearableEditText = clearableEditText.getEditText();
						ET_clearableEditText.setText(getStringPreviusData(ET_clearableEditText, field.getId()));
						clearableEditText.setEnabled(getSaveFieldData(field.getId()).isEnable());
					} else if (view instanceof FormList) {
						// Form lists are not loaded here
					} else if (view instanceof BooleanCheckBox) {
						BooleanCheckBox checkbox = (BooleanCheckBox) view;
						checkbox.setChecked(getStringPreviusDataBool(field.getId()));
						checkbox.setEnabled(getSaveFieldData(field.getId()).isEnable());
					}
				}
			}
		}
	}

	/**
	 * Creates a child form in the temporary store for a subform field and links it to formId. The
	 * child definition is found through the field relation table, each of its fields gets its
	 * default expression value, and the new id is stored in formChildId and returned.
	 */
	public long createSubForm(long formId, long formFieldId, int cardinality, boolean isList, String formChildIds) {
		// Inicia la transacción para crear el subformulario
		SQLiteDatabase mDb = gnatHelper.getReadableDatabase();
		// The insert and the link are done in one transaction; on any exception it ends without
		// success and the change is rolled back.
		mDb = GNATDbHelper.beginTransaction(mDb, "createSubForm");

		try {
			String sql = "SELECT fd.name FROM form_def fd " +
					"INNER JOIN form_def_field_form_def_relation fdffdr " +
					"ON fd.id = fdffdr.form_def_id  " +
					"WHERE fdffdr.form_def_field_id = ?";
			Cursor cursor = mDb.rawQuery(sql, new String[]{formFieldId + ""});
			// No matching row leaves the name empty.
			String formName = "";
			if (cursor.moveToFirst()) {
				formName = cursor.getString(0);
			}
			cursor.close();

			LinkedHashMap<String, FormData> dataToSave = new LinkedHashMap<>();

			FormManager formMgr = app.getFormManager();
			FormManager.FormInstance formInstance = formMgr.getFormInstance(formName);
			ArrayList<FormField> fields = formInstance.getFields();

			Calendar c = Calendar.getInstance();

			// obtiene los valores por defecto de los campos
			for (FormField field : fields) {
				String fieldName = field.getFieldName();
				String strValue = ActionExpression.executeDefaultExpression(field.getDefaultExpression(), this.activity);

				dataToSave.put(fieldName, new FormData(0, strValue, c, null, null, formMgr.getFieldById(field.getId())));
			}
			formChildId = formInstance.insertTempForm(dataToSave);
			//Guardar FKs
			String strFormChildId = String.valueOf(formChildId);
			// A single subform stores just the new id; a list appends it: "12,15" plus 20 gives
			// "12,15,20", and an empty list gives "20".
			if (!isList) {
				formChildIds = String.valueOf(formChildId);
			} else {
				StringBuffer sBuffer = new StringBuffer();
				if (formChildIds != null && formChildIds.length() > 0) {
					sBuffer.append(formChildIds);
					sBuffer.append(",");
					sBuffer.append(formChildId);
				} else {
					sBuffer.append(strFormChildId);
				}
				formChildIds = sBuffer.toString();
			}
			formMgr.setTempNewFormChild(formId, formChildId, formFieldId, formChildIds);
			mDb.setTransactionSuccessful();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
		mDb.releaseReference();
		// Variables of deeper levels are removed so the new child starts without leftovers.
		localVariableMgr.deleteHigherFormLevel(formLevel);

		return formChildId;
	}

	/**
	 * Makes every single subform control reload its data.
	 */
	public void reloadFormField() {
		for (ExtraField extraField: extraFields.values()) {
			if (extraField.getRealField().getFieldType().equals("form") && extraField.getRealField().getCardinality().equals("1")) {
				ClearableEditTextForm clearableEditTextForm = (ClearableEditTextForm) layoutExtraData.getChildAt(extraField.getControlPosition());
				clearableEditTextForm.loadDataForm();
			}
		}
	}

	/**
	 * Refreshes every subform list, first taking its child ids from dataFields when saved data
	 * exists.
	 */
	public void reloadListFormsField() {
		for (ExtraField extraField: extraFields.values()) {
			if (extraField.getRealField().getFieldType().equals("form") && !extraField.getRealField().getCardinality().equals("1")) {
				FormList formList = (FormList) layoutExtraData.getChildAt(extraField.getControlPosition());
				if (dataFields != null) {
					formList.setFormsChildIds(getSaveFieldData(extraField.getRealField().getId()).getFormChildIds());
				}
				formList.refresh();
			}
		}
	}

	/**
	 * Prefers the temporary definition, so an edited form uses the copy it is bound to.
	 */
	public FormManager.FormInstance getFormInstance(long id) {
		if (formMgr.existsTempForm(id)) {
			return formMgr.getFormInstanceFromTempForm(id);
		} else {
			return formMgr.getFormInstance(id);
		}
	}

	@Override
	public void onBackPressed() {
		// Clearing needRestore in edit mode makes the finish triggered by Back show the
		// save-or-cancel warning instead of closing.
		if (editMode) {
			needRestore = false;
		}
		Log.i("GNAT Mobile", "onBackPressed() - needRestore: " + needRestore);
		super.onBackPressed();
	}

	/**
	 * Overlays a foreground drawable to show disabled or enabled state; the button's own enabled
	 * state is set by the caller.
	 */
	private void buttonEnableDisableEffect(Button button, boolean isEnabled) {
		if (!isEnabled){
			button.setForeground(getResources().getDrawable(R.drawable.task_button_disabled_effect));
		} else {
			button.setForeground(getResources().getDrawable(R.drawable.task_button_enabled_effect));
		}
	}

	/**
	 * Brings the task into a state where it can be edited and then enters edit mode. State comes
	 * from a fresh read by business id, and the checks below all test that original state, so only
	 * one applies: assigned is accepted then started (start only if accepting worked), stopped or
	 * accepted are started, and started or pre_completed are left as they are. Completed or a null
	 * state does nothing; a parse failure is logged and no edit starts.
	 */
	private void setTaskStatusToEdit () {
		boolean statusSetted = false;
		try {
			TaskPoint taskPointAux = taskMgr.getTaskByBusinessId(task.getBusinessId());
			if (taskPointAux.getState() != null && !taskPointAux.getState().equals("completed")) {
				if (taskPointAux.getState().equals("assigned")) {
					if (setStatusTask(task, "accepted", null)) {
						setStatusTask(task, "started", null);
					}
				}
				if (taskPointAux.getState().equals("stopped")) {
					setStatusTask(task, "started", null);
				}
				if (taskPointAux.getState().equals("accepted")) {
					setStatusTask(task, "started", null);
				}
				refreshActivity(true);
				statusSetted = true;
			}
		} catch (ParseException e) {
			Log.d("GNAT Mobile", "ParseException: " + e);
		}
		if (statusSetted) {
			onClickEditButton();
		}
	}

	/**
	 * One entry of the validation dialog: whether it is a warning, which still allows saving after
	 * OK, and its templated message.
	 */
	private class ErrorValidation {
		private boolean warning;
		private String message;

		public ErrorValidation(boolean inputWarning, String inputMessage) {
			this.warning = inputWarning;
			this.message = inputMessage;
		}

		public boolean isWarning() {
			return warning;
		}
		public String getMessage() {
			return message;
		}
	}

}
