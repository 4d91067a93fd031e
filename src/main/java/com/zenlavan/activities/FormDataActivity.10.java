package com.zenlavan.activities;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentActivity;

import com.zenlavan.ExtraField;
import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.FormManager;
import com.zenlavan.FormRecord;
import com.zenlavan.GNATDbHelper;
import com.zenlavan.SaveFieldData;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.actionExpressions.ActionExpression;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.search.SearchActivity;

@SuppressWarnings("deprecation")
public class FormDataActivity extends FragmentActivity implements SearchActivity.SearchActivityChild {
	private OsmandApplication app;
	private Activity activity;
	// Variable que almacena el introducido por el usuario en los campos
	private ArrayList<SaveFieldData> dataFields;
	private FormManager formMgr;
	private FormManager.FormInstance formInstance;
	private GNATDbHelper gnatHelper;
	private TaskManager taskMgr;
	// Layout donde están los campos
	private LinearLayout layoutExtraData;
	private boolean editMode = false;
	private boolean needRestore = false;
	private int formLevel;
	private FormRecord form;
	private TaskPoint task;
	private LinkedHashMap<String, ExtraField> extraFields;
	private LocalVariableManager localVariableMgr;
	long formChildId = 0;

	/**
	 * Fills each tagged child of layoutExtraData with the values kept in dataFields and applies
	 * its enabled state. Untagged children are skipped.
	 */
	public void loadFields() {
		View view = null;
		FormField field = null;
		if (layoutExtraData.getChildCount() > 0) {
			ArrayList<FormField> formFields = formInstance.getFields();
			for (int i = 0; i < layoutExtraData.getChildCount(); i++) {
				view = layoutExtraData.getChildAt(i);
				// The tag holds the FormField the view was built for, and only its id is used to
				// find the current field definition.
				FormField viewTag = (FormField) view.getTag();
				if (viewTag != null) {
					for (FormField formField : formFields) {
						if (formField.getId() == viewTag.getId()) {
							field = formField;
							break;
						}
					}
					if (field == null) continue;
					// ClearableEditText is tested after the more specific views, so any of them
					// that extend it still reach their own branch.
					if (view instanceof ClearableEditTextSpinner) {
						ClearableEditTextSpinner spinner = (ClearableEditTextSpinner) view;
						EditText ET_spinner = spinner.getEditText();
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
	 * Creates a temporary child record for a form field, fills it with each field's default
	 * expression, and links it to the parent form. Returns the child id.
	 */
	public long createSubForm(long formId, long formFieldId, int cardinality, boolean isList, String formChildIds) {
		// Inicia la transacción para crear el subformulario
		SQLiteDatabase mDb = gnatHelper.getReadableDatabase();
		// All inserts below share one transaction. If any step throws, endTransaction runs without
		// setTransactionSuccessful and the whole child record is rolled back.
		mDb = GNATDbHelper.beginTransaction(mDb, "createSubForm");

		try {
			String sql = "SELECT fd.name FROM form_def fd " +
					"INNER JOIN form_def_field_form_def_relation fdffdr " +
					"ON fd.id = fdffdr.form_def_id  " +
					"WHERE fdffdr.form_def_field_id = ?";
			Cursor cursor = mDb.rawQuery(sql, new String[]{formFieldId + ""});
			String formName = "";
			if (cursor.moveToFirst()) {
				formName = cursor.getString(0);
			}
			cursor.close();

			LinkedHashMap<String, FormData> dataToSave = new LinkedHashMap<>();

			FormManager formMgr = app.getFormManager();
			FormManager.FormInstance formInstance = formMgr.getFormInstance(formName);
			ArrayList<FormField> fields = formInstance.getFields();

			// One timestamp, taken before the loop, is shared by every default value, so all
			// fields of the child carry the same time.
			Calendar c = Calendar.getInstance();

			// obtiene los valores por defecto de los campos
			for (FormField field : fields) {
				String fieldName = field.getFieldName();
				String strValue = ActionExpression.executeDefaultExpression(field.getDefaultExpression(), this.activity);

				dataToSave.put(fieldName, new FormData(0, strValue, c, null, null, formMgr.getFieldById(field.getId())));
			}
			// This assigns the formChildId field, so the new id is also kept on the activity and
			// returned below.
			formChildId = formInstance.insertTempForm(dataToSave);
			//Guardar FKs
			String strFormChildId = String.valueOf(formChildId);
			// A single child replaces the stored ids, while a list field appends to them. For
			// example, "12,15" with new id 20 gives "12,15,20", and null or empty ids give "20".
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
			// Must stay the last step in the try, so a failure in setTempNewFormChild also rolls
			// back the inserted child.
			mDb.setTransactionSuccessful();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			mDb.endTransaction();
		}
		// The database reference is released only after the transaction has ended, on success or
		// failure.
		mDb.releaseReference();
		// Runs whether or not the transaction succeeded, and drops local variables of deeper form
		// levels.
		localVariableMgr.deleteHigherFormLevel(formLevel);

		return formChildId;
	}

	/**
	 * Form fields with cardinality 1 are shown as ClearableEditTextForm at their control position,
	 * and the cast depends on that layout.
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
	 * Other form fields are shown as FormList at their control position. Child ids are updated
	 * only once dataFields exists, but the list is refreshed either way.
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
	 * A temporary copy of the form takes precedence over the stored one.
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
		if (editMode) {
			needRestore = false;
		}
		Log.i("GNAT Mobile", "onBackPressed() - needRestore: " + needRestore);
		super.onBackPressed();
	}

	/**
	 * The state is shown through a foreground drawable, leaving the button's own background
	 * untouched.
	 */
	private void buttonEnableDisableEffect(Button button, boolean isEnabled) {
		if (!isEnabled){
			button.setForeground(getResources().getDrawable(R.drawable.task_button_disabled_effect));
		} else {
			button.setForeground(getResources().getDrawable(R.drawable.task_button_enabled_effect));
		}
	}

	/**
	 * Moves the task to started before editing. An assigned task goes through accepted, and
	 * started is set only if accepted succeeds. Stopped and accepted tasks go straight to started.
	 * A null or completed state changes nothing.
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
				// Edit mode is entered only after the activity has been refreshed with the new
				// state. A ParseException skips edit mode.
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
