/*
 * Builds the task-filter dialog: a multi-choice list of filter criteria whose checked states come
 * from a TaskFilter, with a second dialog for some criteria that opens when the entry is checked
 * so its value can be entered. onAttach must run first, because it creates the settings, the
 * TaskFilter, the task-type array and the listener that onCreateDialog and the click listener use.
 * The list has eleven entries when work-order execution is allowed and not ignored, otherwise ten
 * with the work-order entry removed, so each index after 3 moves down by one; the click listener
 * and the apply button both branch on that same settings test. Sub-dialogs write their values to
 * the TaskFilter at once, while the on/off flags are written only by the main apply button, which
 * then notifies the host activity.
 */
package com.zenlavan.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenlavan.GNATUtils;
import com.zenlavan.TaskFilter;
import com.zenlavan.activities.TaskListGridViewActivity;
import com.zenlavan.activities.TasksActivity;
import com.zenlavan.db.table.TranslationManager;
import com.zenlavan.gnatmobile5.R;

import java.util.List;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

public class AlertDialogFilterOptions extends DialogFragment {

    /**
     * Checked state for the task-type sub-dialog, created all false in onAttach with one slot per
     * entry of getTaskTypeSelectedOptions and updated in place as boxes are toggled. The apply
     * handler indexes it by the positions of getTaskTypeOptions, so it needs at least that many
     * slots.
     */
    private boolean[] selected;
    /**
     * Host activity stored in onAttach; it is the context for every sub-dialog and the target of
     * the instanceof check on apply.
     */
    private Activity activity;
    /**
     * Filter state being edited: each sub-dialog writes its value here directly, and the main
     * apply button writes the on/off flags.
     */
    private TaskFilter taskFilter;
    /**
     * Its ALLOWS_EXECUTION_WORK_ORDER and IGNORE_WORK_ORDER_IN_FILTER values decide whether the
     * work-order entry is listed, and so which list index means which criterion.
     */
    private OsmandSettings settings;
    /**
     * Created on first use by getTranslationManager and reused afterwards.
     */
    private TranslationManager translationManager;

    private float screenDensityValue;
	
	/**
	 * The two labels for the completeness single-choice dialog, looked up by translation key with
	 * the given literal as fallback; the picked position, 0 or 1, is what setCompletenessValue
	 * receives.
	 */
	String[] completenessOptions =  new String[] {
			getTranslationManager((Context)activity).optTranslation("task_filter::task_with_data",         "Con datos"),
			getTranslationManager((Context)activity).optTranslation("task_filter::task_without_data",      "Sin datos") };

    /**
     * Callback the host activity must implement; onAttach casts the activity to it, and the main
     * apply button calls it once all flags are stored.
     */
    public interface AlertPositiveFilterOptionsListener {
        public void onFilterOptionsPositiveClick();
    }

    AlertPositiveFilterOptionsListener alertPositiveFilterOptionsListener;

