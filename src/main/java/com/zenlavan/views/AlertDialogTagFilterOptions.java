/*
 * Lets the user tick task tags in a dialog fragment and applies the ticked set as the app's tag
 * filter. onAttach keeps the host activity, the app object and its settings. onCreateDialog then
 * reads the tag list and current selections from the task manager, and toggling a row edits the
 * selection array in place. Apply adds every ticked tag, removes every unticked one, switches the
 * filter-active setting on or off, and calls back into the activity type named by the "activity"
 * argument.
 */
package com.zenlavan.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlavan.TaskManager;
import com.zenlavan.activities.TaskListGridViewActivity;
import com.zenlavan.activities.TasksActivity;
import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

public class AlertDialogTagFilterOptions extends DialogFragment {

    private Activity activity;
    private String activityToReturn;
    private OsmandSettings settings;
    private OsmandApplication app;


    /**
     * Runs before onCreateDialog, so activity, app and settings are set by the time the dialog is
     * built.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        settings = ((OsmandApplication)activity.getApplication()).getSettings();
        app = (OsmandApplication)activity.getApplication();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A missing "activity" key yields an empty string, which later routes the callback to
        // TaskListGridViewActivity.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            activityToReturn = bundle.getString("activity", "");
        }

        TaskManager tm = ((OsmandApplication)activity.getApplication()).getTaskManager();
        final String [] item = tm.getTagsForFilter();
        // selections lines up with item by index; the click listener below writes into this same
        // array, so Apply reads the user's edits from it.
        final boolean [] selections= tm.getSelectionForFilter(item);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.RoundDialogStyle);
        // Not cancelable, so back or an outside tap does not close it; only Apply or Cancel do.
        builder.setTitle(R.string.tag_filter)
                .setMultiChoiceItems(item, selections, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        selections[i] = b;
                    }
                })
                .setCancelable(false)
                .setPositiveButton(R.string.default_buttons_apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        int filtersAssigneds =0;
                        for (int j = 0;j<selections.length;j++){
                            // An index past the end of item is logged and skipped, so the
                            // remaining tags are still applied.
                            try {
                                if(selections[j]){
                                    app.addTagFilter(item[j]);
                                    filtersAssigneds++;
                                }else{
                                    app.removeTagFilter(item[j]);
                                }
                            }
                            catch (ArrayIndexOutOfBoundsException iaobe){
                                Log.e("GNAT Mobile", "ArrayIndexOutOfBoundsException: "+ iaobe);
                            }
                        }
                        // With no ticked tags, every tag filter is cleared and the active flag is
                        // turned off; otherwise the flag is set. Example: ticking two of five tags
                        // adds those two, removes three and sets the flag true.
                        if(filtersAssigneds==0)
                        {
                            app.cleanAllTagFilters();
                            settings.CENTRALITY_TASK_TAG_FILTER_ACTIVE.set(false);
                        }
                        else {
                            settings.CENTRALITY_TASK_TAG_FILTER_ACTIVE.set(true);
                        }
                        // Only the exact string "TasksActivity" selects that host; any other value
                        // casts the host to TaskListGridViewActivity, so the host must be of the
                        // type named.
                        if(activityToReturn.equals("TasksActivity")) {
                            ((TasksActivity) activity).onTagFilterOptionsPositiveClick();
                        }else{
                            ((TaskListGridViewActivity) activity).onTagFilterOptionsPositiveClick();
                        }
                    }
                })
                .setNeutralButton(R.string.default_buttons_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel leaves the filters untouched and only shows a short toast; the
                        // dialog closes as with any builder button.
                        Toast.makeText(getActivity(),"Sin filtros seleccionados",Toast.LENGTH_SHORT).show();
                    }
                });



        final AlertDialog dialog = builder.create();
        // Shown here so getButton returns the real buttons for the restyling below.
        dialog.show();

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        // Both buttons get the same weight and no margins, so they share the button row's spare
        // width equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
        layoutParams.setMargins(0,0,0,0);
        positiveButton.setLayoutParams(layoutParams);
        neutralButton.setLayoutParams(layoutParams);

        return dialog;
    }
}
