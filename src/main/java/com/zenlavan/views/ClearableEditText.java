/*
 * A composite form input that inflates a layout holding an edit text, three buttons (clear,
 * barcode scan, pick from map) and a triangle image, and configures them from a FormField
 * definition and its FormData value. Setup runs once in initViews. It picks the input type and
 * listeners by field type, loads the stored value, and for several field types hands that value to
 * a subclass by casting this. A text watcher and setEnabled keep the buttons' visibility in step
 * with the text and the enabled state. Date and time fields open picker dialog fragments that
 * write formatted text straight back into the edit text.
 */
package com.zenlavan.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.GNATUtils;
import com.zenlavan.TaskPoint;
import com.zenlavan.actionExpressions.ActionExpression;
import com.zenlavan.activities.FormDataActivity;
import com.zenlavan.gnatmobile5.R;
import com.google.zxing.integration.android.IntentIntegrator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.OsmandIntents;

import use.net.osmand.plus.OsmandSettings;

/**
 * The host context must be an Activity, and setEnabled also casts it to FormDataActivity, so the
 * control only works inside that activity. For picture, signature, coordinate and multi-choice
 * fields the instance must be the matching subclass.
 */
public class ClearableEditText extends RelativeLayout {
	/**
	 * Passed to startActivityForResult by the map button, so the map pick's result reaches the
	 * activity under this code.
	 */
	public static final int REQUEST_SELECTION_OBJECT_CODE = 1914;

	FormData formData;
	FormField field;

	LayoutInflater inflater = null;
	EditText editText;
	Button btnClear;
	Button btnBarcode;
	Button btnMapSelection;
	/**
	 * Backs the isEnabled override instead of View's own enabled flag; only setEnabled writes it,
	 * so it reads false until that runs.
	 */
	boolean enabledComponent;
	OsmandSettings settings;
	/**
	 * Reset to "" by clearValue and whenever the text becomes empty; otherwise changed only
	 * through setTempValue.
	 */
	String tempValue;
	String hint;
	/**
	 * Holds the form data's validator when it is non-empty, otherwise the field's;
	 * getRegexValidator turns null or empty into "".
	 */
	String regexValidator;
	/**
	 * Sent to the map activity as the "control_position" extra.
	 */
	int controlPosition;
	boolean hasDialog = false;

	/**
	 * Set to true just before a scan is launched and back to false only if launching throws.
	 */
	private boolean hasBarcodeOpen = false;
	private boolean ignoreNextActionExpression = false;
	
	Activity activity;

	
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public FormData getFormData() {
		return formData;
	}

	public FormField getField() {
		return field;
	}

	public void setField(FormField field) {
		this.field = field;
	}

	/**
	 * All three constructors store field, formData and controlPosition before calling initViews,
	 * because initViews reads all of them.
	 */
	public ClearableEditText(Context context, FormField field,
			FormData formData, int controlPosition) {
		super(context);
		activity = (Activity) context;
		this.field = field;
		this.formData = formData;
		this.controlPosition = controlPosition;
		initViews();
	}

	public ClearableEditText(Context context, AttributeSet attrs,
			FormField field, FormData formData, int controlPosition) {
		super(context, attrs);
		activity = (Activity) context;
		this.field = field;
		this.formData = formData;
		this.controlPosition = controlPosition;
		initViews();
	}

	public ClearableEditText(Context context, AttributeSet attrs,
			int defStyleAttr, FormField field, FormData formData,
			int controlPosition) {
		super(context, attrs, defStyleAttr);
		activity = (Activity) context;
		this.field = field;
		this.formData = formData;
		this.controlPosition = controlPosition;
		initViews();
	}

	/**
	 * Inserta los componentes del control
	 **/
	void initViews() {
		// Inflating with attachToRoot true makes the children part of this layout, so the
		// findViewById lookups below succeed. They must come before setButtonsListeners,
		// showHideButtons and setEnabled, which dereference these views.
		inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.clearable_edit_text, this, true);
		editText = (EditText) findViewById(R.id.clearable_edit);
		btnClear = (Button) findViewById(R.id.clearable_button_clear);
		// All three buttons start hidden; the text watcher and setEnabled decide later which one
		// to show.
		btnClear.setVisibility(View.GONE);
		btnBarcode = (Button) findViewById(R.id.clearable_button_barcode);
		btnBarcode.setVisibility(View.GONE);
		btnMapSelection = (Button) findViewById(R.id.clearable_button_selected_from_map);
		btnMapSelection.setVisibility(View.GONE);
		setButtonsListeners();
		showHideButtons();