    /**
     * Prepares everything the dialog later reads: settings and a new TaskFilter from the
     * application, the task-type array sized to the filter's options, and the callback. A host
     * that does not implement AlertPositiveFilterOptionsListener fails here with a
     * ClassCastException naming the activity, not later on the first apply.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;

        this.settings = ((OsmandApplication)activity.getApplication()).getSettings();

        taskFilter = new TaskFilter((OsmandApplication)activity.getApplication());

        selected = new boolean[taskFilter.getTaskTypeSelectedOptions().length];

        this.screenDensityValue = GNATUtils.getDeviceScreenDensityValue(activity);

        try {
            alertPositiveFilterOptionsListener = (AlertPositiveFilterOptionsListener) activity;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AlertPositiveFilterOptionsListener");
        }
    }

    /**
     * Reacts to toggles in the main list; an entry opens its sub-dialog only when it becomes
     * checked, and unchecking changes nothing but the list's own state. Index 0 (task type) and 3
     * (quantity) are fixed, while later indices come from the same work-order test used in
     * onCreateDialog: with the work-order entry, summary is 5, task id 6, address 8, parity 9 and
     * completeness 10; without it each is one lower, so summary is 4. Entries 1, 2 and scheduled
     * begin have no sub-dialog.
     */
    DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            if (which == 0) {
                if (isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RoundDialogStyle);
                    LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                    builder
                            .setTitle(R.string.task_type);

                    // Boxes start from selected, so reopening this sub-dialog shows the earlier
                    // choice; the item listener copies each toggle into the array.
                    builder.setMultiChoiceItems(
                            taskFilter.getTaskTypeOptions(),
                            selected,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    selected[which] = isChecked;
                                }
                            });
                    builder.setPositiveButton(
                            activity.getText(R.string.default_buttons_apply),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Counts the checked types, then joins the checked labels in
                                    // list order with a pipe between them; j stays below cnt for
                                    // every checked item, so the test only skips the separator
                                    // before the first one. Example: labels A, B, C with A and C
                                    // checked give cnt 2 and the value "A|C"; nothing checked
                                    // gives an empty string.
                                    int cnt = 0, j = 0;
                                    for (j = 0; j < selected.length; j++) {
                                        if (selected[j])
                                            cnt++;
                                    }
                                    String[] items = taskFilter.getTaskTypeOptions();
                                    String values = "";
                                    j = 0;
                                    for (int i = 0; i < items.length; i++) {
                                        if (selected[i]) {
                                            if (j > 0 && j < cnt)
                                                values += "|";
                                            values += items[i];
                                            j++;
                                        }
                                    }
                                    taskFilter.setTaskTypeSelectedValues(values);
                                }
                            });
                    // Cancel closes without writing a value, but selected still holds the toggles
                    // made here, so they appear again on the next open.
                    builder.setNeutralButton(
                            activity.getText(R.string.default_buttons_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // The buttons exist only once the dialog is shown, so show comes before
                    // getButton; both then get one shared layout with weight 2 and no margins, so
                    // they share the button row equally.
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    LinearLayout.LayoutParams negBtnLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
                    negBtnLp.setMargins(0, 0, 0, 0);
                    neutralButton.setLayoutParams(negBtnLp);
                    negButton.setLayoutParams(negBtnLp);

                }
            } else if (which == 3) {
                //Task Quantity Option
                if (isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
                    builder.setTitle(R.string.task_quantity);

                    // Preselects the stored quantity item; a pick is saved at once and closes the
                    // dialog, with no separate apply step.
                    builder.setSingleChoiceItems(
                            TaskFilter.getTaskQuantityOptions(),
                            taskFilter.getTaskQuantitySelectedItem(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    taskFilter.setTaskQuantitySelectedItem(which);
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            } else if (which == (settings.ALLOWS_EXECUTION_WORK_ORDER.get() && !settings.IGNORE_WORK_ORDER_IN_FILTER.get() ? 4 : -1)) {
                //Work Order Option
                if (isChecked) {
                    // When the work-order entry is hidden the branch test compares with -1, which
                    // no list position equals, so this branch only runs with the entry shown. The
                    // list is fetched from the task manager on every check, and the dialog cannot
                    // be cancelled, so it closes by a pick or by the accept button of the message
                    // shown when the list is empty.
                    final List<String> listWorkOrder = ((OsmandApplication) activity.getApplication()).getTaskManager().getListWorkOrderToSelection();
                    AlertDialog.Builder builder =  new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
                    builder.setTitle(R.string.order_work_order);
                    builder.setCancelable(false);
                    if(listWorkOrder.size() > 0) {
                        // -1 leaves no item preselected; the picked string is stored as the
                        // work-order value and the dialog closes.
                        builder.setSingleChoiceItems(listWorkOrder.toArray(new CharSequence[listWorkOrder.size()]), -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                taskFilter.setWorkOrderValue(listWorkOrder.get(which));
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        builder.setMessage(R.string.not_has_found_work_orders);
                        builder.setNeutralButton(activity.getText(R.string.btn_accept), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        // show returns the dialog, whose accept button is then given the full row
                        // width.
                        AlertDialog ad = builder.show();
                        Button negButton = ad.getButton(AlertDialog.BUTTON_NEUTRAL);
                        LinearLayout.LayoutParams negBtnLp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        negBtnLp.setMargins(0, 0, 0, 0);
                        negButton.setLayoutParams(negBtnLp);
                    }
                }
            } else if (which == (settings.ALLOWS_EXECUTION_WORK_ORDER.get() && !settings.IGNORE_WORK_ORDER_IN_FILTER.get() ? 5 : 4)) {
                //Summary Option
                if (isChecked) {
                    // Summary, task id and address all use this one input layout, whose R.id.input
                    // field is filled from the current filter value. Apply stores the text as
                    // typed, including an empty string, and cancel leaves the stored value
                    // unchanged.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
                    LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                    final View summaryDialog = inflater.inflate(R.layout.activity_dialog_inputtext, null);
                    builder
                            .setTitle(R.string.summary);
                    builder.setCancelable(false);

                    builder.setView(summaryDialog);

                    final EditText summary = (EditText) summaryDialog.findViewById(R.id.input);
                    summary.setText(taskFilter.getSummaryValue());
                    builder.setPositiveButton(
                            activity.getText(R.string.default_buttons_apply),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    taskFilter.setSummaryValue(summary.getText().toString());
                                }
                            });
                    builder.setNeutralButton(
                            activity.getText(R.string.default_buttons_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });


                    // The view is set on both the builder and the created dialog; the buttons get
                    // their layout after show, as in the task-type dialog.
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setView(summaryDialog);
                    alertDialog.show();
                    Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    LinearLayout.LayoutParams negBtnLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
                    negBtnLp.setMargins(0, 0, 0, 0);
                    neutralButton.setLayoutParams(negBtnLp);
                    negButton.setLayoutParams(negBtnLp);
                }
            } else if (which == (settings.ALLOWS_EXECUTION_WORK_ORDER.get() && !settings.IGNORE_WORK_ORDER_IN_FILTER.get() ? 6 : 5)) {
                //Task Id Option
                if (isChecked) {
                    // Same flow as the summary dialog, reading and writing the task-id value
                    // instead.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
                    LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                    final View taskIdDialog = inflater.inflate(R.layout.activity_dialog_inputtext, null);
                    builder.setView(taskIdDialog);
                    final EditText taskId = (EditText) taskIdDialog.findViewById(R.id.input);
                    builder.setTitle(R.string.task_id);
                    builder.setCancelable(false);
                    taskId.setText(taskFilter.getTaskIdValue());
                    builder.setPositiveButton(
                            activity.getText(R.string.default_buttons_apply),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    taskFilter.setTaskIdValue(taskId.getText().toString());
                                }
                            });
                    builder.setNeutralButton(
                            activity.getText(R.string.default_buttons_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setView(taskIdDialog);
                    alertDialog.show();
                    Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    LinearLayout.LayoutParams negBtnLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
                    negBtnLp.setMargins(0, 0, 0, 0);
                    neutralButton.setLayoutParams(negBtnLp);
                    negButton.setLayoutParams(negBtnLp);
                }
            } else if (which == (settings.ALLOWS_EXECUTION_WORK_ORDER.get() && !settings.IGNORE_WORK_ORDER_IN_FILTER.get() ? 8 : 7)) {
                //Task Address (Street Name) Option
                if (isChecked) {
                    // Same input flow for the street text; its index skips the scheduled-begin
                    // entry, 7 or 6, which opens nothing.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
                    LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                    final View addressDialog = inflater.inflate(R.layout.activity_dialog_inputtext, null);
                    builder.setTitle(R.string.task_address);
                    builder.setCancelable(false);
                    builder.setView(addressDialog);

                    final EditText adress = (EditText) addressDialog.findViewById(R.id.input);
                    adress.setText(taskFilter.getAddressValue());
                    builder.setPositiveButton(
                            activity.getText(R.string.default_buttons_apply),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    taskFilter.setAddressValue(adress.getText().toString());
                                }
                            });
                    builder.setNeutralButton(
                            activity.getText(R.string.default_buttons_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setView(addressDialog);
                    alertDialog.show();
                    Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    LinearLayout.LayoutParams negBtnLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
                    negBtnLp.setMargins(0, 0, 0, 0);
                    neutralButton.setLayoutParams(negBtnLp);
                    negButton.setLayoutParams(negBtnLp);
                }
            } else if (which == (settings.ALLOWS_EXECUTION_WORK_ORDER.get() && !settings.IGNORE_WORK_ORDER_IN_FILTER.get() ? 9 : 8)) {
                //Task Address Number Parity Option
                if (isChecked) {
                    // Preselects the stored parity position; the picked position is stored at once
                    // and the dialog closes.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
                    builder.setTitle(R.string.task_address_parity);

                    builder.setSingleChoiceItems(
                            TaskFilter.getTaskAddressNumberParityOptions(),
                            taskFilter.getAddressNumberParityValue(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    taskFilter.setAddressNumberParityValue(which);
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            } else if (which == (settings.ALLOWS_EXECUTION_WORK_ORDER.get() && !settings.IGNORE_WORK_ORDER_IN_FILTER.get() ? 10 : 9)) {
                //Completeness Option
                if (isChecked) {
                    // The title comes from a translation key with the app's string resource as
                    // fallback.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
                    builder.setTitle(getTranslationManager((Context)activity).optTranslation("task_filter::by_completeness", activity.getString(R.string.filter_completeness)));

                    builder.setSingleChoiceItems(
                            completenessOptions,
                            taskFilter.getCompletenessValue(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    taskFilter.setCompletenessValue(which);
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            }
        }
    };

    /**
     * Builds the main dialog from the flags stored in the TaskFilter, choosing the eleven-entry
     * list with work order or the ten-entry list without it, so the flag array and the option
     * labels match position by position. The dialog is shown here, before it is returned, so that
     * its two buttons exist and can be laid out.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RoundDialogStyle);

        // Probes the host type by cast: if it is not a TaskListGridViewActivity the cast throws,
        // the exception is swallowed and the flag stays false; the result is only logged.
        boolean fromGridView = false;

        try {
            ((TaskListGridViewActivity)getActivity()).getOrigin();
            fromGridView = true;
        } catch(Exception ex) {

        }

        Log.d("GNAT Mobile", "fromGridView: " + fromGridView);

        builder
                .setTitle(R.string.filter);

        boolean[] checks = null;

        if(settings.ALLOWS_EXECUTION_WORK_ORDER.get() && !settings.IGNORE_WORK_ORDER_IN_FILTER.get()) {

            // The order must match getPrincipalOptions and the index tests in multiChoiceListener.
            checks = new boolean[]{
                    taskFilter.getByTaskType(),
                    taskFilter.getByActiveTask(),
                    taskFilter.getByStartedTask(),
                    taskFilter.getByTaskQuantity(),
                    taskFilter.getByWorkOrder(),
                    taskFilter.getBySummary(),
                    taskFilter.getByTaskId(),
                    taskFilter.getByScheduledBegin(),
                    taskFilter.getByAddress(),
                    taskFilter.getByAddressNumberPair(),
                    taskFilter.getByCompleteness()
            };

            builder.setMultiChoiceItems(TaskFilter.getPrincipalOptions(getActivity()), checks, multiChoiceListener);
        } else {
            // Same flags without the work-order entry, so summary moves to position 4 and
            // completeness to 9.
            checks = new boolean[]{
                    taskFilter.getByTaskType(),
                    taskFilter.getByActiveTask(),
                    taskFilter.getByStartedTask(),
                    taskFilter.getByTaskQuantity(),
                    taskFilter.getBySummary(),
                    taskFilter.getByTaskId(),
                    taskFilter.getByScheduledBegin(),
                    taskFilter.getByAddress(),
                    taskFilter.getByAddressNumberPair(),
                    taskFilter.getByCompleteness()
            };

            builder.setMultiChoiceItems(TaskFilter.getPrincipalOptionsNotAllowsExecutionWorkOrder(getActivity()), checks, multiChoiceListener);
        }

        // The list writes each toggle back into this array, so the apply handler reads the user's
        // final choices from it rather than from the filter.
        final boolean[] finalCheckedItems = checks;

        builder.setPositiveButton(
                getActivity().getText(R.string.default_buttons_apply),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isTasksActivity = activity instanceof TasksActivity;

                        // Copies each position back to its flag using the layout chosen when the
                        // dialog was built; the settings are read again here, and if the test gave
                        // a different answer than at build time, the positions would no longer
                        // match.
                        taskFilter.setByTaskType(finalCheckedItems[0]);
                        taskFilter.setByActiveTask(finalCheckedItems[1]);
                        taskFilter.setByStartedTask(finalCheckedItems[2]);
                        taskFilter.setByTaskQuantity(finalCheckedItems[3]);
                        if (settings.ALLOWS_EXECUTION_WORK_ORDER.get() && !settings.IGNORE_WORK_ORDER_IN_FILTER.get()) {
                            if(!settings.IGNORE_WORK_ORDER_IN_FILTER.get())
                                taskFilter.setByWorkOrder(finalCheckedItems[4]);
                            taskFilter.setBySummary(finalCheckedItems[5]);
                            taskFilter.setByTaskId(finalCheckedItems[6]);
                            taskFilter.setByScheduledBegin(finalCheckedItems[7]);
                            taskFilter.setByAddress(finalCheckedItems[8]);
                            taskFilter.setByAddressNumberPair(finalCheckedItems[9]);
                            taskFilter.setByCompleteness(finalCheckedItems[10]);
                        } else {
                            // Without the work-order entry the work-order flag is cleared, unless
                            // the ignore setting is on, in which case it keeps its stored value.
                            if(!settings.IGNORE_WORK_ORDER_IN_FILTER.get())
                                taskFilter.setByWorkOrder(false);
                            taskFilter.setBySummary(finalCheckedItems[4]);
                            taskFilter.setByTaskId(finalCheckedItems[5]);
                            taskFilter.setByScheduledBegin(finalCheckedItems[6]);
                            taskFilter.setByAddress(finalCheckedItems[7]);
                            taskFilter.setByAddressNumberPair(finalCheckedItems[8]);
                            taskFilter.setByCompleteness(finalCheckedItems[9]);
                        }

                        // Called only after every flag is written, so the host sees the complete
                        // new filter.
                        alertPositiveFilterOptionsListener.onFilterOptionsPositiveClick();
                    }
                });
        // Cancel writes no flags, but values already saved by sub-dialogs stay in the TaskFilter.
        builder.setNeutralButton(
                getActivity().getText(R.string.default_buttons_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        final AlertDialog alertDialog = builder.create();

        // The buttons exist only after show; both get one shared layout with weight 2, no margins
        // and vertical centring.
        alertDialog.show();
        Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams negBtnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
        negBtnLp.setMargins(0, 0, 0, 0);
        negBtnLp.gravity = Gravity.CENTER_VERTICAL;
        neutralButton.setLayoutParams(negBtnLp);
        negButton.setLayoutParams(negBtnLp);

        return alertDialog;
    }
	
/**
 * Creates the TranslationManager on the first call with the given context and returns that same
 * instance on later calls.
 */
private TranslationManager getTranslationManager(Context context) {
		if (translationManager == null) translationManager = new TranslationManager(context);
		return translationManager;
	}	
}
