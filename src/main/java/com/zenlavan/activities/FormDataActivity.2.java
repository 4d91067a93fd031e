package com.zenlavan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.FormManager;
import com.zenlavan.FormRecord;
import com.zenlavan.RemoteForm;
import com.zenlavan.SaveFieldData;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.actionExpressions.ActionExpression;
import com.zenlavan.db.table.WorkOrder;
import com.zenlavan.db.table.WorkOrderManager;
import com.zenlavan.gnatmobile5.R;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import net.norlalix.plus.activities.search.SearchActivity;

import org.json.JSONException;
import org.json.JSONObject;

import use.net.osmand.osm.LatLon;

/**
 * Displays the data recorded in a form instance and allows editing it.
 */

public class FormDataActivity extends FragmentActivity implements SearchActivity.SearchActivityChild {

    private Activity activity;
    private FormManager.FormInstance formInstance;
    private TaskManager taskMgr;
    private WorkOrderManager workOrderMgr;
    private TaskPoint task;
    private FormManager formMgr;
    private FormRecord form, formParent;
    private RemoteForm remoteForm;
    private boolean editMode = false, fastEditMode = false;
    private long formId;
    private String formTitle, titleFromRouteView = null, accessFrom = null;
    private boolean isReadOnly;
    private boolean accessFromGridView = false, lastTask = false;
    private Bundle bundle;
    private int formLevel;
    private Boolean principalForm = null;
    private ArrayList<SaveFieldData> dataFields;
    private boolean needRestore = false, returnPrincipal = false;
    private Button btnEdit;
    private GeneralMenu generalMenu = null;
    private LatLon location;
    private LinearLayout layoutExtraData, layoutFormHeader;
    private TextView titleDetails, titleExtraData;
    private TextView lblBusinessId, lblTag, lblJoinedTasks, lblPriority, lblAuthCode, lblStatus, lblScheduledBegin,
            lblDueTime, lblSummary, lblDispatcherComments, lblTextToSearch, lblAddress, lblDistance, lblWorkOrder,
            lblWorkOrderStep, lblDepends, lblTitleFormHeader, lblDescriptionFormHeader;

