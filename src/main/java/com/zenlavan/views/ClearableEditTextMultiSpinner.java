/*
 * A multi-select field control: the choices come from the field's validator string split on "|",
 * and the stored value is a "-&&-"-joined list of the chosen items. A boolean array parallel to
 * the items tracks the checks. loadSelectorItems builds both lists and calls setItems, which fills
 * the flags and shows the stored value with commas in place of the separators. Tapping opens a
 * multi-choice dialog that writes checks directly into the flags. OK notifies the listener and
 * redraws the text, and cancel restores the copy taken when the dialog opened. items and selected
 * must be set before performClick or clearValue, since both read them.
 */
package com.zenlavan.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.gnatmobile5.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * MultiSpinner es un widget que se compone de un editText y un botón para borrar su contenido
 */


public class ClearableEditTextMultiSpinner extends ClearableEditText implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener{

	
	////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////
    private List<String> items;
    /**
     * Parallel to items: index i is true when items.get(i) is checked.
     */
    private boolean[] selected;
    /**
     * Copy taken each time the dialog opens, restored by onCancel.
     */
    private boolean[] selectedBackup;
    private MultiSpinnerListener listener;
    
    

    
    
    ////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////
    public ClearableEditTextMultiSpinner(Context context, FormField currentField, FormData currentFormData, int controlPosition) {
        super(context, currentField, currentFormData, controlPosition);
        init();
    }
    
    public ClearableEditTextMultiSpinner(Context context, AttributeSet attrs, FormField currentField, FormData currentFormData, int controlPosition) {
    	super(context, attrs, currentField, currentFormData, controlPosition);
        init();
    }
    
    public ClearableEditTextMultiSpinner(Context context, AttributeSet attrs, int defStyle, FormField currentField, FormData currentFormData, int controlPosition) {
    	super(context, attrs, defStyle, currentField, currentFormData, controlPosition);
        init();
    }
    
    /**
     * Inicialización de los atributos
     */
    private void init() {
		getTriangleOpenDialog().setVisibility(View.VISIBLE);

		editText.setClickable(true);
		// With the inner text not focusable, taps never raise a keyboard; values change only
		// through the dialog.
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(false);
		
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performClick();
			}
		});

		editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	if (event.getActionIndex() == 0) {
	                if (event.getAction() == MotionEvent.ACTION_UP) {
	                	// When the field asks for clear-on-focus, the value is wiped before the
	                	// dialog opens, so the dialog starts with nothing checked.
	                	if(field.clearOnFocus()){
	   						clearValue();
	   					}
	                	performClick();
	                }
            	}
            	return false;
            }
	    });
		
		editText.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which indexes items, because the dialog list is built from items in the same order.
		if (isChecked)
		     selected[which] = true;
		 else
		     selected[which] = false;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling throws away the checks made in this dialog session; the OK button dismisses
		// the dialog without reaching this path.
		selected = selectedBackup.clone();
	}
	
	@Override
	public boolean performClick() { 
		blockControlAfterClick();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.CustomRoundAlertDialog);
		// Cloned before selected is handed to the builder, because the dialog and onClick change
		// that same array in place.
		selectedBackup = selected.clone();
		builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener gets the live array, not a copy.
				listener.onItemSelected(selected);
				setNewArrayAdapter();
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener(this);
		AlertDialog dlg = builder.create();
		dlg.show();
		
		Button neutralButton = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 0);
		neutralButton.setLayoutParams(params);
	    
	    return true;
	}
	
	public void setItems( List<String> items, List<String> selectedItems, MultiSpinnerListener listener) {
		this.items = items;
		this.listener = listener;
		
		// An item is checked when it equals any entry of selectedItems; entries not among items
		// are ignored. Example: items [A,B,C] with selectedItems [C,X] gives [false,false,true].
		selected = new boolean[items.size()];
		for (int i = 0; i < selected.length; i++){
			if(selectedItems != null){
				boolean contains = false;
				for(int j = 0; j < selectedItems.size(); j++)
				{
					if(items.get(i).equals(selectedItems.get(j))){
						contains = true;
					}
				}
				if(contains)
					selected[i] = true;
				else
					selected[i] = false;
			}else{
				selected[i] = false;
			}
		}
		
		// Shows the stored formData value, not text rebuilt from selected.
		setArrayAdapter();
	}
	
	/**
	 * Muestra en el control el valor almacenado en el formData
	 */
	public void setArrayAdapter(){
		// A null value leaves the current text untouched; otherwise "A-&&-B" is shown as "A,B".
		if(formData.getValue() != null)
			setText(
					formData.getValue().replace("-&&-", ","));
	}
	
	private void setNewArrayAdapter(){

		setText(
				generateTextToShowInControl().replace("-&&-", ","));
	}
	
	private String generateTextToShowInControl(){
		StringBuffer spinnerBuffer = new StringBuffer();
        // Stays true until a checked, non-empty item is found; empty items are skipped even if
        // checked.
        boolean someUnselected = true;
        for (int i = 0; i < items.size(); i++) {
            if (selected[i] && !items.get(i).equals("")) {
                spinnerBuffer.append(items.get(i));
                spinnerBuffer.append("-&&-");
                someUnselected = false;
            }
        }
        String spinnerText = someUnselected ? "" : spinnerBuffer.toString(); // prevents "substring" error
        // Strips the trailing 4-character "-&&-". Example: with A and C checked, "A-&&-C-&&-"
        // becomes "A-&&-C".
        if(spinnerText.length() > 4) // prevents "substring" error
        	spinnerText = spinnerText.substring(0, spinnerText.length() - 4);
        return spinnerText;
	}
	
	/**
	 * Obtiene los items seleccionados
	 * @return los items seleccionados
	 */
	public String getValue() {
		// Built from selected, so checks made in an open dialog show up here before OK or cancel.
		return generateTextToShowInControl();
	}
	
	@Override
	public void clearValue()
	{
		// The superclass clears the text; the flags are then reset so the next dialog opens with
		// nothing checked.
		super.clearValue();
		for (int i = 0; i < selected.length; i++)
			selected[i] = false;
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

	////////////////////////////////////////////////////////////////
    /// Section: Values loaders
    ////////////////////////////////////////////////////////////////
    /**
     * Lee el valor almacenado en el formData para mostrarlo en el multiSpinner.
     */
    public void loadSelectorItems() {

    	// "|" is escaped because split takes a regex; each piece of the validator string becomes
    	// one selectable item.
    	List<String> list = new LinkedList<String>(Arrays.asList(getRegexValidator().split("\\|")));
    	
    	List<String> listSelectedItems;
    	
    	if(formData.getValue() == null){
    		listSelectedItems = new LinkedList<String>();
    	}
    	else{
    		Log.i("GNAT Mobile", "MultiValue: " + formData.getValue());
    		listSelectedItems = new LinkedList<String>(Arrays.asList(formData.getValue().split("-&&-")));
    	}
    	// The listener does nothing, so OK in the dialog only redraws the text.
    	setItems(list, listSelectedItems, new MultiSpinnerListener() {
				@Override
				public void onItemSelected(boolean[] selected) {
				}
			}
		);
	}
    
    
    public interface MultiSpinnerListener {
        public void onItemSelected(boolean[] selected);
    }


    //////////// Getters and Setters ///////////////////
    
    public void setSelected(boolean[] selected){
    	this.selected = selected;
    }
    public boolean[] getSelected(){
    	return selected;
    }
    
    public void setItemsString(List<String> items){
    	this.items = items;
    }
    public List<String> getItemsString(){
    	return items;
    }
	
}
