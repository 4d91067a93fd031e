/*
 * A form field whose text is picked from a list dialog rather than typed. loadSelectorItems splits
 * the field's regex-validator string on "|" into options and marks the option equal to the stored
 * value as selected, and the displayed text is then built from those flags. Tapping opens the
 * options in a rounded dialog with divider rows, and choosing one writes that option into the text
 * field. setItems must run before a tap or clearValue, since both rely on items and selected.
 */
package com.zenlavan.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.gnatmobile5.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ClearableEditTextSpinner extends ClearableEditText implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    /**
     * Parallel to items by index: rebuilt in setItems, all false after clearValue, and not changed
     * when a row is chosen in the dialog.
     */
    private boolean[] selected;
    private List<String> items;

    public interface MultiSpinnerListener {
        public void onItemSelected(boolean[] selected);
    }


    public ClearableEditTextSpinner(Context context, FormField field, FormData formData, int length) {
        super(context, field, formData, length);
        init();
    }

    public ClearableEditTextSpinner(Context context, AttributeSet attrs, FormField field, FormData formData, int length) {
        super(context, attrs, field, formData, length);
        init();
    }

    public ClearableEditTextSpinner(Context context, AttributeSet attrs, int defStyle, FormField field, FormData formData, int defStyleRes) {
        super(context, attrs, defStyle, field, formData, defStyleRes);
        init();
    }


    /**
     * The field takes no focus and taps go to performClick; when field.clearOnFocus() is true, the
     * value is cleared before the dialog opens.
     */
    private void init() {
        getTriangleOpenDialog().setVisibility(View.VISIBLE);
        editText.setClickable(true);
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performClick();
            }
        });

        editText.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionIndex() == 0 && event.getAction() == MotionEvent.ACTION_UP) {
                    if (field.clearOnFocus()) {
                        clearValue();
                    }

                    performClick();
                }

                return false;
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row's position, and it indexes items directly because the adapter
        // uses positions as ids.
        editText.setText(items.get(which));
    }

    @Override
    public boolean performClick() {
        blockControlAfterClick();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomRoundAlertDialog);

        CustomListAdapter adapter = new CustomListAdapter(getContext(), items);
        builder.setAdapter(adapter, this);
        builder.setOnCancelListener(this);

        builder.create().show();

        return true;
    }

    /**
     * Adapts the same list handed to performClick and reuses row views through convertView.
     */
    public class CustomListAdapter extends BaseAdapter {
        private final List<String> items;
        private final LayoutInflater inflater;

        public CustomListAdapter(Context context, List<String> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_spinner_with_divider_layout, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.text_view_item);
            textView.setText(items.get(position));

            View divider = convertView.findViewById(R.id.divider_view);

            // The last item has no divider
            if (divider != null && position + 1 == getCount()) {
                divider.setVisibility(View.GONE);
            } else {
                // Shows the divider again on a reused row that was last in the list before.
                divider.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Marks every item equal to value, so duplicates are all selected, and a value matching no
     * item leaves all flags false.
     */
    public void setItems(List<String> items, String value, final MultiSpinnerListener listener) {
        this.items = items;

        selected = new boolean[items.size()];

        for (int i = 0; i < selected.length; i++) {
            if (items.get(i).equals(value)) {
                selected[i] = true;
            } else {
                selected[i] = false;
            }
        }

        // all text on the spinner
        setNewArrayAdapter();
    }

    private void setNewArrayAdapter() {
        String spinnerText = generateTextToShowInControl();
        setText("" + spinnerText);
    }

    /**
     * Example: items [A, "", B] with all three selected skips the empty one, builds "A, B, " and
     * trims it to "A, B". With no non-empty item selected, the result is "".
     */
    private String generateTextToShowInControl() {
        StringBuffer spinnerBuffer = new StringBuffer();
        boolean someUnselected = true;

        for (int i = 0; i < items.size(); i++) {
            if (selected[i] && !items.get(i).equals("")) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append(", ");

                someUnselected = false;
            }
        }

        String spinnerText;

        if (someUnselected) {
            spinnerText = "";
        } else {
            spinnerText = spinnerBuffer.toString();

            // remove trailing comma
            if (spinnerText.length() > 2) {
                spinnerText = spinnerText.substring(0, spinnerText.length() - 2);
            }
        }

        return spinnerText;
    }

    /**
     * Also resets every selection flag; selected must already exist, so setItems has to have run
     * first.
     */
    @Override
    public void clearValue() {
        super.clearValue();

        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }
    }

    @Override
    void setButtonsListeners() {
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearValue();
            }
        });
    }

    /**
     * Options come from the validator split on "|", e.g. "Yes|No|N/A" gives three items, wrapped
     * in a LinkedList so the list can be changed. The stored form value decides the preselection.
     */
    public void loadSelectorItems() {
        List<String> selectorItems = new LinkedList<String>(Arrays.asList(getRegexValidator().split("\\|")));

        MultiSpinnerListener listener = new MultiSpinnerListener() {

            @Override
            public void onItemSelected(boolean[] selected) {
            }
        };

        setItems(selectorItems, formData.getValue(), listener);
    }
}
