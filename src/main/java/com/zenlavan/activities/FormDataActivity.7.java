package com.zenlavan.activities;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.zenlavan.ExtraField;
import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.FormManager;
import com.zenlavan.FormRecord;
import com.zenlavan.GNATUtils;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.actionExpressions.ActionExpression;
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
import java.util.LinkedHashMap;
import java.util.List;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.search.SearchActivity;
import use.net.osmand.plus.OsmandSettings;

/**
 * Manager of a local or a central form
 */
public class FormDataActivity extends FragmentActivity implements SearchActivity.SearchActivityChild {

	private Activity activity;
	private LinearLayout layoutActionsButtons, layoutExtraData;
	private RelativeLayout layoutTxtInformation;
	private Button btnAccept, btnJoinedTasks, btnReject, btnStart, btnFinalize, btnStop;
	private TextView txtInformation;

	//btn usados en el modo edicion
	private Button btnEdit, btnSaveEdit, btnCancelEdit, btnSaveContinue;
	private boolean editMode = false;
	/**
	 * Holds the last enable state computed for whichever action button was shown.
	 */
	private boolean enabledBtnValue = false;

	//maneja los objetos control que se visualizan para introducir y/o editar los datos
	private FormManager formMgr;
	private FormRecord form;
	private LinkedHashMap<String,ExtraField> extraFields;
	private OsmandSettings settings;

	private List<Button> listButtonActionExpression;

	/**
	 * Controls whether completing goes straight to finalizeTask and whether pre-completion is
	 * possible.
	 */
	private boolean accessFromGridView = false;	

	private TaskManager taskMgr;
	private long formId;
	private TaskPoint task;
	/**
	 * Must be set before the button helpers run, since they call equals on it.
	 */
	private String accessFrom = null;

