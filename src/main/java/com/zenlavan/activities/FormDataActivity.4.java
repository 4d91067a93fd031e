package com.zenlavan.activities;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import com.zenlavan.FormManager;
import com.zenlavan.FormRecord;
import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;
import com.zenlavan.SaveFieldData;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.db.table.LocalVariable;
import com.zenlavan.db.table.LocalVariableManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.views.ClearableEditTextCoordinates;
import java.util.ArrayList;
import java.util.List;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.OsmandIntents;
import net.norlalix.plus.activities.search.SearchActivity;
import use.net.osmand.plus.OsmandSettings;

public class FormDataActivity extends FragmentActivity implements SearchActivity.SearchActivityChild {

	private LinearLayout layoutFormHeader;
	private TextView lblTitleFormHeader;
	private TextView lblDescriptionFormHeader;
	
	private TextView lblBusinessId;
	private TextView lblTag;
	private TextView lblJoinedTasks;
	private TextView lblPriority;
	private TextView lblAuthCode;
	private TextView lblStatus;
	private TextView lblScheduledBegin;
	private TextView lblDueTime;
	private TextView lblSummary;
	private TextView lblDispatcherComments;
	private TextView lblTextToSearch;
	private TextView lblAddress;
	private TextView lblDistance;
	private TextView lblWorkOrder;
	private TextView lblWorkOrderStep;
	private TextView lblDepends;

	private LinearLayout layoutExtraData;
	
	private Button btnEdit;
	private Button btnSaveEdit;	
	private Button btnSaveContinue;
	private Button btnCancelEdit;
	
	private boolean editMode = false;
	private String labelEditBtn = null;
	private String labelSaveEditBtn = null;
	private String labelCancelEditBtn = null;
	private String labelSaveContinueBtn = null;

	private	Button btnJoinedTasks;
	private	Button btnShowHtmlInfo;
	private	Button btnDataObject;
	private	Button btnOpenMap;
	private	Button btnFinalize;

	private boolean accessFromGridView = false;
	private boolean backFromSelectCoordinatesManually = false;
	
	private TextView titleDetails;
	private TextView titleExtraData;

	private long   formId;
	private String accessFrom = null;
	private TaskPoint task;
	private FormManager.FormInstance formInstance;
	private boolean needRestore = false;
	private boolean returnPrincipal = false;
	private ArrayList<SaveFieldData> dataFields;

	private FormManager formMgr;
	private FormRecord form;
	private TaskManager taskMgr;
	private LocalVariableManager localVariableMgr;
	private Bundle bundle;
	private OsmandSettings settings;
	private OsmandApplication app;
	private Activity activity;
	
	private SQLiteDatabase db;

	/**
	 * The button shows only when the task is joinable and has candidates. It is looked up in both
	 * branches, so it is hidden in every other case.
	 */
	private void prepareButtonJoinedTasks() {
		if (task != null && task.isJoinable() && taskMgr.hasTasksToJoin(task)) {
			
			btnJoinedTasks = (Button) findViewById(R.id.btnJoinedTasks);
			
			btnJoinedTasks.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GNATUtils.delayEnabledControl(v, 500);
					
					// These three lists run in parallel, indexed by cursor row. The dialog's
					// "which" index uses the same position.
					final List<Integer> itemsIds = new ArrayList<Integer>();
					final List<String> itemsBusinessId = new ArrayList<String>();
					final List<Boolean> itemsChecked = new ArrayList<Boolean>();
					
					// Lists the candidate tasks: joinable, same task type, not this task, not
					// joined under another leader and not a leader itself. The is_group column is
					// 1 when the row is already joined to this task, so those rows start checked
					// in the dialog.
					StringBuilder sqlQuery = new StringBuilder();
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
					
					// Argument order must match the placeholders: leader id in the COALESCE
					// subquery, task type, the excluded own id, the work order (only in work order
					// mode), then the leader id in the NOT IN subquery. For example, task 42 of
					// type "X" outside work order mode gives {"42", "X", "42", "42"}.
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
					sqlQuery
						.append(
								"t.id NOT IN (SELECT task_id FROM joined_task WHERE leader_task_id != ?)" +
								" AND "
										+ "t.id NOT IN"
										+ " (SELECT leader_task_id FROM joined_task)")
						;
					
					// Columns are read by position: 0 id, 1 business_id, 2 is_group.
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
					builder.setMultiChoiceItems(itemsBusinessId.toArray(new CharSequence[itemsBusinessId.size()])
							, GNATUtils.toPrimitiveArray(itemsChecked), new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// Keeps the checked state current, so the OK handler sees the final
							// choices.
							itemsChecked.set(which, isChecked);
						}
					});
					
