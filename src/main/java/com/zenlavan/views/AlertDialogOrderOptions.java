/*
 * Builds a single-choice sort dialog and maps stable order keys to localized labels. initOptions
 * picks the key list: the seven base keys, plus work_order at index 7 when the offline flag is
 * set. getOptions translates a copy of that list for display, and orderDialog shows those labels
 * with one row preselected. The tapped row is kept in the static someOrder, which every dialog
 * opened from this class shares. Apply hands that index to the OnOk callback and then dismisses,
 * and the index lines up with the *_POSITION constants.
 */
package com.zenlavan.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.zenlavan.gnatmobile5.R;

import java.util.Arrays;

public class AlertDialogOrderOptions {

    /**
     * consts that represents orderMode values
     */
    public static final String ORDER_BY_PRIORITY = "priority";
    public static final String ORDER_BY_DISTANCE = "distance";
    public static final String ORDER_BY_TASK_TYPE = "task_type";
    public static final String ORDER_BY_WORK_ORDER = "work_order";
    public static final String ORDER_BY_DATE_DISTANCE = "date_distance";
    public static final String ORDER_BY_DATE_PRIORITY_DISTANCE = "date_priority_distance";
    public static final String ORDER_BY_BUSINESS_ID = "business_id";
    public static final String ORDER_BY_PRIORITY_DISTANCE = "priority_distance";


    /**
     * Indexes into the list built by initOptions; each one matches where its key sits in that
     * list, and 7 exists only when work_order has been appended.
     */
    public static final int ORDER_BY_PRIORITY_POSITION = 0;
    public static final int ORDER_BY_DISTANCE_POSITION = 1;
    public static final int ORDER_BY_TASK_TYPE_POSITION = 2;
    public static final int ORDER_BY_DATE_DISTANCE_POSITION = 3;
    public static final int ORDER_BY_DATE_PRIORITY_DISTANCE_POSITION = 4;
    public static final int ORDER_BY_BUSINESS_ID_POSITION = 5;
    public static final int ORDER_BY_PRIORITY_DISTANCE_POSITION = 6;
    public static final int ORDER_BY_WORK_ORDER_POSITION = 7;


    /**
     * Base list of seven keys in position order; work_order is left out here and is appended only
     * by initOptions.
     */
    public static String[] orderOptions = { ORDER_BY_PRIORITY, ORDER_BY_DISTANCE, ORDER_BY_TASK_TYPE,
            ORDER_BY_DATE_DISTANCE, ORDER_BY_DATE_PRIORITY_DISTANCE, ORDER_BY_BUSINESS_ID, ORDER_BY_PRIORITY_DISTANCE };



    /**
     * Static, so it keeps its value across dialogs. It starts at 0 and changes when a dialog opens
     * with a preselected row or when the user taps an item.
     */
    private static int someOrder = 0;

    /**
     * Turns a key into its localized label through string resources. A key that matches none of
     * the branches comes back unchanged and shows as raw text. optionValue must not be null, since
     * equals is called on it.
     */
    private static String getOrderOptionsFromStringValues(Context context, String optionValue) {
        if(optionValue.equals(ORDER_BY_PRIORITY)){
            optionValue = context.getString(R.string.priority);

        } else if (optionValue.equals(ORDER_BY_DISTANCE)){
            optionValue = context.getString(R.string.distance);

        }else if(optionValue.equals(ORDER_BY_TASK_TYPE)){
            optionValue = context.getString(R.string.task_type);

        }else if(optionValue.equals(ORDER_BY_WORK_ORDER)){
            optionValue = context.getString(R.string.order_work_order_step);

        }
        else if(optionValue.equals(ORDER_BY_DATE_DISTANCE)){
            optionValue = context.getString(R.string.date_distance);

        }
        else if(optionValue.equals(ORDER_BY_DATE_PRIORITY_DISTANCE)){
            optionValue = context.getString(R.string.date_priority_distance);

        }
        else if(optionValue.equals(ORDER_BY_BUSINESS_ID)){
            optionValue = context.getString(R.string.task_business_id);

        }
        else if(optionValue.equals(ORDER_BY_PRIORITY_DISTANCE)){
            optionValue = context.getString(R.string.priority_distance);

        }

        return optionValue;
    }

    public static String[] getOptions(Context context, boolean isOSMOfflineEnabled) {

        // Clones before translating because, with the flag off, initOptions returns orderOptions
        // itself. Writing labels in place would then replace the static keys with display text for
        // every later call.
        String[] optionsToSet = initOptions(isOSMOfflineEnabled).clone();

        for (int i=0; i<optionsToSet.length; i++)
            optionsToSet[i] = getOrderOptionsFromStringValues(context, optionsToSet[i]);

        return optionsToSet;
    }


