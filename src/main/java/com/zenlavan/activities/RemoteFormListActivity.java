/*
 * Presents one list of remote task types followed by remote form types and lets the user start a
 * new document from either. Creating a form opens FormDataActivity directly. Creating a task goes
 * through several steps: a dialog for an optional authorization code with a mod-11 check digit and
 * a summary, then the map activity for a location, then a confirmation dialog, after which the
 * task is stored and opened. The pending type, code and summary live in activity fields across the
 * map round trip and are written to the saved instance state. A local broadcast rebuilds the list
 * while the activity is started.
 */
package com.zenlavan.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.FormManager;
import com.zenlavan.GNATUtils;
import com.zenlavan.PointLocation;
import com.zenlavan.RemoteDocumentType;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.db.table.RemoteTaskTypeDef;
import com.zenlavan.db.table.RemoteTaskTypeDefManager;
import com.zenlavan.db.table.TranslationManager;
import com.zenlavan.db.table.UserActivityLog;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.PermissionHelper;
import com.zenlavan.widget.GeneralMenu;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.OsmandIntents;

import use.net.osmand.osm.LatLon;

/**
 * This activity shows only remote document types: tasks and forms.
 */
public class RemoteFormListActivity extends ListActivity {

    /**
     * Prefix of the business ids that getNewBusinessId generates for tasks created on this screen.
     */
    public static final String REMOTE_TASK_BUSINESS_ID_PREFIX = "mb-";
    /**
     * Local broadcast action that makes the receiver reload the list; it is only heard between
     * onStart and onStop.
     */
    public static final String ACTION_REFRESH_REMOTE_FORM_LIST_ACTIVITY = "com.zenlavan.intent.action.REFRESH_REMOTE_FORM_LIST_ACTIVITY";

    private FormManager formManager;
    private TaskManager taskManager;
    private RemoteTaskTypeDefManager remoteTaskTypeDefManager;
    private OsmandApplication app;

    /**
     * Adapter over the combined type list; created in onCreate and refilled in place by the
     * broadcast receiver.
     */
    private RemoteDocumentTypeAdapter remoteDocumentTypeAdapter;
    /**
     * Type whose row is highlighted and checked; at most one row is selected at a time, and null
     * means none.
     */
    private RemoteDocumentType selectedDocumentType;

    /**
     * Pending creation request, filled by getCoordinatesManuallyToNewTask before the map picker
     * opens and read back in onActivityResult; the activity may be recreated in between, which is
     * why onSaveInstanceState keeps these three.
     */
    private RemoteDocumentType createDocumentType;
    private String createAuthorizationCode;
    private String createSummary;

    /**
     * Location picked on the map; reset to null each time the picker is opened and set only when a
     * usable result arrives.
     */
    private LatLon returnedLatLon;
    /**
     * Request code for the map picker; onActivityResult ignores results carrying any other code.
     */
    public static final int REQUEST_MAP_CODE = 1913;

    /**
     * Text for every row's create button; while it stays null, getView leaves the layout's own
     * button text.
     */
    private String labelCreateBtn = null;