					builder.setNeutralButton(R.string.default_buttons_cancel, null);
					
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The whole group for this leader is replaced: delete every row, then
							// insert the checked ones. If an insert throws, endTransaction runs
							// without setTransactionSuccessful and the previous group stays. db is
							// reassigned to the handle the helper returns.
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
							
							// Runs after the transaction ends, so the label reflects the stored
							// rows.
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
		// accessFrom must be non-null here. The label uses List.toString, e.g. "<joined_tasks>:
		// [T1, T2]".
		if (accessFrom.equals("task") || accessFrom.equals("remote_task")) {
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
	 * Visibility is decided from the HTML present at setup. The click handler reads it again, so
	 * an empty value opens nothing.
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
			// Shown only when opened as "task" and not from the grid view. A null accessFrom would
			// throw here.
			if (accessFrom.equals("task") && !accessFromGridView) {
				btnDataObject.setVisibility(View.VISIBLE);
			}
			else {
				btnDataObject.setVisibility(View.GONE);
			}
		}
	}
	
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
							// The result returns to this activity with request code 1926.
							activity.startActivityForResult(i, 1926);
						}
					}
				});
			}
		}
	}
	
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
	
	private void prepareFormEditButtons() {
		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GNATUtils.delayEnabledControl(v, 500);
				onClickEditButton();
			}
		});
		// A null label keeps the text from the layout.
		if (labelEditBtn != null)
			btnEdit.setText(labelEditBtn);

		btnSaveEdit = (Button) findViewById(R.id.btnSaveEdit);
		btnSaveEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GNATUtils.delayEnabledControl(v, 500);

				// This clears the stored next element to "" before saving. The pointType read on
				// the next line is therefore always "".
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

				// Unlike Save, this keeps the stored next element, so the agile flow can continue
				// with it.
				saveFinalizeAndExitTask(task, settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.get(), true);
			}
		});

		hideKeyboard(activity);
		if (labelSaveContinueBtn != null)
			btnSaveContinue.setText(labelSaveContinueBtn);
	}

	/**
	 * Falls back to a new, unattached View, which has no window token. When clearable_edit is
	 * absent, nothing is hidden.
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

		boolean error = onClickSaveButton();
		// Continues only when onClickSaveButton returns true and the screen was opened from the
		// grid view.
		if (error && accessFromGridView) {

			if(pointType != null && !pointType.equals("") && !error) {

				// Pre-completes directly when allowed. Otherwise it asks for confirmation first.
				// Both paths act only when continueTask is set.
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
						// Not cancelable, so only the two layout buttons close it. Their listeners
						// are attached after show(), and dismiss goes through the returned dialog.
						builder.setCancelable(false);
						Button btnYes = (Button) dialogLayout.findViewById(R.id.btnYes);
						Button btnCancel = (Button) dialogLayout.findViewById(R.id.btnCancel);
						AlertDialog dialog = builder.show();
						btnYes.setOnClickListener(view -> {
							// Uses the stored preference rather than the pointType parameter.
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
				// Triggers the finalize button's own click handling. btnFinalize must already be
				// bound.
				btnFinalize.callOnClick();
			}
		}
	}

	public void prepareNextTaskAndShowPreCompletedToast(TaskPoint task, String pointType) {
		// Proceeds when the status change succeeds or the task is already pre_completed, so
		// repeating the action still advances.
		if (setStatusTask(task, "pre_completed", null) || task.getState().equals("pre_completed")) {
			setVariablesForNextPosition(pointType, true);
			turnOnPermissionToMove();
			String text = getResources().getString(R.string.task_in_pre_completed_state,
					getBusinessId());
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	}

	private void setVariablesForNextPosition(String pointType, boolean agil) {
		if (pointType != null && pointType.equals("")) {
			settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.set(pointType);
		}

		// A non-agile call always clears the stored next element.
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
		formInstance = getFormInstance(formId);
		reloadFormField();
		reloadListFormsField();

		// Task tag variables exist only for "task" access. The id is resolved from the business
		// id.
		if (accessFrom.equals("task")) {
			long taskId = taskMgr.getIdByBusinessId(task.getBusinessId());
			this.initLocalVariableTaskTags(taskId);
			this.initLocalVariableTaskTagsUnquote(taskId);
		}

		// Init expression
		if (!needRestore && !returnPrincipal) {
			executeInitExpression();
		}

		if (dataFields != null) {
			if (returnPrincipal) {
				loadFields();
			}
		}

		// These restore flags apply to one edit entry only.
		dataFields = null;
		needRestore = false;
		returnPrincipal = false;
		// Save-and-continue is visible only for the principal form in fast edit mode from the grid
		// view.
		btnSaveContinue.setVisibility(View.GONE);
		if (isInEditMode() && isPrincipalForm() && isInFastEditMode() && accessFromGridView) {
			btnSaveContinue.setVisibility(View.VISIBLE);
		}
	}
	
	private void reloadFieldsConfiguration() {
		if (editMode) {
			titleExtraData.setTextColor(getResources().getColor(R.color.GNATMobileFlatDarkColor));
		}
		else {
			titleExtraData.setTextColor(getResources().getColor(R.color.disabled_color));
		}
		
		// A Button is also a TextView, so it first gets the label colour and is then set to white.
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
			
			if (layoutExtraData.getChildAt(idx) instanceof Button) {
				Button btn = (Button) layoutExtraData.getChildAt(idx);
				btn.setTextColor(getResources().getColor(R.color.color_white));
			}
			// In edit mode, empty automatic coordinate fields get the last known location
			if (editMode) {
				if (layoutExtraData.getChildAt(idx) instanceof ClearableEditTextCoordinates) {
					ClearableEditTextCoordinates et = (ClearableEditTextCoordinates) layoutExtraData.getChildAt(idx);
					if (et.getMode().equals("automatic") && et.getText().toString().length() == 0) {
						// After a manual coordinate selection, the empty automatic field is not
						// refilled with the last location.
						if (!backFromSelectCoordinatesManually) {
							et.setLastLocation();
						}
					}
				}
			}
		}
	}
	
	/**
	 * True only for a non-null, non-empty stored next element.
	 */
	private boolean hasNextElementForAgilTaskProcessing() {
		return (settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.get() != null &&
			!settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.get().equals(""));
	}

	private void initLocalVariableTaskTags(long taskId){
		String taskTags = this.taskMgr.getTaskTagsForLocalVariable(taskId);
		// Requires this.activity to be this FormDataActivity instance, or the cast fails.
		LocalVariable userTaskTagsLocalVar = new LocalVariable(((FormDataActivity)this.activity).getFormLevel(), "task_tags", taskTags, true, false);
		this.app.getLocalVariableManager().createNestedVariable(userTaskTagsLocalVar);
	}

	private void initLocalVariableTaskTagsUnquote(long taskId){
		String taskTags = this.taskMgr.getTaskTagsForLocalVariableUnquote(taskId);
		LocalVariable userTaskTagsLocalVar = new LocalVariable(((FormDataActivity)this.activity).getFormLevel(), "task_tags_unquote", taskTags, true, true);
		this.app.getLocalVariableManager().createNestedVariable(userTaskTagsLocalVar);
	}
}