	/**
	 * Set listener that changes the task state to taskStatus. Displays the stop
	 * dialog if configuration forces a stop reason (taskStatus == stopped), and
	 * asks for confirmation before completing. Show parameterized message, if given.
	 */
	private void setActionToButton(Button b, final String taskStatus, final String showMessage) {
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				GNATUtils.delayEnabledControl(v, 500);
				// With a forced stop reason the state is not changed here; the dialog takes over.
				// taskStatus must be non-null because equals is called on it.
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
							// Not cancelable, so only the Yes/Cancel buttons in the custom view
							// can close it; each dismisses manually.
							builder.setCancelable(false);
							Button btnAccept = view.findViewById(R.id.btnYes);
							Button btnCancel = view.findViewById(R.id.btnCancel);
							final AlertDialog alertDialog = builder.show();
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
						// Refresh and message happen only when the state change succeeds.
						if(setStatusTask(task, taskStatus, null)) {
							//Refresh activity
							refreshActivity(true);
							if(showMessage != null){
								// MessageFormat replaces {0} with the business id, e.g. "Task {0}
								// started" becomes "Task 42 started". Single quotes in the pattern
								// act as escapes.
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
		// Pre-completion needs both manager permission and grid access; otherwise the task goes
		// straight to "completed".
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
		// The activity finishes even when setStatusTask fails and no message is shown.
		activity.finish();
	}

	/** Display dialog to add remote comment. */
	private void addCommentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
		// Not cancelable, so back or an outside tap cannot lose the typed comment.
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(R.string.change_task_state_dialog_comment));
		// Set up the input
		final EditText input = new EditText(this);
		// Load current remote comments
		String remoteComments = taskMgr.getRemoteComment(this.formId);
		// Prefilled with the current remote comments, so the text sent back includes them plus any
		// edits.
		input.setText(remoteComments);
		//Change EditText input type to multiline
		input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		input.setSingleLine(false);
		input.setLines(3);
		input.setMaxLines(3);
		builder.setView(input);
		// Set up the buttons
		builder.setPositiveButton(getResources().getString(R.string.btn_accept),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean remoteComment = taskMgr.addRemoteComment(formId, input.getText().toString());
				// The result is only logged; the user gets no feedback either way.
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

		// getButton only returns the buttons after show(), so this must stay below dialog.show().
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
		// Requires the application object to be an OsmandApplication.
		OsmandApplication app = ((OsmandApplication) getApplication());
		app.setPermissionToMoveToNext(true);
	}

	private void hideTaskEditButtons() {
		//Se puede editar si no se accede desde una tarea, o si la tarea tiene un estado que no bloquea la edición
		
		if (!accessFrom.equals("task") && !accessFrom.equals("remote_task") 
				|| (task.getState()!=null && !task.getState().equals("assigned") && !task.getState().equals("accepted") && !task.getState().equals("stopped") && !task.getState().equals("rejected") && !task.getState().equals("completed") && !task.getState().equals("return_to_sender"))) {
			btnEdit.setVisibility(View.VISIBLE);
		} else {
			btnEdit.setVisibility(View.GONE);
		}				
		// Save, cancel and save-continue are hidden whenever the edit buttons are reset.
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

		// Remote forms and non-principal forms hide the whole action bar instead of individual
		// buttons.
		if(!accessFrom.equals("remote_form") &&
				formMgr.isPrincipalForm(this.form.getId(), accessFrom))
		{
			// Obtengo el estado de la tarea y la muestro en función del estado
			boolean accepted = settings.CENTRALITY_TASK_ACCEPTED_WITH_RESTRICTION.get();
			String state = this.task.getState();
			// Everything is hidden first so only the buttons for the current state end up visible.
			// The state must be non-null here.
			hideTaskActionsButtons();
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
					// Reject follows canAcceptOrRejectTask only, ignores the restriction setting
					// and gets no enable/disable effect.
					btnReject.setEnabled(canAcceptOrRejectTask);
				}
			}else {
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
						if(state.equals("started") || state.equals("pre_completed")) {
							btnFinalize.setVisibility(View.VISIBLE);
							// Finalize stays disabled until the task has a record that has been
							// validated.
							enabledBtnValue = task.getRecord() != null && task.getRecord().hasBeenValidated();
							btnFinalize.setEnabled(enabledBtnValue);
							buttonEnableDisableEffect(btnFinalize, enabledBtnValue);
							// Stop is offered only while started, never in pre_completed.
							if(task.isStopAllowed() && !state.equals("pre_completed")) {
								btnStop.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(state.equals("stopped")) {
								btnStart.setVisibility(View.VISIBLE);
								//Buttons restriction
								enabledBtnValue = ( !accepted &&
										taskMgr.canStartTask(this.task) ||
										accepted && taskMgr.canAcceptTask(this.task) );
								btnStart.setEnabled(enabledBtnValue);
								buttonEnableDisableEffect(btnStart, enabledBtnValue);
							}else {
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

	private TextView createCaptionField(FormField field) {
		TextView caption = new TextView(this);
		Spannable spannable = new SpannableString("");
		String displayName = field.getDisplayName().toUpperCase();

		// Checks go hidden, read-only, optional, mandatory, and the first match wins. A field
		// matching none gets an empty caption.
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
						// The span starts one past the name to skip the space. For "NAME", the
						// text "NAME (*)" has length 8 and the span 5..8 colours only "(*)".
						spannable.setSpan(new ForegroundColorSpan(Color.RED), displayName.length()+1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		caption.setText(spannable);

		return caption;
	}

	private void setTextChangedListener(View control, FormField field) {
		// control must be a ClearableEditText or subclass, or this cast fails.
		ClearableEditText cet = (ClearableEditText) control;
		EditText et = cet.getEditText();
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Any pending error is cleared before each edit and recomputed afterwards.
				et.setError(null);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A true result means a required value is missing, so the error is shown.
				if(GNATUtils.validateMandatoryValue(field.isMandatory(), et.getText().toString())){
					et.setError(getString(R.string.control_required));	
				}
				else {
					et.setError(null);
				}
				// Action expressions run here only in edit mode. Picker-style types run on every
				// text change. Text and number types run here only when read-only, emptied or
				// disabled. Typing into an enabled text field is handled on focus loss instead, so
				// it does not run once per keystroke.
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
					// The ignore flag is one-shot: it skips exactly one change and then clears
					// itself, so the next change runs the expression again.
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
							// A missing required value takes precedence over a regex mismatch in
							// the error text.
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
						// A lone "." would not parse as a number, so it becomes "0.0".
						if(sNumber.equals(".")) {
							et.setText("0.0");
						}
					}

					if(field.getFieldType().equals("number") || field.getFieldType().equals("number_decimal")||
							field.getFieldType().equals("text") || field.getFieldType().equals("text_multiline")){
						cet = (ClearableEditText) control;
						// tempValue is captured on focus gain. The expression re-runs on focus
						// loss only when the text actually differs, so tabbing through a field
						// without editing triggers nothing.
						if(editMode && !cet.getTempValue().equals(cet.getEditText().getText().toString())){
							ActionExpression.processFieldActionExpression(field.getActionExpression(), getActualDataControlsForm(), form.getColumns(), layoutExtraData, extraFields, listButtonActionExpression, activity);							
						}
					}
				}else{
					if(field.getFieldType().equals("number") || field.getFieldType().equals("number_decimal")||
							field.getFieldType().equals("text") || field.getFieldType().equals("text_multiline")){
						if(editMode) {
							ClearableEditText cet = (ClearableEditText) control;
							// Recorded only in edit mode; the focus-loss comparison is guarded by
							// editMode too.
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
	 * Spinner controls get a text listener but no focus listener.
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
		// The form id is set before listeners are attached.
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

	private FormList createFormList(FormField field, FormData data, int layout)
	{
		// This local shadows the form field. FormList gets no listeners.
		FormList form = new FormList(activity, field, data, layout, this.formId);
		return form;
	}

	private BooleanCheckBox createBooleanField(FormField field, FormData data, int layout){
		BooleanCheckBox temp = new BooleanCheckBox(activity, field, data, layout);
		temp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onClickCheckbox runs before the expression. Unlike text controls, this fires
				// regardless of editMode.
				temp.onClickCheckbox();
				ActionExpression.processFieldActionExpression(field.getActionExpression(), FormDataActivity.this.getActualDataControlsForm(), FormDataActivity.this.form.getColumns(),
						FormDataActivity.this.layoutExtraData, FormDataActivity.this.extraFields, FormDataActivity.this.listButtonActionExpression, FormDataActivity.this.activity);
			}
		});

		return temp;
	}
}