    /**
     * Content setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable back button navigation.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Every manager below is obtained from the application object, so it must be read before
        // they are fetched.
        app = (OsmandApplication) getApplication();
        
        verifyPermissions();

        formManager = app.getFormManager();
        taskManager = app.getTaskManager();
        remoteTaskTypeDefManager = app.getRemoteTaskTypeDefManager();

        // The adapter is built before the restore block because restoring looks the saved name up
        // among its items. Only remote task types are matched, since only tasks go through the map
        // picker. A name that no longer exists leaves createDocumentType null, so onActivityResult
        // then skips the confirmation.
        remoteDocumentTypeAdapter = getRemoteDocumentTypeAdapter();

        // Restore the creation fields kept while the map picker was open.
        if (savedInstanceState != null && savedInstanceState.containsKey("create_document_type")) {
            String typeName = savedInstanceState.getString("create_document_type");
            for (int i = 0; i < remoteDocumentTypeAdapter.getCount(); i++) {
                RemoteDocumentType type = remoteDocumentTypeAdapter.getItem(i);
                if (type.isRemoteTask() && typeName != null && typeName.equals(type.getName())) {
                    createDocumentType = type;
                }
            }
            createAuthorizationCode = savedInstanceState.getString("create_authorization_code");
            createSummary = savedInstanceState.getString("create_summary");
        }

        // Loaded before the adapter is attached so the first rows drawn already get the translated
        // button label.
        loadReplaceLabelButtons();

        setListAdapter(remoteDocumentTypeAdapter);
    }

    /**
     * Requests the whole permission set as soon as any one of camera, storage, location, media
     * images or notifications is not granted.
     */
    private void verifyPermissions() {
        if (!PermissionHelper.isGrantedCameraPermission(this)
                || !PermissionHelper.isGrantedStoragePermission(this)
                || !PermissionHelper.isGrantedLocationPermission(this)
                || !PermissionHelper.isGrantedReadMediaImagesPermission(this)
                || !PermissionHelper.isGrantedPostNotificationsPermission(this)) {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        PermissionHelper.requestCameraStorageLocationPermissions(this);
        // Media image and notification permissions exist as runtime permissions only from Android
        // 13 (API 33), so those two requests are made only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionHelper.requestReadMediaImagesPermission(this);
            PermissionHelper.requestPostNotificationsPermission(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending creation is saved; the type's name is stored rather than the object and
        // is matched against the list again in onCreate.
        if (createDocumentType != null) {
            outState.putString("create_document_type", createDocumentType.getName());
            outState.putString("create_authorization_code", createAuthorizationCode);
            outState.putString("create_summary", createSummary);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the border notification on the shared handler whose callbacks onPause clears.
        GNATUtils.setBorderVisualNotification(RemoteFormListActivity.this, app.getHandlerVisualNotification());
        // Redraws the rows so the create button's enabled state, which depends on task restriction
        // settings, reflects changes made while another screen was in front.
        remoteDocumentTypeAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list from the managers on the refresh action; any other action is only logged.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("GNAT Mobile", "intent: " + intent);
            String action = intent.getAction();
            if (ACTION_REFRESH_REMOTE_FORM_LIST_ACTIVITY.equals(action)) {
                remoteDocumentTypeAdapter.reloadDocumentTypes();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(ACTION_REFRESH_REMOTE_FORM_LIST_ACTIVITY);
        // Registered here and removed in onStop, so refresh broadcasts reach the list only while
        // the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops every pending callback and message on the shared handler so visual notifications
        // stop while the activity is paused; onResume starts them again.
        Handler handlerVisualNotification = app.getHandlerVisualNotification();
        if (handlerVisualNotification != null) {
            handlerVisualNotification.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private GeneralMenu generalMenu = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu wrapper is created here and used by the prepare and select callbacks, which
        // therefore rely on this running first.
        generalMenu = new GeneralMenu(this, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        generalMenu.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return generalMenu.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a row only changes the selection; creating a document needs the row's create
        // button.
        GNATUtils.delayEnabledControl(l, 300);
        setSelectedDocumentType(remoteDocumentTypeAdapter.getItem(position));
    }


    private void loadReplaceLabelButtons() {
        // Replace label button
        TranslationManager translationManager = new TranslationManager(app);
        // Uses the translation stored under btn_tasks::create and falls back to the app's
        // btn_create string when there is none.
        labelCreateBtn = translationManager.optTranslation("btn_tasks::create", this.getResources().getString(R.string.btn_create));
    }

    private RemoteDocumentTypeAdapter getRemoteDocumentTypeAdapter() {
        return new RemoteDocumentTypeAdapter(getRemoteDocumentsForAdapter());
    }

    private List<RemoteDocumentType> getRemoteDocumentsForAdapter() {
        // Task types come first and form types are appended to the same list, so tasks always
        // precede forms; the list returned by the task manager is modified in place by addAll.
        List<RemoteDocumentType> remoteTypesList = remoteTaskTypeDefManager.getTypesOfRemoteTask();
        remoteTypesList.addAll(formManager.getTypesOfRemoteForm());
        return remoteTypesList;
    }

    private void setSelectedDocumentType(RemoteDocumentType documentType) {
        // Clearing the selection does not redraw here; the callers that pass null call
        // notifyDataSetChanged themselves.
        selectedDocumentType = documentType;
        if (documentType != null) {
            remoteDocumentTypeAdapter.notifyDataSetChanged();
        }
    }


    private void onOpenTask(TaskPoint pointTask) {
        // Create new parent activity intent instance.
        Intent intent = new Intent(this, FormDataActivity.class);
        // Create bundle instance.
        Bundle bundle = new Bundle();
        // Put the access origin and the task record id in the bundle.
        bundle.putString("access_from", "remote_task");
        // A task returned by createTaskFromDocumentType carries its stored record. Otherwise the
        // id is fetched by business id, and if that lookup throws ParseException the activity is
        // started without an ID extra.
        if (pointTask.getRecord() != null) {
            bundle.putLong("ID", pointTask.getRecord().getId());
        } else { // Look up the stored task by its business id.
            try {
                TaskPoint newSavedTask = taskManager.getTaskByBusinessId(pointTask.getBusinessId());
                bundle.putLong("ID", newSavedTask.getRecord().getId());
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private TaskPoint createTaskFromDocumentType(RemoteDocumentType documentType, String newBusinessId, String auth_code, String summary, LatLon latLon) {

        RemoteTaskTypeDef taskTypeDefRemote = documentType.getDefinition();
        // Maps the definition's restriction string to a code: only-once-at-time-with-same-type
        // gives 1, only-once-at-time gives 2, and any other value keeps 0.
        int executionRestriction = 0; /*EXECUTION_RESTRICTION_TYPE_NONE*/
        if (taskTypeDefRemote.getExecutionRestriction().equals( "only-once-at-time-with-same-type")) {executionRestriction = 1;} /*EXECUTION_RESTRICTION_TYPE_ONLY_ONCE_AT_TIME_WITH_SAME_TYPE*/
        else if (taskTypeDefRemote.getExecutionRestriction().equals( "only-once-at-time")) {executionRestriction = 2;} /*EXECUTION_RESTRICTION_TYPE_ONLY_ONCE_AT_TIME*/

        // The new point gets id 0, the given business id, code and summary, the type's name and
        // display name, and the flags copied from the definition. It also gets the picked
        // coordinates, while the status literal assigned and the remaining arguments are the same
        // for every task created here.
        TaskPoint taskPoint = new TaskPoint(0, null, newBusinessId, auth_code,
                                            documentType.getName(), documentType.getDisplayName(),
                                            executionRestriction,
                                            taskTypeDefRemote.isRejectionAllowed(), taskTypeDefRemote.isStopAllowed(),
                                            taskTypeDefRemote.isJoinable(), taskTypeDefRemote.isPublished(),
                                            taskTypeDefRemote.isPreCompletedStateAllowed(), taskTypeDefRemote.requireAuthCode(),
                                            taskTypeDefRemote.requireSummary(), null, null, 0, null,
                                            latLon.getLatitude(), latLon.getLongitude(), "", "", 0, "", "normal", null, null,
                                            summary /*displayName*/, null, "assigned", true, null,
                                            true, "", null, "");

        TaskPoint newSavedTask = null;


        try {

            // Nothing is inserted when a task with this business id already exists, and the method
            // then returns null.
            if (!taskManager.existsTask(taskPoint.getBusinessId())) {

                // insertTask receives the definition's form name, an empty field map and the
                // auto-accept flag; a returned id of 0 or less is treated as a failed insert and
                // yields null.
                long newTaskId = taskManager.insertTask(taskTypeDefRemote.getFormDefName(), taskPoint, new LinkedHashMap<>(), taskTypeDefRemote.isAutoAccept());

                if (newTaskId > 0) {

                    // The stored task is read back so the caller gets an object with its record,
                    // which onOpenTask uses for the ID extra.
                    newSavedTask = taskManager.getTaskById(newTaskId);

                    // Log the created activity of new task.
                    PointLocation pointLocation = GNATUtils.getActualPointLocation(this);
                    // Two records mark the creation: a created activity stamped with the device's
                    // current location, and a user activity log entry keyed by the business id.
                    taskManager.insertTaskActivity(new TaskManager.TaskActivityTableData(newTaskId, "created", null, null, pointLocation));

                    app.getUserActivityLogManager().insert(new UserActivityLog(newSavedTask.getBusinessId(), Calendar.getInstance(), newSavedTask.getBusinessId() + ": " + "created"));
                }
            }
        } catch (ParseException e) {
            // A ParseException from the lookup or insert is printed, and the method returns what
            // was assigned so far, null if it happened before the read-back.
            e.printStackTrace();
        }

        return newSavedTask;
    }


    private String getNewBusinessId() {
        // Builds ids shaped like mb-<ANDROID_ID>-<epoch milliseconds>, so ids differ per device
        // and per millisecond of creation.
        return REMOTE_TASK_BUSINESS_ID_PREFIX + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + "-" + Calendar.getInstance().getTimeInMillis();
    }

    /**
     * List adapter for the remote document types.
     */
    class RemoteDocumentTypeAdapter extends ArrayAdapter<RemoteDocumentType> {
        /**
         * Kept so getDocumentType can index it; ArrayAdapter holds this same list object, so clear
         * and addAll in reloadDocumentTypes change what this field sees too.
         */
        private List<RemoteDocumentType> sourceList = null;

        public RemoteDocumentTypeAdapter(List<RemoteDocumentType> sourceList) {
            super(RemoteFormListActivity.this, R.layout.form_type_list_item, sourceList);
            this.sourceList = sourceList;
        }

        // Private method to get an specific document type.
        private RemoteDocumentType getDocumentType(int position) {
            return sourceList.get(position);
        }

        public void reloadDocumentTypes() {
            // Empties and refills the list through the adapter, querying the managers afresh, then
            // redraws the rows.
            clear();
            addAll(getRemoteDocumentsForAdapter());
            notifyDataSetChanged();
        }

        /**
         * Rows are recycled, so every listener, colour and checked state below is reset on each
         * call rather than only at inflation; otherwise a reused row would keep the previous
         * type's click targets.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // The list item, built with the view holder pattern.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.form_type_list_item, parent, false);
                ViewHolderDocumentTypeActivity viewHolder = new ViewHolderDocumentTypeActivity();
                viewHolder.layoutCheckBox = (LinearLayout) convertView.findViewById(R.id.layoutCheckBox);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                viewHolder.displayName = (TextView) convertView.findViewById(R.id.lblDocumentType);
                viewHolder.description = (TextView) convertView.findViewById(R.id.lblDescription);
                viewHolder.createButton = (Button) convertView.findViewById(R.id.btnCreate);
                convertView.setTag(viewHolder);
            }

            // The holder is attached whenever a row is inflated above, so this cast holds for
            // every row this adapter produces.
            ViewHolderDocumentTypeActivity holder = (ViewHolderDocumentTypeActivity) convertView
                    .getTag();

            // Set item data.
            final RemoteDocumentType documentType = getDocumentType(position);
            // Specify checkbox's icon.
            holder.checkBox.setButtonDrawable(R.drawable.ic_task);
            // The checkbox has already flipped itself when this runs, so its new state decides
            // between selecting this row and clearing the selection.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    if (checkBox.isChecked()) {
                        setSelectedDocumentType(documentType);
                    } else {
                        setSelectedDocumentType(null);
                        notifyDataSetChanged();
                    }
                }
            });



            // Tapping the surrounding layout flips the checkbox by hand, then applies the same
            // rule as a direct checkbox tap.
            final CheckBox cb = holder.checkBox;
            holder.layoutCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cb.toggle();
                    if (cb.isChecked()) {
                        setSelectedDocumentType(documentType);
                    } else {
                        setSelectedDocumentType(null);
                        notifyDataSetChanged();
                    }
                }
            });


            // Selection is compared with equals, so the highlight follows the type rather than the
            // row view; e.g. selecting row 2 then row 5 redraws row 2 unchecked with the normal
            // background.
            if (selectedDocumentType != null && selectedDocumentType.equals(documentType)) {
                convertView.setBackgroundColor(RemoteFormListActivity.this.getResources().getColor(R.color.color_orange));
                holder.checkBox.setChecked(true);
            } else  {
                convertView.setBackgroundColor(RemoteFormListActivity.this.getResources().getColor(R.color.background_new_task));
                
                holder.checkBox.setChecked(false);
            }
            // Display name.
            holder.displayName.setText(documentType.getDisplayName());
            // Add a description for the document type.
            holder.description.setText(documentType.isRemoteTask() ? getString(R.string.remote_task) : getString(R.string.remote_form));


            // The button both selects the row and starts creation: task types open the creation
            // dialog, and form types open FormDataActivity at once with the type name as
            // FORM_TYPE.
            holder.createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedDocumentType(documentType);
                    if (documentType.isRemoteTask()) {
                        createTaskDialog(documentType);
                    }
                    else {
                        Intent intent = new Intent(RemoteFormListActivity.this, FormDataActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("access_from", "remote_form");
                        bundle.putString("FORM_TYPE", documentType.getName());

                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

            // Replace label for button to reuse an existing translation (btn_tasks::create)
            if (labelCreateBtn != null) {
                holder.createButton.setText(labelCreateBtn);
            }


            // Disabled only when the accepted-with-restriction setting is on and the task manager
            // reports a work restriction; with the setting off the button is always enabled.
            holder.createButton.setEnabled(!app.getSettings().CENTRALITY_TASK_ACCEPTED_WITH_RESTRICTION.get() || !taskManager.isRestrictedToWork());


            LinearLayout layoutCreateButton = convertView.findViewById(R.id.layoutCreateButton);


            // Return the row.
            return convertView;
        }



        private class ViewHolderDocumentTypeActivity {
            LinearLayout layoutCheckBox;
            CheckBox checkBox;
            TextView displayName;
            TextView description;
            Button createButton;
        }


    }


    /**
     * Builds the first creation step; the authorization code row and label are shown only when the
     * definition requires a code, while the summary is always asked for.
     */
    public void createTaskDialog(RemoteDocumentType documentType) {
        AlertDialog.Builder builderFirstStep = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        builderFirstStep.setTitle(MessageFormat.format(getString(R.string.title_create_task), documentType.getDisplayName()));
        builderFirstStep.setMessage(R.string.message_create_task);


        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.create_remote_task_dialog, null);

        LinearLayout layoutAuthCode = (LinearLayout) contentView.findViewById(R.id.layout_auth_code);
        layoutAuthCode.setVisibility(documentType.getDefinition().requireAuthCode() ? View.VISIBLE : View.GONE);

        final EditText authorizationCode = (EditText) contentView.findViewById(R.id.auth_code);
        final EditText verificationCode = (EditText) contentView.findViewById(R.id.verification_code);
        TextView labelAuthorizationCode = (TextView) contentView.findViewById(R.id.lbl_auth_code);
        labelAuthorizationCode.setVisibility(documentType.getDefinition().requireAuthCode() ? View.VISIBLE : View.GONE);

        final EditText summary = (EditText) contentView.findViewById(R.id.summary);


        builderFirstStep.setCancelable(true);

        builderFirstStep.setIcon(R.drawable.ic_task);


        builderFirstStep.setView(contentView);


        // Passing null here only creates the button; its real listener is installed in onShow so a
        // failed check can keep the dialog open, since AlertDialog closes itself after running
        // listeners given to the builder.
        builderFirstStep.setPositiveButton(R.string.default_buttons_yes, (DialogInterface.OnClickListener) null);

        builderFirstStep.setNegativeButton(R.string.default_buttons_cancel, (DialogInterface.OnClickListener) null);
        // create and show the alert dialog

        final AlertDialog alert = builderFirstStep.create();
        // Dialog buttons can be fetched only once the dialog is shown, which is why the setup
        // happens in this listener; OK starts disabled until the watcher enables it.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {


                Button btnOk = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                btnOk.setEnabled(false);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // The check digit is computed from the typed code and compared numerically
                    // with the verification field; e.g. code 123 gives 6, so only a verification
                    // value of 6 passes. When no code was typed the else branch continues without
                    // a check.
                    if (documentType.getDefinition().requireAuthCode() && (authorizationCode.getText().length()) > 0) {
                        int verificationCodeDigit = getVerificationDigitMod11(authorizationCode.getText().toString());
                        int verificationCodeNumber = Integer.parseInt(verificationCode.getText().toString());

                        if (verificationCodeDigit == verificationCodeNumber) {
                            getCoordinatesManuallyToNewTask(documentType, authorizationCode.getText().toString().trim(), summary.getText().toString().trim());
                            alert.dismiss();
                        } else {
                            // On a mismatch the creation dialog stays open, an explanation is
                            // shown over it, and both fields are marked with errors.
                            AlertDialog.Builder builderError = new AlertDialog.Builder(RemoteFormListActivity.this, R.style.CustomRoundAlertDialog);
                            builderError.setTitle(R.string.authorization_code_and_valid_digit);
                            builderError.setMessage(R.string.msg_incorrect_codes);
                            builderError.setPositiveButton(R.string.default_buttons_ok, null);
                            builderError.show();
                          authorizationCode.setError(getString(R.string.authorization_code_error));
                           verificationCode.setError(getString(R.string.verification_code_error));

                        }
                    } else {
                        getCoordinatesManuallyToNewTask(documentType, authorizationCode.getText().toString().trim(), summary.getText().toString().trim());
                        alert.dismiss();
                    }
                }
            });

            // Enable the accept button only when the required fields are filled in
            TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence,
                                              int start, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Any edit to the three fields clears the error marks left by a failed check
                    // before the button state is recomputed.
                    authorizationCode.setError(null);
                    verificationCode.setError(null);
                    // With a code typed, OK needs both the verification field and the summary;
                    // otherwise the summary alone is enough.
                    if (documentType.getDefinition().requireAuthCode() && authorizationCode.getText().length()>0) {
                        btnOk.setEnabled(verificationCode.getText().length() > 0 && summary.getText().length() > 0);
                    }   else {
                            btnOk.setEnabled(summary.getText().length() > 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            };


                // One watcher serves all three fields so the rule is re-evaluated whichever field
                // changes.
                summary.addTextChangedListener(fieldValidatorTextWatcher);
                verificationCode.addTextChangedListener(fieldValidatorTextWatcher);
                authorizationCode.addTextChangedListener(fieldValidatorTextWatcher);
            }
        });
            alert.show();


            authorizationCode.requestFocus();

        }


    private void getCoordinatesManuallyToNewTask(RemoteDocumentType documentType, String authorizationCode, String summary) {
        // Clears any earlier location and stores the pending request in fields, because the values
        // must outlive the map activity round trip.
        this.returnedLatLon = null;
        this.createDocumentType = documentType;
        this.createAuthorizationCode = authorizationCode;
        this.createSummary = summary;

        Intent intent = new Intent(this, OsmandIntents.getMapActivity());
        // Opens the map activity with action getLatLon and control position 1; its result returns
        // to onActivityResult under REQUEST_MAP_CODE.
        intent.putExtra("action", "getLatLon");
        intent.putExtra("control_position", 1);
        startActivityForResult(intent, REQUEST_MAP_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0xffffffff is -1 as an int, the value of RESULT_OK; cancelled picks are ignored and
        // leave the pending fields set.
        if (requestCode == REQUEST_MAP_CODE && resultCode == 0xffffffff /*Activity.RESULT_OK*/) {

            double latitude = 0;
            double longitude = 0;
            int control_position = 0;

            // Each missing extra stays 0, and any zero among the three values, or the lack of a
            // pending type, stops creation here.
            if (data.getExtras().containsKey("latitude")) {latitude = data.getDoubleExtra("latitude",0);}
            if (data.getExtras().containsKey("longitude")) {longitude = data.getDoubleExtra("longitude",0);}
            if (data.getExtras().containsKey("control_position")) {control_position = data.getIntExtra("control_position",0);}


            if (latitude !=0 && longitude !=0 && control_position !=0 && createDocumentType != null) {

                returnedLatLon  = new LatLon(latitude, longitude);

                // The business id is generated before confirmation so the id shown in the message
                // is the one the task is stored under.
                String businessId = getNewBusinessId();

                StringBuilder infoBuilder = new StringBuilder();
                infoBuilder.append("  * Id: ").append(businessId).append("\n");
                // The code line is listed only when a code was entered; the summary and both
                // coordinates are always listed.
                if (createAuthorizationCode != null && createAuthorizationCode.length() > 0 ) {
                    infoBuilder.append("  * ").append(getString(R.string.authorization_code)).append(": ").append(createAuthorizationCode).append("\n");
                }
                infoBuilder.append("  * ").append(getString(R.string.summary)).append(": ").append(createSummary).append("\n");

                infoBuilder.append("  * ").append(getString(R.string.latitude)).append(": ").append(returnedLatLon.getLatitude()).append("\n");
                infoBuilder.append("  * ").append(getString(R.string.longitude)).append(": ").append(returnedLatLon.getLongitude()).append("\n");



                AlertDialog.Builder alertDialogBuilderLocked = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
                alertDialogBuilderLocked.setTitle(R.string.creating_task);
                // The message names the task type, lists the collected values and warns that the
                // task cannot be deleted once created.
                alertDialogBuilderLocked.setMessage("Se creará la tarea '" + createDocumentType.getDisplayName() + "': \n" + infoBuilder.toString() + "Una vez creada no se podrá eliminar.\n" +
                        "¿Está seguro que quiere crearla?");

                alertDialogBuilderLocked.setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming stores the task and opens it; a null result, from an existing
                        // id, a failed insert or a parse error, opens nothing.
                        TaskPoint newTask = createTaskFromDocumentType(createDocumentType, businessId, createAuthorizationCode, createSummary, returnedLatLon);
                        if (newTask != null) {
                            onOpenTask(newTask);
                        }
                    }
                });
                alertDialogBuilderLocked.setNegativeButton(R.string.default_buttons_no, (DialogInterface.OnClickListener) null);

                alertDialogBuilderLocked.show();

            }
        }
    }

        /**
         * Computes a mod-11 check digit by reading digits right to left, weighting them 2, 3, 4,
         * 5, 6, 7, 2 and so on, and summing the products. It returns 11 minus the sum's remainder,
         * with 10 mapped to 1 and 11 to 0. Example: 123 gives 3x2 + 2x3 + 1x4 = 16, 16 mod 11 is
         * 5, result 6. An empty code returns -1.
         */
        private int getVerificationDigitMod11(String authorizationCode) {

        Log.i("GNAT Mobile", "getVerificationDigitMod11() - code: " + authorizationCode);

            int codeLength = authorizationCode.length();
            if (authorizationCode!=null && codeLength > 0) {
                int c = codeLength - 1;
                int sumTotal = 0;
                int freg = 2;
                for (int i = 0; i < codeLength ; i++) {
                    try {
                        // A character that is not a digit throws before the weight advances, so it
                        // is skipped and the digits around it keep consecutive weights.
                        int digit = Integer.parseInt(authorizationCode.substring(c, c + 1));
                        int sumParcial = digit * freg;
                        sumTotal = sumTotal + sumParcial;
                        Log.i("GNAT Mobile", "Dig: " + digit + " - Factor: " + freg + " - Multi: " + sumParcial + " - Suma: " + sumTotal);
                        // After weight 7 the cycle restarts at 2, so the seventh digit from the
                        // right is weighted 2 again.
                        freg = (freg == 7) ? 2 : freg + 1;
                    } catch (NumberFormatException e) {} // Cuando encuentre algo que no es un numero lo ignoro
                    c--;
                }

                int resto = sumTotal % 11;
                int resto_def = 11 - resto;

                // Remainder 1 gives 10, mapped to 1, and remainder 0 gives 11, mapped to 0, so
                // every result for a non-empty code is a single digit from 0 to 9.
                if (resto_def == 10) {
                    return 1;
                } else if (resto_def == 11) {
                    return 0;
                } else {
                    return resto_def;
                }
            }
            return -1;
        }


}
