package com.zenlavan.activities;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.zenlavan.ExtraField;
import com.zenlavan.FormManager;
import com.zenlavan.FormRecord;
import com.zenlavan.GNATUtils;
import com.zenlavan.RemoteForm;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.db.table.GlobalVariablesManager;
import com.zenlavan.db.table.LocalAndGlobalVariable;
import com.zenlavan.db.table.LocalVariableManager;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import net.norlalix.plus.activities.search.SearchActivity;

/**
 * Actividad que permite interactuar con los formularios de las tareas.
 */
public class FormDataActivity extends FragmentActivity implements SearchActivity.SearchActivityChild {
    private boolean canBeSaved = true;
    private Button btnFinalize, btnStart, btnAccept, btnStop, btnReject, btnRemoteComment;
    private SQLiteDatabase db;
    private GlobalVariablesManager globalVariablesMgr;
    private LocalVariableManager localVariableMgr;
    private String accessFrom = null;

    long formChildId = 0;

    // Etiquetas de cada botón de la pantalla de visualización de datos de un formulario.
    private String labelAcceptBtn = null;
    private String labelStartBtn = null;
    private String labelFinalizeBtn = null;
    private String labelRejectBtn = null;
    private String labelStopBtn = null;

    private Activity activity;
    private long formId;
    private FormManager formMgr;
    private FormRecord form;
    private LinkedHashMap<String, ExtraField> extraFields;
    private Bundle bundle;
    private LinearLayout layoutExtraData;
    private FormManager.FormInstance formInstance;
    private TaskPoint task;
    private RemoteForm remoteForm;
    private boolean accessFromGridView = false;
    private TextView txtInformation;
    private RelativeLayout layoutTxtInformation;
    private LinearLayout layoutActionsButtons, buttonsOptionsTask;
    private TaskManager taskMgr;

    // Verdadero cuando hay que recuperar los datos del formulario luego de cancelar la edición.
    private boolean needRestore = false;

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
        boolean success = formInstance.updateTempFormData(this.form.getId(), globalColumns);

        if (accessFrom.equals("remote_form") || !this.task.getState().equals("return_to_sender"))
            success = formMgr.isValidTempForm(this.formId);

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

        if (success) {
            if (!accessFrom.equals("task") && !accessFrom.equals("remote_task"))
                rec = this.remoteForm.getFormRecord();
            else
                rec = this.task.getRecord();

            Log.i("GNAT Mobile", "rec == null: " + (rec == null));

            rec.setHasBeenValidated(true);

            if (formMgr.isPrincipalForm(form.getId(), accessFrom)) {
                rec.setColumnsData(globalColumns);
            }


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
                        fl.refresh();
                    }
                } else if (ef.getRealField().getFieldType().equals("boolean")) {
                    ef.setRealValue(((BooleanCheckBox)layoutExtraData.getChildAt(ef.getControlPosition())).getStringValue());
                }
            }
        }

        if (success && canBeSaved) {
            setEditMode(false);

            if (formMgr.isPrincipalForm(form.getId(), accessFrom)) {
                if (accessFrom.equals("task") || accessFrom.equals("remote_task")) {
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

                success = formMgr.persistTempFormToRealDB(formId);

                if (success) {
                    Log.i("GNAT Mobile", "entro a eliminar los datos de la base temporal");
                    this.form = formMgr.getFormRecord(this.form.getId());
                    this.formInstance = getFormInstance(this.form.getId());

                    formMgr.clearTempForms();
                }

                reloadListFormsField();

                needRestore = false;
            }

            boolean accessFromOk = true;

            if (accessFrom.equals("task") || accessFrom.equals("remote_task")) {
                String expAction = formInstance.getActionExpression();

                // Se preprocesa la expresión para el estado de una tarea.

                if (expAction != null && expAction.length() > 0) {
                    String exp;

                    LinkedHashMap<String, LocalAndGlobalVariable> lhmgv = new LinkedHashMap<>();

                    lhmgv.putAll(GNATUtils.addLinkedHashMaps(this.globalVariablesMgr.getLinkedHashMapFromGlobalVariables(),
                        this.localVariableMgr.getLinkedHashMapFromLocalVariables()));

                    exp = GNATUtils.parseTemplateStringWithVariables(expAction, lhmgv, false); //Primero las variables generales y locales
                    exp = GNATUtils.parseTemplateStringWithVars(exp, globalColumns, form.getColumns());//luego las de campos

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
        setVariablesForNextPosition(null, false);
        String msg = null;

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

        resetValidationFlags();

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

        if (formMgr.isPrincipalForm(formId, accessFrom)) {
            formMgr.deleteRemoteFormByFormId(formId);
            localVariableMgr.cleanAllVariables();
        }
    }

    /**
     * Muestra GridView de formularios
     */
    private void moveBackToGridView() {
        if (formMgr.isPrincipalForm(this.form.getId(), accessFrom)) {
            activity.finish();
        }
    }

    /**
     * Prepara los botones de estados (acciones) de una tarea.
     */
    private void prepareFormActionsButtons() {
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
}
