/*
 * A form field control that stands for a nested subform: the value passed to setText carries the
 * child form id, and the control shows a fixed label when that id is positive and empty text
 * otherwise. Tapping opens FormDataActivity with REQUEST_SUBFORM, first creating the subform if
 * none exists, or calling the manager's temp copy on the existing one when the host is in edit
 * mode. The clear button asks FormManager to drop the temp subform and resets the id only when
 * that call succeeds. loadDataForm takes a snapshot of the subform's data, id and last update,
 * reading temp or stored records depending on the host activity and its edit mode.
 */
package com.zenlavan.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.FormManager;
import com.zenlavan.GNATUtils;
import com.zenlavan.activities.FormDataActivity;

import java.util.LinkedHashMap;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.OsmandIntents;

public class ClearableEditTextForm extends ClearableEditText {

    ////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////
    public static final int REQUEST_SUBFORM = 1915;

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////
    private long  formParentId;  // Temp Form Id (parent form)
    /**
     * Any value <= 0 means no subform exists (see existsForm); it is set through setText,
     * clearValue and the create step in performClick.
     */
    private long  formChildId;   // Temp Form Id (form child)
    private OsmandApplication app;
    private FormManager formMgr;


    /* SubForm Data */
    LinkedHashMap<String, String> initSubFormData;
    /**
     * Snapshot filled by loadDataForm; it is reset to null/0 first, so when no subform exists
     * these stay empty.
     */
    long initSubFormId;
    String initSubFormLastSync;


    ////////////////////////////////////////////////////////////////
    /// Section: Getters and Setters
    ////////////////////////////////////////////////////////////////
    /**
     * @return formChildId
     */
    public long getFormChildId() {
        return formChildId;
    }
    /**
     * @param formChildId to set
     */
    public void setFormChildId(long formChildId) {
        this.formChildId = formChildId;
    }

    public long getFormParentId() {
        return formParentId;
    }

    public void setFormParentId(long formParentId) {
        this.formParentId = formParentId;
    }

    //////////////////////////////////////
    // Section: Constructors
    //////////////////////////////////////
    public ClearableEditTextForm(Context context, FormField currentField, FormData currentFormData, int controlPosition, long formParentId) {
        super(context, currentField, currentFormData, controlPosition);
        this.formParentId = formParentId;
        // init has to run before loadDataForm, because loadDataForm reads formMgr, which is
        // assigned only in init.
        init();
        loadDataForm();
    }

    public ClearableEditTextForm(Context context, AttributeSet attrs, FormField currentField, FormData currentFormData, int controlPosition, long formParentId) {
        super(context, attrs, currentField, currentFormData, controlPosition);
        this.formParentId = formParentId;
        init();
        loadDataForm();
    }

    public ClearableEditTextForm(Context context, AttributeSet attrs, int defStyle, FormField currentField, FormData currentFormData, int controlPosition, long formParentId) {
        super(context, attrs, defStyle, currentField, currentFormData, controlPosition);
        this.formParentId = formParentId;
        init();
        loadDataForm();
    }