		// A non-empty hint from the form data wins; a null or empty one falls back to the field's
		// hint.
		setHint(formData.getHint() != null && formData.getHint().length() > 0 ? formData.getHint() 
				: field.getHint());
		setRegexValidator(formData.getRegexValidator() != null
				&& formData.getRegexValidator().length() > 0 ? formData.getRegexValidator()
						: field.getRegexValidator());

		// setEnabled runs before any text is loaded, so it sees an empty edit text at this point.
		if (field.isReadOnly()) {
			setEnabled(false);
			setFocusable(false);
		} else {
			setEnabled(true);
			setFocusable(true);
		}

		// For the numeric and text types, the triangle is shown only when barcode types or map
		// selection are configured. For example, null barcode types with map selection off gives
		// GONE.
		int viewVisible = View.VISIBLE;
		if (field.getBarcodeTypes() == null && !field.getMapSelectionAllowed())
			viewVisible = View.GONE;

		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Returning true consumes the previous and next editor actions so they do nothing; any
		// other action, such as done, gets default handling.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				if ( (actionId == EditorInfo.IME_ACTION_PREVIOUS) || (actionId == EditorInfo.IME_ACTION_NEXT) ) {
					return true;
				}
				return false;
			}
		});
        OnTouchListener listener = new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Clears only when the first pointer index is 0 and the action is ACTION_UP.
                // Returning false lets the edit text still process the touch for cursor and
                // keyboard.
                int action = event.getActionIndex();
                if (action == 0 && event.getAction() == MotionEvent.ACTION_UP) {
                    clearValue();
                }
                return false;
            }
        };
		// number allows signed integers and number_decimal also allows a decimal point. text and
		// text_multiline get identical settings. Each attaches the clear-on-touch listener only
		// when clearOnFocus is set.
		if (field.getFieldType().equals("number")) {
			getTriangleOpenDialog().setVisibility(viewVisible);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			if (field.clearOnFocus())
				editText.setOnTouchListener(listener);
		} else if (field.getFieldType().equals("number_decimal")) {
			getTriangleOpenDialog().setVisibility(viewVisible);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			if (field.clearOnFocus())
				editText.setOnTouchListener(listener);

		} else if (field.getFieldType().equals("text")) {
			getTriangleOpenDialog().setVisibility(viewVisible);
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			editText.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			if (field.clearOnFocus())
				editText.setOnTouchListener(listener);

		} else if (field.getFieldType().equals("text_multiline")) {
			getTriangleOpenDialog().setVisibility(viewVisible);
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			editText.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			if (field.clearOnFocus())
				editText.setOnTouchListener(listener);

		} else if (field.getFieldType().equals("date")) {
            getTriangleOpenDialog().setVisibility(View.VISIBLE);
			editText.setClickable(true);
			setFocusable(true);
			editText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
						showDatePickerDialog((EditText) v, field);
				}
			});
			// TYPE_NULL keeps the soft keyboard away, so the value changes only through the
			// picker. The touch handler takes focus, clears if configured, then opens the dialog.
			editText.setInputType(InputType.TYPE_NULL);
			editText.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getActionIndex();
					if (action == 0 && event.getAction() == MotionEvent.ACTION_UP) {
						setFocusable(true);
						setFocusableInTouchMode(true);
						editText.requestFocus();
						if (field.clearOnFocus())
							clearValue();
						showDatePickerDialog((EditText) v, field);

					}
					return false;
				}
			});
		} else if (field.getFieldType().equals("time")) {
            getTriangleOpenDialog().setVisibility(View.VISIBLE);
			editText.setClickable(true);
			setFocusable(true);
			editText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
						showTimePickerDialog((EditText) v, field);

				}
			});
			editText.setInputType(InputType.TYPE_NULL);
			editText.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getActionIndex();
					if (action == 0 && event.getAction() == MotionEvent.ACTION_UP) {
						setFocusable(true);
						setFocusableInTouchMode(true);
						editText.requestFocus();
						if (field.clearOnFocus())
							clearValue();
						showTimePickerDialog((EditText) v, field);
					}
					return false;
				}
			});
		}

		// A hidden field collapses the whole control, buttons included.
		if (field.isHidden())
			setVisibility(View.GONE);
		
		// load CLEARABLE EDIT TEXT VALUE
		if (field.getFieldType().equals("date")) {
			// The stored date string is converted with GNATUtils into its display form. The
			// branches below cast this to a subclass, so the instance's class must match the field
			// type.
			setText(GNATUtils.calendarDateToDisplayString(GNATUtils
					.stringDateToCalendar(formData.getValue())));
		} else if (field.getFieldType().equals("picture")) {
			((ClearableEditTextPicture)this).setPicture(formData.getValue());
		} else if (field.getFieldType().equals("signature")) {
			((ClearableEditTextSignature)this).setSignature(formData.getValue());
		} else if (field.getFieldType().equals("coordinates") ||
				field.getFieldType().equals("coordinates_automatic")) {
			((ClearableEditTextCoordinates)this).setLatLon(formData.getValue());
		} else if (field.getFieldType().equals("list_multi_choice")) {
			ClearableEditTextMultiSpinner clearableEditTextMultiSpinner = ((ClearableEditTextMultiSpinner)this);
			// The text is set before the adapter is built.
			clearableEditTextMultiSpinner.setText(formData.getValue());
			clearableEditTextMultiSpinner.setArrayAdapter();
		} else {
			setText(formData.getValue());
		}
	}

	public void setRequestFocus() {
		editText.requestFocus();
	}


	/**
	 * Se limpia el contenido del editText
	 */
	public void clearValue() {
		// Emptying the text fires the watcher, which hides the clear button, may show the map or
		// barcode button, and resets tempValue. The value in formData becomes null rather than an
		// empty string.
		formData.setValue(null);
		editText.setText("");
		setTempValue("");
	}

	/**
	 * Se asignados los listeners de los botones
	 */
	void setButtonsListeners() {
		btnClear.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				setRequestFocus();
				clearValue();		
			}
		});
		
		btnBarcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRequestFocus();
				try {
					setHasBarcodeOpen(true);
					// A barcode type string such as "QR_CODE|EAN_13" is split on the escaped pipe
					// (split takes a regex) into a list of formats. Null or empty types start an
					// unrestricted scan.
					IntentIntegrator integrator = new IntentIntegrator(activity);
					if (field.getBarcodeTypes() != null && !field.getBarcodeTypes().equals(""))
						integrator.initiateScan(Arrays.asList(field
								.getBarcodeTypes().split("\\|")));
					else
						integrator.initiateScan();
				} catch (Exception e) {
					// Resets the flag so a failed launch does not leave the control marked as
					// scanning.
					setHasBarcodeOpen(false);
					e.printStackTrace();
				}
			}
		});
		
		btnMapSelection.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setRequestFocus();
				// Only a FormDataActivity with a task passes that task's latitude and longitude to
				// the map settings; otherwise the map opens with its current settings.
				if (activity instanceof FormDataActivity) {
					TaskPoint task = ((FormDataActivity)activity).getTask();

					if (task != null) {
						((OsmandApplication) activity.getApplication()).getSettings()
								.setMapLocationToShow(task.getLatitude(), task.getLongitude(), 20);
					}
				}

                // The extras tell the map activity it is in "selectionObject" mode and which
                // control asked.
                Intent mapIntent = new Intent(activity, OsmandIntents.getMapActivity());
                mapIntent.putExtra("action", "selectionObject");
                mapIntent.putExtra("control_position", controlPosition);
				activity.startActivityForResult(mapIntent, REQUEST_SELECTION_OBJECT_CODE);
			}
		});
	}
	
	
	/**
	 * Método que asigna el evento para ocultar/mostrar los botones
	 */
	void showHideButtons() {
		editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
                // For text fields that are enabled, the edit text is passed through
                // GNATUtils.replaceBreakLine and the field is reassigned with the result.
                if (field.getFieldType().equals("text")) {
                    if(editText.isEnabled() == true) {
                        editText = GNATUtils.replaceBreakLine(editText);
                    }
                }
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}
			public void onTextChanged(CharSequence info, int start,
					int before, int count) {
				// Non-empty text shows the clear button only when enabled and allowed, and always
				// hides the scan and map buttons. Empty text hides the clear button and, for the
				// four basic types on an enabled control, shows the map button when allowed,
				// otherwise the barcode button when types are set.
				if (info.length() > 0) {
					if(editText.isEnabled() == true) {
						if (isButtonClearAllowed())
							btnClear.setVisibility(View.VISIBLE);
						else
							btnClear.setVisibility(View.GONE);
					} else {
						btnClear.setVisibility(View.GONE);
					}
					btnBarcode.setVisibility(View.GONE);
					btnMapSelection.setVisibility(View.GONE);
				} else {
					btnClear.setVisibility(View.GONE);
					if (field.getFieldType().equals("number") ||
							field.getFieldType().equals("number_decimal") ||
							field.getFieldType().equals("text") ||
							field.getFieldType().equals("text_multiline")) {
						if (field.getMapSelectionAllowed()) {
							if(editText.isEnabled() == true) {
								btnMapSelection.setVisibility(View.VISIBLE);
							} else {
								btnMapSelection.setVisibility(View.GONE);
							}
						} else if (field.getBarcodeTypes() != null){
							if(editText.isEnabled() == true) {
								btnBarcode.setVisibility(View.VISIBLE);
							} else {
								btnBarcode.setVisibility(View.GONE);
							}
						}
					}
					setTempValue("");
				}
			}
		});
	}

	/***********************************************************************/
	/************************* GETTTER & SETTERS ***************************/
	/***********************************************************************/

	public Editable getText() {
		return editText.getText();
	}

	public EditText getEditText() {
		return editText;
	}

	public Button getClearButton() {
		return btnClear;
	}

	public Button getBarcodeButton() {
		return btnBarcode;
	}

	public Button getSelectionFromMapButton() {
		return btnMapSelection;
	}

	public boolean isHasBarcodeOpen() {
		return hasBarcodeOpen;
	}

	public void setHasBarcodeOpen(boolean hasBarcodeOpen) {
		this.hasBarcodeOpen = hasBarcodeOpen;
	}

	@Override
	public boolean isEnabled() {
		return enabledComponent;
	}

	@Override
	public void setEnabled(boolean enabled) {
		enabledComponent = enabled;
		editText.setEnabled(enabled);
		btnClear.setEnabled(enabled);
		// Only btnBarcode is null-checked here; btnClear is used unconditionally.
		if (btnBarcode != null)
			btnBarcode.setEnabled(enabled);

		// The setFocusable override reaches only the edit text and clear button. Touch-mode focus
		// is changed only for types GNATUtils classes as basic.
		setFocusable(enabled); // se habilita/desabilita el foco
		if (GNATUtils.isBasicClearableEditText(field.getFieldType()))
			setFocusableInTouchMode(enabled);

		// One-shot auto-focus runs when the activity's prepareFocus flag is set, the control is
		// enabled and visible, its type is basic, and it was reached from the grid view. Clearing
		// the flag stops later controls from also taking focus until the activity sets it again.
		if (((FormDataActivity)getActivity()).getPrepareFocus() && enabled &&
				!formData.getField().isHidden() && GNATUtils.isBasicClearableEditText(field.getFieldType()) &&
				((FormDataActivity)getActivity()).isAccessFromGridView()) {
			editText.requestFocus();
			((FormDataActivity)getActivity()).setPrepareFocus(false);
		} 
		
		// Repeats the watcher's visibility rules without its field-type check: with empty text,
		// map selection takes precedence over barcode. The triangle image switches between its on
		// and off drawables.
		if(enabled == true) {
			// If has text the clear button
			if (this.getText().length() > 0) {
				if(editText.isEnabled() == true) {
					if (isButtonClearAllowed())
						btnClear.setVisibility(View.VISIBLE);
					else
						btnClear.setVisibility(View.GONE);
				} else {
					btnClear.setVisibility(View.GONE);
				}
			} else {
				btnClear.setVisibility(View.GONE);
				if(	btnMapSelection != null && field.getMapSelectionAllowed()){
					btnMapSelection.setVisibility(View.VISIBLE);
				} else if (btnBarcode != null && field.getBarcodeTypes() != null){
					btnBarcode.setVisibility(View.VISIBLE);
				}
			}
			getTriangleOpenDialog().setImageResource(R.drawable.triangle_open_dialog);
		} else {
			btnClear.setVisibility(View.GONE);
			if (btnBarcode != null)
				btnBarcode.setVisibility(View.GONE);
			if (btnMapSelection != null)
				btnMapSelection.setVisibility(View.GONE);
			getTriangleOpenDialog().setImageResource(R.drawable.triangle_open_dialog_off);
		}
	}

	@Override
	public void setFocusable(boolean focusable) {
		// Only the children change; the layout's own focusability is left as it is.
		editText.setFocusable(focusable);
		btnClear.setFocusable(focusable);
	}

	@Override
	public void setFocusableInTouchMode(boolean focusableInTouchMode) {
		editText.setFocusableInTouchMode(focusableInTouchMode);
	}

	public void setError(String text) {
		editText.setError(text);
	}

	public void setError(String text, Drawable drawable) {
		editText.setError(text, drawable);
	}

	public void setText(String text) {
		editText.setText(text);
	}

	/**
	 * Método que asigna el hint la editText
	 */
	public void setHint(String hint) {
		this.hint = hint;
		// On non-tablets, a non-null hint is scaled to 75% size and set in italics over its whole
		// length; on tablets, or when the hint is null, it is set plainly.
		if (hint != null && !GNATUtils.isTablet(activity)) {
			SpannableString hintWS = new SpannableString(hint);
			hintWS.setSpan(new RelativeSizeSpan(0.75f), 0, hint.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			hintWS.setSpan(new StyleSpan(Typeface.ITALIC), 0, hint.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			editText.setHint(hintWS);
		} else
			editText.setHint(hint);
	}

	/**
	 * Método que devuelve el hint de la ediText
	 **/
	public String getHint() {
		// Falls back to the field's hint when the stored one is null or empty.
		if (hint == null || hint.length() <= 0)
			return field.getHint();
		else
			return hint;
	}

	/**
	 * Asigna el regexValidator variable expresion regular del control
	 **/
	public void setRegexValidator(String regexValidator) {
		this.regexValidator = regexValidator;

		// For the three selector subclasses, assigning a value reloads their items, and this
		// already happens during construction through initViews.
		if (this instanceof ClearableEditTextSpinner)
			((ClearableEditTextSpinner) this).loadSelectorItems();
		
		if (this instanceof ClearableEditTextMultiSpinner)
			((ClearableEditTextMultiSpinner) this).loadSelectorItems();
		
		if (this instanceof ClearableEditTextSpinnerWithSearch)
			((ClearableEditTextSpinnerWithSearch) this).loadSelectorItems();
	}

	/**
	 * Método que devuelve la variable expresion regular del control
	 **/
	public String getRegexValidator() {
		if (regexValidator == null || regexValidator.length() <= 0)
			return "";
		else
			return regexValidator;
	}

	/**
	 * Set temporal value
	 **/
	public void setTempValue(String value) {
		tempValue = value;
	}

	/**
	 * get the temporal value
	 **/
	public String getTempValue() {
		return tempValue;
	}

	/***********************************************************************/
	/********************************* UTILS *******************************/
	/***********************************************************************/

	public ImageView getTriangleOpenDialog(){
		// The view is looked up by id on every call rather than cached.
		return (ImageView) findViewById(R.id.triangle_open_dialog);
	}

	protected void blockControlAfterClick (){
		// Runs before every date or time picker is shown, passing the edit text and 500 to
		// GNATUtils.delayEnabledControl.
		GNATUtils.delayEnabledControl(editText, 500);
	}

	public boolean getIgnoreNextActionExpression() {
		return ignoreNextActionExpression;
	}

	public void setIgnoreNextActionExpression(boolean ignoreNextActionExpression) {
		this.ignoreNextActionExpression = ignoreNextActionExpression;
	}

	public static class TimePickerFragment extends DialogFragment
			implements TimePickerDialog.OnTimeSetListener {
		/**
		 * 24-hour pattern with seconds; text that does not parse as, say, "14:05:00" leaves the
		 * picker at the current time.
		 */
		static String TIME_FORMAT = "HH:mm:ss";

		EditText etTime;
		FormField field;
		Calendar cal;


		/**
		 * The fragment writes straight into the given edit text, and that write fires the edit
		 * text's watcher.
		 */
		public TimePickerFragment(EditText etTime, FormField field) {
			this.etTime = etTime;
			this.field = field;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current time as the default values for the picker
			final Calendar c = Calendar.getInstance();
			// The picker starts from the current time, or from the parsed text if there is any. A
			// ParseException is only printed, so the current time stays.
			if (etTime.getText() != null && !etTime.getText().toString().equals("")) {
				SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
				try {
					c.setTime(sdf.parse(etTime.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// The default expression is evaluated every time, but its value seeds the picker only
			// when the text is empty. For example, a default of "08:30:00" yields hour 8, minute
			// 30.
			String defaultValue = ActionExpression.executeDefaultExpression(field
					.getDefaultExpression(), getActivity(), false);

			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			if (defaultValue != null &&  (etTime.getText() == null ||
					etTime.getText().toString().equals(""))) {
				SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
				try {
					Calendar c2 = Calendar.getInstance();
					c2.setTime(sdf.parse(defaultValue));
					hour = c2.get(Calendar.HOUR_OF_DAY);
					minute = c2.get(Calendar.MINUTE);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// Create a new instance of TimePickerDialog and return it
			boolean is24Hour = (defaultValue != null) ? true :
					DateFormat.is24HourFormat(getActivity());
			TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), this, hour,
					minute, is24Hour);

			timePickerDialog.setTitle(field.getDisplayName());
			return  timePickerDialog;
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Seconds are set to 0, so picking 9:07 writes "09:07:00".
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);
			SimpleDateFormat sdfTime = new SimpleDateFormat(TIME_FORMAT);
			etTime.setText(sdfTime.format(cal.getTime()));
			this.cal = cal;
		}
	}

	public void showTimePickerDialog(EditText etTime, FormField field) {
		blockControlAfterClick();
		// The fragment is shown through the activity's support manager, so the activity must be a
		// FragmentActivity.
		TimePickerFragment newFragment = new TimePickerFragment(etTime, field);
		newFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "timePicker");
	}


	public static class DatePickerFragment extends DialogFragment
			implements DatePickerDialog.OnDateSetListener {
		/**
		 * Day, month and four-digit year, the format the text is both parsed with and written in.
		 */
		static String DATE_FORMAT = "dd/MM/yyyy";

		EditText etDate;
		FormField field;
		Calendar cal;

		public DatePickerFragment(EditText etDate, FormField field) {
			this.etDate = etDate;
			this.field = field;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default values for the picker
			final Calendar c = Calendar.getInstance();
			// An unparseable text is only printed, and the picker falls back to today.
			if (etDate.getText() != null && !etDate.getText().toString().equals("")) {
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				try {
					c.setTime(sdf.parse(etDate.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
			datePickerDialog.setTitle(field.getDisplayName());
			return  datePickerDialog;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker's month is zero-based like Calendar.MONTH, so it is set as is; month
			// index 2 with day 5 is written as "05/03/" followed by the year.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);
			SimpleDateFormat sdfTime = new SimpleDateFormat(DATE_FORMAT);
			etDate.setText(sdfTime.format(cal.getTime()));
			this.cal = cal;
		}
	}

	public void showDatePickerDialog(EditText etDate, FormField field) {
		blockControlAfterClick();
		DatePickerFragment newFragment = new DatePickerFragment(etDate, field);
		newFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "datePicker");
	}

	/**
	 * Consulted wherever the clear button might be shown; here it always allows it.
	 */
	boolean isButtonClearAllowed() {
		return true;
	}
}
