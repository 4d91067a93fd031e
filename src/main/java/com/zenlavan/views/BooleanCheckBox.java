/*
 * Shows a form field as a tri-state checkbox holding true, false or null, where null means no
 * answer. Hint, regex and the read-only and hidden flags come from the form data or fall back to
 * the field. The start value is parsed from the form data's string. The stock toggle is disabled
 * by an empty setChecked(boolean), so state changes go through onClickCheckbox,
 * setChecked(String), setCheckedOverride or clearValue. Each of these also swaps the button
 * drawable to match the state and the enabled flag, and getStringValue reports the state as "1",
 * "0" or null.
 */
package com.zenlavan.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.GNATUtils;
import com.zenlavan.gnatmobile5.R;

public class BooleanCheckBox extends CheckBox {
    FormField field;
    Activity activity;
    FormData formData;
    int controlPosition;
    String regexValidator;
    /**
     * Starts true, so the box shows as unanswered until a value is set.
     */
    private boolean isNull = true;
    /**
     * setNull(false) clears isNull only once this is true.
     */
    private  boolean isInit = false;


    public BooleanCheckBox(Context context, AttributeSet attrs, int defStyle,
                           FormField field, FormData formData, int pos) {
        super(context, attrs, defStyle);
        // The context is cast to Activity, so these views must be created with an Activity
        // context.
        this.activity = (Activity) context;
        this.field = field;
        this.formData = formData;
        this.controlPosition = pos;
        this.initViews();
    }

    public BooleanCheckBox(Context context, AttributeSet attrs, FormField field, FormData formData, int pos) {
        super(context, attrs);
        this.activity = (Activity) context;
        this.field = field;
        this.formData = formData;
        this.controlPosition = pos;
        this.initViews();
    }

    public BooleanCheckBox(Context context, FormField field, FormData formData, int pos) {
        super(context);
        this.activity = (Activity) context;
        this.field = field;
        this.formData = formData;
        this.controlPosition = pos;
        this.initViews();

    }


    private void initViews(){
        // Set first so that setCheckedOverride at the end of this method can clear isNull through
        // setNull(false).
        isInit=true;

        // A non-empty form-data hint wins over the field's own; the same rule picks the regex
        // below.
        this.setHint( (formData.getHint() != null && formData.getHint().length() > 0) ? formData.getHint() : field.getHint());

        this.setRegexValidator((formData.getRegexValidator() != null && formData.getRegexValidator().length() > 0) ?
                formData.getRegexValidator() : field.getRegexValidator());

        // Goes through the setEnabled override, which also picks the drawable for the current
        // state.
        if(field.isReadOnly()){
            this.setEnabled(false);
        } else {
            this.setEnabled(true);
        }
        if ( field.isHidden() ) {
            this.setVisibility(View.GONE);
        }

        this.setFocusableInTouchMode(false);
        // Clicks drive the state cycle; the default toggle from a click calls setChecked(boolean),
        // which does nothing here.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //SetChecked how you like in this case 2State and 3State
                onClickCheckbox();
            }
        });

        this.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked passes "1"; otherwise the current string value is passed. It is read
                // before setCheckedOverride calls setNull, so isNull still holds the previous
                // state. A true result shows the required-field error with the hint appended.
                if (GNATUtils.validateMandatoryValue(field.isMandatory(), isChecked? "1":getStringValue())) {
                    setError(activity.getString(R.string.control_required) + " Ayuda: '" + BooleanCheckBox.this.getHint() + "'");
                } else {
                    setError(null);
                }

            }
        });

        // Parses the stored string through setChecked(String); null or an unrecognised value
        // leaves the box unanswered.
        this.setChecked(formData.getValue());
    }



    /**
     * Cycles null to true, true to false and false back to null. Mandatory fields go from false to
     * true instead, so they never return to null. Example: an optional box clicked three times
     * from null goes true, false, null.
     */
    public void onClickCheckbox() {
        if(isNull){
            this.setCheckedOverride(true);
        }else if (isChecked()) {
            this.setCheckedOverride(false);
        } else if (field.isMandatory()) {
            this.setCheckedOverride(true);
        } else {
            this.clearValue();
        }
    }

    public String getRegexValidator() {
        return regexValidator;
    }

    public void setRegexValidator(String regexValidator) {
        this.regexValidator = regexValidator;
    }

    public android.app.Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public FormField getField() {
        return field;
    }

    public void setField(FormField field) {
        this.field = field;
    }


    /**
     * Keeps the drawable in step with the enabled flag; each of the three states has an on and an
     * off image.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (this.isNull()){
            this.setButtonDrawable(enabled ? R.drawable.checkbox_null_on : R.drawable.checkbox_null_off );
        }else if(isChecked()){
            this.setButtonDrawable(enabled ? R.drawable.checkbox_true_on : R.drawable.checkbox_true_off);
        }else{
            this.setButtonDrawable(enabled ? R.drawable.checkbox_false_on : R.drawable.checkbox_false_off);
        }

    }

    /**
     * Asigna el estado actual del checkbox.
     * Nota: estado inhabilitado solo es un estado visual, puede modificarce con el método setChecked().
     * @param checked
     */
    public void setChecked(String checked) {
        // Accepts "true" or "1" and "false" or "0"; null or anything else, such as "yes", clears
        // to null.
        if(checked == null) {
            this.clearValue();
        }else if (checked.equals("true") || checked.equals("1")) {
            this.setCheckedOverride(true);
        } else if (checked.equals("false") || checked.equals("0")) {
            this.setCheckedOverride(false);
        }else {
            this.clearValue();
        }
    }

    /**
     * Retorna el estado actual del checkbox.
     * @return String "0"/"1" o null.
     * @see String
     */
    public String getStringValue(){
        // The null state wins over checked; after clearValue this returns null even though
        // isChecked() is false.
        return this.isNull() ? null : this.isChecked() ? "1":"0";
    }

    /**
     * Changes the button through super.setChecked, since the own setChecked(boolean) is empty. The
     * checked-change listener fires from that call, and then the drawable is set and the null
     * state cleared.
     */
    public void setCheckedOverride(boolean checked) {
        super.setChecked(checked);
        if(checked){
            this.setButtonDrawable(this.isEnabled() ? R.drawable.checkbox_true_on : R.drawable.checkbox_true_off);
        }else{
            this.setButtonDrawable(this.isEnabled() ? R.drawable.checkbox_false_on : R.drawable.checkbox_false_off);
        }
        this.setNull(false);
    }

    /**
     * Does nothing, so CompoundButton's toggle on click and any outside setChecked(boolean) leave
     * the state unchanged; setCheckedOverride changes it instead.
     */
    @Override
    public void setChecked(boolean checked) {

    }

    public boolean isNull() {
        return isNull;
    }

    /**
     * Resetea el checkbox.
     */
    public void clearValue() {
        // setNull(true) must come last so the null drawable replaces the false one and the flag
        // ends true; the checked state underneath is false.
        this.setCheckedOverride(false);
        this.setNull(true);
    }

    /**
     * Asigna el estado nullo del checkbox.
     * @param isNull true: ignora el estado del checkbox.<br>false: mantiene el estado actual del checkbox.
     */
    public void setNull( boolean isNull) {
            // Setting null always takes effect. Clearing happens only once isInit is true and
            // while the box is null, and it leaves the drawable to the caller, which has already
            // set it.
            if(isNull) {
                this.isNull = true;
                this.setButtonDrawable(this.isEnabled() ? R.drawable.checkbox_null_on : R.drawable.checkbox_null_off);
            }else if(isInit && isNull()){
                this.isNull = false;
            }
    }

}