    private void init() {
        // activity comes from the superclass, and the cast requires the application object to be
        // an OsmandApplication.
        app = (OsmandApplication) activity.getApplication();
        getTriangleOpenDialog().setVisibility(View.VISIBLE);
        setClickable(true);
        setFocusable(true);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performClick();
            }
        });

        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // TYPE_NULL keeps the soft keyboard from appearing; the text is only a label, and the real
        // editing happens in the subform activity.
        editText.setInputType(InputType.TYPE_NULL);

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reacts only to the first pointer's ACTION_UP and returns false, so the touch
                // still reaches the view's default handling.
                if (motionEvent.getActionIndex() == 0) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        setFocusable(true);
                        setFocusableInTouchMode(true);
                        editText.requestFocus();
                        performClick();
                    }
                }
                return false;
            }
        });
        formMgr = app.getFormManager();

    }

    @Override
    public void setText(String newText) {
        // Null or "" gives id 0; any other text is reduced to its first element by GNATUtils.
        // Example: "" sets 0, existsForm is false, and the text is blanked.
        if(newText == null || newText.equals(""))
            setFormChildId((long) 0);
        else{
            setFormChildId(
                    GNATUtils.getFirstElementFromStringArray(newText));
        }
        if(existsForm()){
            // The control shows a fixed label, not the id, so the id lives only in formChildId.
            editText.setText("Con datos");
            if(isButtonClearAllowed()){
                btnClear.setVisibility(VISIBLE);
                btnClear.setEnabled(true);
            }
        }else {
            editText.setText("");
        }
    }

    @Override
    public void clearValue() {
        setText("");
    }

    @Override
    void setButtonsListeners() {
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value and label are cleared only if the manager reports success; on failure
                // the subform link stays as it was.
                if(formMgr.clearTempSubForm(getField().getId(), formParentId, formChildId))
                {
                    clearValue();
                    setRequestFocus();
                }
            }
        });
    }

    @Override
    public boolean performClick() {
        blockControlAfterClick();

        if(this.activity instanceof FormDataActivity ){
            FormDataActivity activity =  (FormDataActivity) this.activity;
            Intent intent = new Intent( this.activity , OsmandIntents.getFormDataActivity());
            Bundle bnd = new Bundle();
            bnd.putString("access_from", activity.getAccessForm());
            if(!existsForm()) {
                // With no child yet, the new id from createSubForm is turned into a string with +
                // "" and sent through setText. That updates formChildId and the label before the
                // id is put into the bundle below.
                setText(activity.createSubForm(formParentId, getField().getId(),controlPosition, false, null) + "");
            } else{
                if(activity.isInEditMode()) {
                    // For an existing child in edit mode, the copy must happen before the activity
                    // starts, so the opened form reads the copied record.
                    formMgr.copyTempFormToFormTemp(formChildId);
                }
            }
            bnd.putLong("ID", formChildId);
            bnd.putBoolean("IS_READ_ONLY", field.isReadOnly());
            // On the principal form the title is just the field name; in a nested form it is the
            // parent title plus "/" plus the name, e.g. "Parent/Field".
            bnd.putString("TITLE", (activity.isPrincipalForm() ? "" : activity.getFormTitle() + "/") +  getField().getDisplayName());
            bnd.putBoolean("EDIT_MODE", activity.isInEditMode());
            bnd.putInt("CONTROL_POSITION",controlPosition);
            bnd.putInt("FORM_LEVEL", activity.getFormLevel());
            intent.putExtras(bnd);
            this.activity.startActivityForResult(intent, REQUEST_SUBFORM);
        }
        // When the host is not a FormDataActivity, nothing opens, but the click still counts as
        // handled.
        return true;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // While a subform exists, the inner text stays enabled even if the control is disabled, so
        // its click listener can still open the subform.
        if (existsForm())
            editText.setEnabled(true);
    }

    ////////////////////////////////////////////////////////////////
    // Section: Validation
    ////////////////////////////////////////////////////////////////
    @Override
    boolean isButtonClearAllowed() {
        return field.allowsRemoving();
    }

    ////////////////////////////////////////////////////////////////
    // Section: Forms management
    ////////////////////////////////////////////////////////////////
    public boolean existsForm(){
        // Only strictly positive ids count as an existing subform.
        return !(formChildId <= 0);
    }

    public void loadDataForm(){
        initSubFormData = null;
        initSubFormId = 0;
        initSubFormLastSync = null;
        if(existsForm()) {
            // Outside FormDataActivity, and in a FormDataActivity that is not editing, the stored
            // records are read; in edit mode the temp variants are read instead.
            if (!(activity instanceof FormDataActivity)){
                initSubFormData = formMgr.getSubFormData(formChildId);
                initSubFormId = formMgr.getSubFormId(formParentId,field.getId());
                initSubFormLastSync = formMgr.getSubFormLastUpdate(formParentId, field.getId());
            }else {
                if(((FormDataActivity)activity).isInEditMode()){
                    initSubFormData = formMgr.getTempSubFormData(formChildId);
                    initSubFormId = formMgr.getTempSubFormId(formParentId,field.getId());
                    initSubFormLastSync = formMgr.getTempSubFormLastUpdate(formParentId,field.getId());
                }else {
                    initSubFormData = formMgr.getSubFormData(formChildId);
                    initSubFormId = formMgr.getSubFormId(formParentId,field.getId());
                    initSubFormLastSync = formMgr.getSubFormLastUpdate(formParentId,field.getId());
                }
            }
        }
    }

}
