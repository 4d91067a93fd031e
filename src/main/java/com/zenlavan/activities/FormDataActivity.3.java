package com.zenlavan.activities;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.ExtraField;
import com.zenlavan.FormManager;
import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;
import com.zenlavan.RemoteForm;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.db.table.WorkOrder;
import com.zenlavan.db.table.WorkOrderManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.widget.GeneralMenuActions;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.search.SearchActivity;

import use.net.osmand.osm.LatLon;
import use.net.osmand.osm.MapUtils;
import use.net.osmand.plus.ClientContext;
import use.net.osmand.plus.OsmAndFormatter;
import use.net.osmand.plus.OsmandSettings;
import use.net.osmand.plus.routing.RoutingHelper;

/*
 * This activity is used to display data of a remote form in "read-only mode", or editable mode depending
 * on a flag
 *
 */
public class FormDataActivity extends FragmentActivity implements SearchActivity.SearchActivityChild {
	private Activity activity;
	private OsmandApplication app;
	private OsmandSettings settings;
	private LatLon location;
	private TaskPoint task;// tarea asociada al formulario
	private SQLiteDatabase db;// base de datos de la aplicacion
	private FormManager.FormInstance formInstance;// Formulario local asociado a la tarea
	private LinkedHashMap<String, ExtraField> extraFields;// The extra fields associated with the form array
	private TextView titleDetails;
	private TextView lblDepends;
	private TaskManager taskMgr;
	private FormManager formMgr;
	private TextView lblWorkOrder;
	private WorkOrderManager workOrderMgr;
	private RemoteForm remoteForm;// RemoteForm asociado a la tarea
	private TextView lblBusinessId;
	private TextView lblTextToSearch;
	private TextView lblTag;
	private TextView lblAddress;
	private TextView lblStatus;
	private TextView lblPriority;
	private TextView lblDueTime;
	private TextView lblScheduledBegin;
	private TextView lblDispatcherComments;
	private TextView titleExtraData;
	private TextView lblAuthCode;
	private TextView lblDistance;
	private LinearLayout layoutExtraData;
	private TextView lblWorkOrderStep;
	private Button btnRemoteComment;
	private TextView lblSummary;
	private String formTitle;
	private List<Button> listButtonActionExpression;
	private TextView lblJoinedTasks;
	private Button btnJoinedTasks;

	/**
	 * 0 means no form in edit mode when it is passed to setFormIdInEditMode.
	 */
	private long formId;// identificador del formulario
	private boolean editMode = false;

	private String titleFromRouteView = null;
	private boolean canBeSaved = true;
	private boolean validationsExecuted = false;
	private boolean validationDialogShown = false;
	private boolean validationDialogShownHasError = false;

	private boolean accessFromGridView = false;
	private String accessFrom = null;//puede ser nulo
	private boolean needRestore = false;
	private boolean returnPrincipal = false;
	private boolean taskTTSUseAsTitle = false;
	private boolean removedTask = false;