    /**
     * Returns the raw keys in display order. With the flag on, it copies the seven base keys into
     * an eight-slot array and puts work_order in the last slot, index 7. With the flag off, it
     * returns the shared orderOptions array without copying, so callers must not write into the
     * result.
     */
    public static String[] initOptions(boolean isOSMOfflineEnabled) {
        String[] initializedOrders;
        String[] optionsToSet = orderOptions;
        if (isOSMOfflineEnabled) {
            initializedOrders = Arrays.copyOf(optionsToSet, optionsToSet.length + 1);
            initializedOrders[initializedOrders.length - 1] = ORDER_BY_WORK_ORDER;
        } else {
            initializedOrders = optionsToSet;
        }
        return initializedOrders;
    }

    private static void setChoice(int choice){
        someOrder = choice;
    }

    /**
     * Shows the sort dialog with currentPositionDialog checked. A negative value checks no row and
     * leaves someOrder as it was, so Apply without a tap reports the value left from an earlier
     * dialog, or 0 at start. Example: opening with 3 sets someOrder to 3, tapping row 1 changes it
     * to 1, and Apply calls onOK with 1.
     */
    public static void orderDialog(final Context context, int currentPositionDialog, boolean isOSMOfflineEnabled,
                                   final OnOk onOK){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.CustomRoundAlertDialog);

        // inflate alert dialog layout
        LayoutInflater liYesCancel = LayoutInflater.from(context);
        // The inflated layout supplies the Apply and Cancel buttons, so the builder's own buttons
        // are not used.
        View viewYesCancel = liYesCancel.inflate(R.layout.activity_dialog_two_buttons, null);
        alertDialogBuilder.setView(viewYesCancel);


        alertDialogBuilder.setTitle(context.getResources().getString(R.string.order));
        if (currentPositionDialog >= 0) {
            setChoice(currentPositionDialog);
        }
        alertDialogBuilder.setSingleChoiceItems( AlertDialogOrderOptions.getOptions(context, isOSMOfflineEnabled), currentPositionDialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // user checked an item
                setChoice(i);
            }
        });


        // Init touch buttons in alert dialog
        Button btnBApply = (Button)viewYesCancel.findViewById(R.id.btnYes);
        btnBApply.setText(R.string.default_buttons_apply);

        Button btnBCancel = (Button)viewYesCancel.findViewById(R.id.btnCancel);

        // show() both creates and displays the dialog; the button listeners below need this
        // reference to dismiss it.
        final AlertDialog alertDialog = alertDialogBuilder.show();


        btnBApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the stored row index; Cancel below dismisses without calling back.
                onOK.hereIsYourOrdenamiento(someOrder);
                alertDialog.dismiss();
            }
        });


        btnBCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });



    }

    /**
     * Callback for orderDialog; it receives the index of the chosen row in the list built by
     * initOptions.
     */
    public interface OnOk{
        abstract public void hereIsYourOrdenamiento(int ordersPosition);
    }



    /**
     * Holds the same keys and positions as the outer class, under the same names and values, so
     * they can also be reached as OrderOptions members.
     */
    public static class OrderOptions{

        /**
         * consts that represents orderMode values
         */
        public static final String ORDER_BY_PRIORITY = "priority";
        public static final String ORDER_BY_DISTANCE = "distance";
        public static final String ORDER_BY_TASK_TYPE = "task_type";
        public static final String ORDER_BY_WORK_ORDER = "work_order";
        public static final String ORDER_BY_DATE_DISTANCE = "date_distance";
        public static final String ORDER_BY_DATE_PRIORITY_DISTANCE = "date_priority_distance";
        public static final String ORDER_BY_BUSINESS_ID = "business_id";
        public static final String ORDER_BY_PRIORITY_DISTANCE = "priority_distance";


        public static final int ORDER_BY_PRIORITY_POSITION = 0;
        public static final int ORDER_BY_DISTANCE_POSITION = 1;
        public static final int ORDER_BY_TASK_TYPE_POSITION = 2;
        public static final int ORDER_BY_DATE_DISTANCE_POSITION = 3;
        public static final int ORDER_BY_DATE_PRIORITY_DISTANCE_POSITION = 4;
        public static final int ORDER_BY_BUSINESS_ID_POSITION = 5;
        public static final int ORDER_BY_PRIORITY_DISTANCE_POSITION = 6;
        public static final int ORDER_BY_WORK_ORDER_POSITION = 7;
    }
}