    /**
     * Saves the label texts and the current value of every field view, so the form can be rebuilt
     * after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("GNAT Mobile", "onSaveInstanceState()");
        outState.putBoolean("edit_mode", editMode);
        outState.putString("access_from", outState.getString("access_from"));
        outState.putBoolean("IS_READ_ONLY", outState.getBoolean("IS_READ_ONLY"));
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
        // Field values are collected only when field views have been added.
        if (layoutExtraData.getChildCount() > 0) {
            ArrayList<FormField> iterFields = formInstance.getFields();
            dataFields = new ArrayList<>();
            FormField fld = null;
            for (int i = 0; i < layoutExtraData.getChildCount(); i++) {
                View viewField = layoutExtraData.getChildAt(i);
                // Children without a tag are skipped; any other tag is cast to FormField.
                FormField fldTag = (FormField) viewField.getTag();
                if (fldTag != null) {
                    for (FormField fi: iterFields)
                        if (fi.getId() == fldTag.getId()) {
                            fld = fi;
                            break;
                        }
                    if (fld != null) {
                        // The first matching branch wins, so where one view type derives from
                        // another the plain ClearableEditText test must stay after the more
                        // specific ones.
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
                            // List entries store only the child form IDs, with no text or enabled
                            // state.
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
            // While editing, the current control values are also written to the temp form so they
            // outlive the saved state.
            if (editMode) {
                formInstance.updateTempFormData(formId, getActualDataControlsForm());
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // A restart during editing marks the form to be restored to its last edited state.
        if (editMode) {
            needRestore = true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (editMode) {     //si se cerró la pestaña de edición de formulario sin guardar
            editMode = false;
            needRestore = true; //para mantener el último estado del formulario en edición
            // Only a principal form (level 1) shows the dialog; child forms just lose edit mode.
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
                        // Accepting runs the edit button's own click handler before closing;
                        // editMode was cleared just above.
                        btnEdit.performClick();
                        errorClosedSaveDialog.dismiss();
                    }
                });
            }
        }

         // Set on every restore, whether or not edit mode was active.
         returnPrincipal = true;
    }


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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        generalMenu = new GeneralMenu(this, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // generalMenu is created in onCreateOptionsMenu, which Android runs before this.
        generalMenu.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();
        return generalMenu.onOptionsItemSelected(item);

    }

    public void refreshForm() {
        this.prepareButtonJoinedTasks();
        this.prepareButtonShowHtmlInfo();
        this.prepareButtonDataObject();
        this.prepareButtonOpenMap();
        this.showTaskData();
    }


    /**
     * Returns true when loading failed (a NullPointerException was caught, including a missing
     * extras bundle or access_from) and false on success.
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

            if (accessFrom.equals("remote_form")) {
                String formName = bundle.getString("FORM_TYPE");
                // An ID of 0 means a new remote form: a record is built from the FORM_TYPE
                // template with each field's default expression and inserted into the temp DB.
                if (formId == 0) {
                    // This local remoteForm shadows the field, so the field is not set by this
                    // branch.
                    RemoteForm remoteForm = new RemoteForm(0, null, "new");
                    LinkedHashMap<String, FormData> data = new LinkedHashMap<>();
                    ArrayList<FormField> fields = formMgr.getFormInstance(formName).getFields();
                    Calendar calendar = Calendar.getInstance();

                    if (fields != null) {
                        for (FormField fld : fields) {
                            FormData fd;
                            String fieldName = fld.getFieldName();
                            String strValue = ActionExpression.executeDefaultExpression(fld.getDefaultExpression(), activity);
                            // All fields share the one Calendar taken before the loop, so they
                            // carry the same timestamp.
                            fd = new FormData(0, strValue, calendar, null, null, null);
                            data.put(fieldName, fd);
                        }
                    }
                    // This local formId shadows the field; the field keeps 0 unless the insert
                    // returns a positive ID and the stored record is read back.
                    long formId = formMgr.insertRemoteFormInTempDB(formName, remoteForm, data);

                    if (formId > 0) {
                        try {
                            remoteForm = formMgr.getRemoteFormById(formId, true);
                            formMgr.setInvalidTempForm(remoteForm.getFormRecord().getId());
                            this.formId = remoteForm.getFormRecord().getId();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // A NullPointerException here ends loading as failed, before the edit flags
                    // are reset.
                    try {
                        setEditMode(true);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        return true;
                    }
                    resetValidationFlags();
                }
            }

            // A mode already switched on (for a new remote form) is kept; otherwise the EDIT_MODE
            // extra decides, and a read-only form never opens in edit mode.
            if (!editMode) {
                editMode = bundle.getBoolean("EDIT_MODE") && !isReadOnly;
            }
            // The temp copy is read only while editing; otherwise the saved record is shown even
            // if a temp copy exists.
            if (formMgr.existsTempForm(formId) && editMode) {
                form = formMgr.getTempFormRecord(formId);
            } else {
                form = formMgr.getFormRecord(formId);
            }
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
                        // The first parent is looked up in the temp store according to whether the
                        // starting form has a temp copy; deeper levels test each parent's own ID.
                        if (formMgr.existsTempForm(formId)) {
                            formParent = formMgr.getTempFormRecord(form.getOwnerId());
                        } else {
                            formParent = formMgr.getFormRecord(form.getOwnerId());
                        }
                        // walk up the owner chain until the principal form is reached
                        do {
                            if (formMgr.isPrincipalForm(formParent.getId(), accessFrom)) {
                                try {
                                    // The temp or regular task lookup follows whether the starting
                                    // form has a temp copy, not the parent.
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
            formInstance = getFormInstance(formId);
            // Principal forms are level 1; a child is one below its opener, e.g. a child opened
            // from level 1 gets 2. Without a FORM_LEVEL extra, getInt gives 0, so a child gets
            // level 1.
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
     * A header without braces is wrapped, e.g. "title":"Intro" becomes {"title":"Intro"} and shows
     * INTRO. An empty title hides the whole header; an empty description hides only its label.
     * Null, empty or unparsable input hides the header.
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
     * Null when no task is linked to this form.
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
     * Recomputed on every call: true only when the task has a work order that is found and allows
     * route mode; otherwise false.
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
     * Cached on first call: later changes to formId or accessFrom are not reflected. The answer
     * depends on formId and accessFrom, not on the loaded form record.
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
}