	@Override
	public void finish() {
		// While editing, leaving is blocked. The dialog only asks the user to save or cancel
		// first, and the activity stays open. A pending restore or a removed task skips this
		// check.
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
			// Result code 600 is set only when a restore is pending and the caller asked to return
			// to the principal form.
			if (needRestore && returnPrincipal) {
				Intent intent = new Intent();
				setResult(600, intent);
				super.finish();
			} else {
				super.finish();
			}
		}
	}

	private void resetValidationFlags() {
		// Restores the initial values of the validation flags.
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
			// Only "return_to_sender" opens a transaction before the update, and db is replaced
			// with the handle returned by beginTransaction.
			if (string.equals("return_to_sender")) {
				Log.i("GNAT Mobile", "Setenado estado RETURN_TO_SENDER y abriendo transacci\u00f3n...");
				db = GNATDbHelper.beginTransaction(db, "setStatusTask");
			}
			// If the update throws ParseException, resp stays false, so the caller sees it as not
			// updated.
			resp = taskMgr.updateStateTaskById(task.getId(), string,
					msg, GNATUtils.getActualPointLocation(activity));
			// Navigation stops only when the task actually moved to "started".
			if (resp && string.equals("started")) {
				stopGPSNavigation();
			}

			// Sincroniza el nuevo estado de la tarea si el servicio de sincronismo esta corriendo
			if (resp
					&& canSyncNow(string)
					&& GNATUtils.isServiceRunning(this,
					"com.zenlavan.SyncService")) {
				new GeneralMenuActions(this).onSyncNow();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return resp;
	}

	private boolean canSyncNow(String string) {
		// True unless the state is "started" or "accepted" while in fast edit mode and opened from
		// the grid view; the state must also be in the list below. For example, "started" from the
		// grid in fast edit mode gives false, "stopped" always gives true, and "assigned" always
		// gives false.
		return (!(string.equals("started") || string.equals("accepted"))
				|| !isInFastEditMode() || !accessFromGridView)
				&& (string.equals("accepted") || string.equals("started")
				|| string.equals("completed")
				|| string.equals("pre_completed")
				|| string.equals("stopped") || string.equals("rejected") || string
				.equals("return_to_sender"));
	}

	private void stopGPSNavigation() {
		RoutingHelper rh = app.getRoutingHelper();
		// The route is cleared only if one exists or is in progress, and the previous application
		// mode is then restored. The stop broadcast is always sent.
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

	private void openTaskStateReasonDialog(final String string) {
		// TODO Factorizar
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this,
				R.style.CustomRoundAlertDialog);

		String msg = getString(R.string.msg_reject_task);
		// Only "rejected" and "stopped" open a dialog; any other state returns without showing
		// one. The reject message is the default and is replaced for "stopped".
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
				// The dialog is dismissed whether or not the state change succeeds. A rejected
				// task closes the screen, while a stopped one reloads it.
				if (setStatusTask(task, string,
						editText.getText().toString())) {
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
		boolean finish = false;
		// accessFrom must be set before this runs, because every branch calls equals on it. Its
		// values here are "task", "remote_task" and "remote_form".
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
		// Returns false when the activity was closed, so callers must not touch the task after
		// that.
		return !finish;
	}

	/**
	 * Recarga datos de pantalla a partir de la tarea o formulario
	 */
	private void showTaskData() {
		LinearLayout taskDetail = findViewById(R.id.taskDetail);

		// Inyectar datos de tarea o formulario a pantalla
		if (accessFrom.equals("remote_form")) {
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
			// Must run before the title is chosen, because it sets taskTTSUseAsTitle. The route
			// view title wins only when it is non-empty and that flag is on; otherwise the
			// business id is used.
			checkForSetTitle();
			if (this.titleFromRouteView != null && !this.titleFromRouteView.equals("")
					&& taskTTSUseAsTitle) {
				this.getActionBar().setTitle(this.titleFromRouteView);
			} else {
				this.getActionBar().setTitle(task.getBusinessId());
			}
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
			lblWorkOrder.setText(MessageFormat.format(getString(R.string.work_order),
					task.getWorkOrder()));
			lblWorkOrder.setVisibility(View.VISIBLE);
		} else {
			// Each label is cleared as well as hidden, so a refresh never leaves a value from an
			// earlier task on screen.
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
			// Tags are read by the id looked up from the business id, not by task.getId().
			long taskId = taskMgr.getIdByBusinessId(task.getBusinessId());
			SpannableString spannableTags = taskMgr.getTaskTags(taskId);

			// An empty tag text, or one containing the "no tag" string, hides the label.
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

		updateLblJoinedTasks();

		// scheduledBegin
		if ((accessFrom.equals("task") || accessFrom.equals("remote_task"))
				&& task.getScheduledBegin() != null) {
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
			// The distance is truncated to an int before formatting.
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
			// This block only shows the button and never hides it.
			if (btnRemoteComment != null) {
				btnRemoteComment.setVisibility(View.VISIBLE);
			}
		}

		// Re-applies the current mode after a reload, so buttons and control enablement match the
		// fresh data.
		setEditMode(editMode);
	}

	/**
	 * Lee de la orden de trabajo si el TTS de la tarea se usa como titulo
	 */
	private void checkForSetTitle() {
		WorkOrder wo;
		if (task != null && task.getWorkOrder() != null) {
			wo = workOrderMgr.getWorkOrder(task.getWorkOrder());
			if (wo != null && wo.getTaskTTSUseAsTitle() != null) {
				// When the work order or its flag is missing, the previous value of
				// taskTTSUseAsTitle is kept.
				this.taskTTSUseAsTitle = wo.getTaskTTSUseAsTitle();
			} else {
				Log.w("GNAT Mobile", "WorkOrder o taskTTSUseAsTitle es null");
			}
		} else {
			Log.w("GNAT Mobile", "Task o workOrder es null");
		}
	}

	private void setEditMode(boolean editMode) {
		// The field is set first because the calls below read editMode.
		this.editMode = editMode;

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
			// With a pending restore, the extra controls are left as they are instead of being
			// enabled.
			if (!needRestore) {
				setEnableTaskExtraControls();
			}

			// set formId in app for check if is in edit mode
			app.setFormIdInEditMode(formId);
			
			// Offline location runs only while a form that needs coordinates is being edited, and
			// it is turned down again on leaving edit mode.
			if (formMgr.needsCoordinates(formId)) {
				((OsmandApplication) getApplicationContext()).getOfflineLocation();
			}
		} else {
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

	private void setEnableTaskExtraControls() {
		// FIXME Refactor a ExtraField para que se pueda consultar el estado del control?
		for (ExtraField ef : extraFields.values()) {
			// Read-only fields and separators stay disabled. getControlPosition must index
			// layoutExtraData in the same order the controls were added.
			if (!ef.getRealField().isReadOnly()
					&& !ef.getRealField().isSeparator()) {
				layoutExtraData.getChildAt(ef.getControlPosition()).setEnabled(true);
			}
		}
		for (Button button : listButtonActionExpression) {
			button.setEnabled(true);
		}
	}

	private void setDisableTaskExtraControls() {
		// FIXME Mover a ExtraFields?
		for (ExtraField ef : extraFields.values()) {
			// Disabling skips only separators, so read-only fields are disabled too.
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
}
