/*
 * Shows a read-only text field that, when tapped, opens a dialog with an auto-complete search box
 * over a list of items. Picking a listed entry writes it into the field and marks its position in
 * a boolean array kept parallel to that list. setItems or loadSelectorItems must run before the
 * dialog opens, because performClick builds its adapter from items and the OK handler walks
 * selected. Stored values join several items with the "-&&-" separator, and clearing resets every
 * flag to false.
 */
package com.zenlavan.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.gnatmobile5.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ClearableEditTextSpinnerWithSearch extends ClearableEditText
		implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

	private List<String> items;
	private ArrayAdapter<String> controlAdapter;
	/**
	 * Flag per entry of items, at the same index; its length is fixed by setItems to the item
	 * count.
	 */
	private boolean[] selected;
	/**
	 * Copied back into selected by onCancel.
	 */
	private boolean[] selectedBackup;

	public ClearableEditTextSpinnerWithSearch(Context context, FormField formField, FormData formData, int type) {
		super(context, formField, formData, type);
		init();
	}

	public ClearableEditTextSpinnerWithSearch(Context context, AttributeSet attrs, FormField formField,
			FormData formData, int type) {
		super(context, attrs, formField, formData, type);
		init();
	}

	public ClearableEditTextSpinnerWithSearch(Context context, AttributeSet attrs, int defStyleAttr,
			FormField formField, FormData formData, int type) {
		super(context, attrs, defStyleAttr, formField, formData, type);
		init();
	}

	/**
	 * The text box cannot take focus, so no keyboard opens on it, and taps are routed to
	 * performClick to show the search dialog.
	 */
	private void init() {
		getTriangleOpenDialog().setVisibility(VISIBLE);
		editText.setClickable(true);
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		editText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				performClick();

			}
		});

		editText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the first pointer's ACTION_UP opens the dialog; returning false lets the
				// text box's own click handling continue.
				if (event.getActionIndex() == 0) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (field.clearOnFocus())
							clearValue();
						performClick();
					}
				}
				return false;
			}
		});
		RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(editTextParams);
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
		// which is the index into items, so the matching flag in selected is updated.
		selected[which] = isChecked;

	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		selected = selectedBackup.clone();
	}

	/**
	 * Builds a new dialog on every tap, seeding the search box with the field's current text and
	 * filtering suggestions from it.
	 */
	@Override
	public boolean performClick() {
		blockControlAfterClick();
		LayoutInflater li = LayoutInflater.from(this.getContext());
		@SuppressLint("InflateParams")
		View promptsView = li.inflate(R.layout.auto_search_dialog, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getContext(),
				R.style.CustomRoundAlertDialog);

		alertDialogBuilder.setView(promptsView);

		final AutoCompleteTextView aCTextView = (AutoCompleteTextView) promptsView.findViewById(R.id.enterId);
		aCTextView.setText(this.getText(), true);
		TextView tvSearch = (TextView) promptsView.findViewById(R.id.tvSearch);
		tvSearch.setText(formData.getField().getDisplayName());
		// Not cancelable, so the dialog is closed only by its buttons. OK hides the keyboard,
		// stores the text and flags each item equal to it. For example, items [A, B, C] and text
		// "B" give [false, true, false]; text not in the list gives all false.
		alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.default_buttons_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(aCTextView.getWindowToken(), 0);
						String chosen = aCTextView.getText().toString();
						setText(chosen);
						for (int i = 0; i < selected.length; i++) {
							selected[i] = items.get(i).equals(chosen);
						}
					}
				});
		alertDialogBuilder.setNeutralButton(R.string.default_buttons_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// create alert dialog
		final AlertDialog alertDialog = alertDialogBuilder.create();

		loadControlAdapter();
		aCTextView.setAdapter(controlAdapter);

		// performValidation replaces text for which isValid returns false with what fixText
		// returns; a failure also shows a toast.
		aCTextView.setValidator(new AutoCompleteTextView.Validator() {

			@Override
			public boolean isValid(CharSequence charSequence) {

				for (int j = 0; j < controlAdapter.getCount(); j++) {
					if (controlAdapter.getItem(j).equals(charSequence.toString())) {
						return true;
					}
				}
				Toast.makeText(activity, R.string.invalid_selected_value, Toast.LENGTH_SHORT).show();
				return false;
			}

			@Override
			public CharSequence fixText(CharSequence charSequence) {
				return null;
			}
		});
		// Tapping a suggestion validates it and then clicks the hidden OK button, so one tap
		// commits the choice.
		aCTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
				aCTextView.performValidation();
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		});
		alertDialog.show();
		// getButton is called only after show, since the buttons exist only then; OK is hidden and
		// the cancel button is stretched to full width.
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
		Button b = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		b.setLayoutParams(layoutParams);
		
		return true;
	}

	private void loadControlAdapter() {
		// The adapter is built directly over the items list.
		controlAdapter = new ArrayAdapter<String>(this.getContext(), R.layout.simple_dropdown_item_1line_custom, items);
	}

	/**
	 * Each item is flagged true if it equals any entry of selectedItems; a null selectedItems
	 * leaves every flag false. The field text is then refreshed from the stored form value.
	 */
	public void setItems(List<String> itemsFromGnat, List<String> selectedItems) {
		items = itemsFromGnat;
		selected = new boolean[itemsFromGnat.size()];
		for (int i = 0; i < selected.length; i++) {
			if (selectedItems != null) {
				boolean found = false;
				for (int j = 0; j < selectedItems.size(); j++) {
					String item = items.get(i);
					if (item.equals(selectedItems.get(j))) {
						found = true;
					}
				}
				if (found) {
					selected[i] = true;
				} else {
					selected[i] = false;
				}
			} else {
				selected[i] = false;
			}
		}
		setArrayAdapter();
	}

	public void setArrayAdapter() {
		if (formData.getValue() != null) {
			// The stored separator is shown as a comma, so "A-&&-B" displays as "A,B".
			setText(formData.getValue().replace("-&&-", ","));
		}
	}

	/**
	 * Joins the selected, non-empty items with "-&&-" and cuts the trailing four-character
	 * separator. Items [A, B, C] with flags [true, false, true] give "A-&&-C-&&-", then "A-&&-C";
	 * with none selected the result is "".
	 */
	private String generateTextToShowInControl() {
		StringBuilder stringBuilder = new StringBuilder();
		String tempString;
		boolean noneSelected = true;
		for (int i = 0; i < items.size(); i++) {
			if (selected[i] && !items.get(i).equals("")) {
				stringBuilder.append(items.get(i));
				stringBuilder.append("-&&-");
				noneSelected = false;
			}
		}
		if (!noneSelected) {
			tempString = stringBuilder.toString();
			if (tempString.length() > 4)
				tempString = tempString.substring(0, tempString.length() - 4);
		} else
			tempString = "";
		return tempString;
	}

	/**
	 * The value comes from the selection flags, not from the field's text.
	 */
	public String getValue() {
		return this.generateTextToShowInControl();
	}

	@Override
	public void clearValue() {
		super.clearValue();
		// selected is null until setItems has run.
		if (selected != null)
			Arrays.fill(selected, false);
	}

	@Override
	void setButtonsListeners() {
		btnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearValue();
			}
		});
	}

	public void setSelected(boolean[] selected) {
		this.selected = selected;
	}

	public boolean[] getSelected() {
		return selected;
	}

	/**
	 * Items come from the regex validator split on "|", so "Red|Green" yields [Red, Green]; the
	 * current selection is the stored value split on "-&&-".
	 */
	public void loadSelectorItems() {
		setItems(new LinkedList<String>(Arrays.asList(getRegexValidator().split("\\|"))),
				formData.getValue() == null ? new LinkedList<String>()
						: new LinkedList<String>(Arrays.asList(formData.getValue().split("-&&-"))));
	}
}
