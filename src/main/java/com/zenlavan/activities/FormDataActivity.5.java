package com.zenlavan.activities;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.zenlavan.ExtraField;
import com.zenlavan.FormManager;
import com.zenlavan.FormRecord;
import com.zenlavan.FormValidation;
import com.zenlavan.GNATUtils;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.actionExpressions.ActionExpression;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import net.norlalix.plus.activities.search.SearchActivity;

public class FormDataActivity extends FragmentActivity implements SearchActivity.SearchActivityChild {

    private LinkedHashMap<String, ExtraField> extraFields;
    private List<Button> listButtonActionExpression; //Lista de botones que tienen que re-ejecutar la expresion de accion

    private Activity activity;
    private LinearLayout layoutExtraData;
    private SQLiteDatabase db;

	private LocalVariableManager localVariableMgr;
	private GlobalVariablesManager globalVariablesMgr;

	private FormRecord form;
    private FormManager.FormInstance formInstance;

    private TaskManager taskMgr;
    private TaskPoint task;

    private boolean editMode = false;

    private boolean canBeSaved = true;
	private boolean validationsExecuted = false;
    private boolean validationDialogShown = false;
    private boolean validationDialogShownHasError = false;
    private AlertDialog validationAlertDialog;
    private String accessFrom = null;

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
    boolean isSave = false;
	private boolean onClickSaveButton() {
        View focus = getCurrentFocus();
        if(focus!=null) {
            focus.clearFocus();
        }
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
        executeSaveExpression();
        LinkedHashMap<String,String> saveNewColumns = new LinkedHashMap<>();
		boolean errorRequired = false;
		Iterator iteratorFields = extraFields.values().iterator();
		ExtraField extraField = null;
		boolean formatError;
		while (iteratorFields.hasNext()) {
			extraField = (ExtraField) iteratorFields.next();
			if (GNATUtils.isBasicClearableEditText(extraField.getRealField().getFieldType())) {
                if (extraField.getRealField().isSeparator()) {
                    continue;
                }
                ClearableEditText currentControl = (ClearableEditText) layoutExtraData.getChildAt(extraField.getControlPosition());
				boolean errorRegExp = GNATUtils.validateRegExp(extraField.getRealField().getRegexValidator(), currentControl.getText().toString());
				boolean errorMandatoryValue = GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE), currentControl.getText().toString());
				boolean errorTimeValue = false;
				boolean errorDateValue = false;
				boolean errorNegativeValue = GNATUtils.validateNegativeValue(extraField, currentControl);
				if ((extraField.getRealField().getFieldType().equals("time") || extraField.getRealField().getFieldType().equals("date")) && currentControl.getText() != null && ! currentControl.getText().toString().equals("")) {
					if (extraField.getRealField().getFieldType().equals("time") && GNATUtils.stringDisplayTimeToCalendar(currentControl.getText().toString()) == null) {
						errorTimeValue = true;
					}
					if (extraField.getRealField().getFieldType().equals("date") && GNATUtils.stringDisplayDateToCalendar(currentControl.getText().toString()) == null) {
						errorDateValue = true;
					}
				}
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
				if (extraField.getRealField().getCardinality().equals("1")) {
                    ClearableEditTextForm currentControl = (ClearableEditTextForm) layoutExtraData.getChildAt(extraField.getControlPosition());
					if (! GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE),currentControl.getText().toString())) {
						saveNewColumns.put(extraField.getRealField().getFieldName(), (currentControl.getFormChildId() == 0)?null:""+currentControl.getFormChildId());
                        currentControl.setError(null);
					} else {
						errorRequired = true;
						currentControl.setError(getString(R.string.control_required));
					}
					if (currentControl.getText().toString().length() > 0 && ! GNATUtils.isValidInternalControls(activity,currentControl.getFormChildId())) {
						errorRequired = true;
						currentControl.setError(getString(R.string.error_subform_data));	
					}
				} else {
                    FormList currentControl = (FormList) layoutExtraData.getChildAt(extraField.getControlPosition());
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
					if (! GNATUtils.validateMandatoryValue((extraField.getRealField().isMandatory() && currentControl.getVisibility() == View.VISIBLE),currentControl.getStringValue())) {
						saveNewColumns.put(extraField.getRealField().getFieldName(),(currentControl.getStringValue() == null || currentControl.getStringValue().equals(""))?null:currentControl.getStringValue());
                        currentControl.setError(null);
					} else {
						errorRequired = true;
						currentControl.setError(getString(R.string.control_required));
					}
			}
		}
		
		if (! errorRequired) {
			// Ejecuta las restricciones y muestra la advertencia
			ArrayList<FormValidation> listValidations = formInstance.getValidations();
            boolean hasErrorSQL = false;
			if (listValidations != null && listValidations.size() > 0 && !validationsExecuted && ! validationDialogShown) {
                ArrayList<ErrorValidation> listErrors = new ArrayList<>();
				Iterator<FormValidation> iterator = listValidations.iterator();
				LinkedHashMap<String, LocalAndGlobalVariable> vars = new LinkedHashMap<>();
				vars.putAll(GNATUtils.addLinkedHashMaps(globalVariablesMgr.getLinkedHashMapFromGlobalVariables(),localVariableMgr.getLinkedHashMapFromLocalVariables()));
				while (iterator.hasNext()) {
                    boolean result = false;
                    FormValidation formValidation = iterator.next();
                    String template = GNATUtils.parseTemplateStringWithVariables(formValidation.getPredicate(),vars, false);
					String predicate = GNATUtils.parseTemplateStringWithVars(template, saveNewColumns, form.getColumns());
					try {
						if (db != null) {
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
					if (! result && ! hasErrorSQL) {
						String message = GNATUtils.parseTemplateStringWithVariables(formValidation.getMessage(), vars, false);
						message = GNATUtils.parseTemplateStringWithVars(message, saveNewColumns, form.getColumns());
						listErrors.add(new ErrorValidation(formValidation.isWarning(),message));
					}
				}
				validationsExecuted=true;
                if (listErrors.size() <= 0 && ! hasErrorSQL) {
					canBeSaved = true;
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
					alertDialogBuilder.setTitle(R.string.validation_title_dialog);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setNeutralButton(R.string.default_buttons_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
						if (errorValidation.isWarning()) {
							ImageView iconErrorView = new ImageView(activity);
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
					if (hasErrorSQL) {
						LinearLayout linearLayout2 = new LinearLayout(activity);
						ImageView iconError = new ImageView(activity);
						iconError.setImageResource(android.R.drawable.ic_delete);
						linearLayout2.addView(iconError);
						TextView tvParcial = new TextView(activity);
						tvParcial.setPadding(5, 5, 5, 5);
						tvParcial.setTextSize(18);
						tvParcial.setText(R.string.exception_message_validation);
						linearLayout2.addView(tvParcial);
						layout.addView(linearLayout2);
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
					validationDialogShown = true;
					canBeSaved = false;
				}
			} else if (validationsExecuted && validationDialogShown && validationDialogShownHasError) {
				validationAlertDialog.show();
			}
			
			if (canBeSaved && ! validationDialogShown) {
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
			Toast toast = Toast.makeText(getApplicationContext(), R.string.task_save_error, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
            toast.show();

		}

        return isSave;
	}

    private void executeSaveExpression() {
        String actionExpression = formInstance.getSaveExpression();
        if (actionExpression != null && actionExpression.length() > 0) {
            ActionExpression.processFieldActionExpression(actionExpression, getActualDataControlsForm(), form.getColumns(), layoutExtraData, extraFields, listButtonActionExpression, activity);
        }
    }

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

    private class ErrorValidation {
        private boolean warning;
        private String message;
        public ErrorValidation(boolean warning,String message) {
            this.warning=warning;
            this.message=message;
        }
        public boolean isWarning() {
            return warning;
        }
        public String getMessage() {
            return message;
        }
    }
}
