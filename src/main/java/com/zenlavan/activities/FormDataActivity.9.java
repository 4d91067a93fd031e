package com.zenlavan.activities;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;

import com.zenlavan.ExtraField;
import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.FormManager;
import com.zenlavan.FormRecord;
import com.zenlavan.GNATUtils;
import com.zenlavan.SaveFieldData;
import com.zenlavan.actionExpressions.ActionExpression;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.views.BooleanCheckBox;
import com.zenlavan.views.ClearableEditText;
import com.zenlavan.views.ClearableEditTextCoordinates;
import com.zenlavan.views.ClearableEditTextForm;
import com.zenlavan.views.ClearableEditTextMultiSpinner;
import com.zenlavan.views.ClearableEditTextPicture;
import com.zenlavan.views.ClearableEditTextSignature;
import com.zenlavan.views.ClearableEditTextSpinner;
import com.zenlavan.views.ClearableEditTextSpinnerWithSearch;
import com.zenlavan.views.FormList;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import net.norlalix.plus.activities.search.SearchActivity;

public class FormDataActivity extends FragmentActivity implements SearchActivity.SearchActivityChild
{
    private Activity activity;
    private ArrayList<SaveFieldData> dataFields;
    private LinkedHashMap<String, ExtraField> extraFields;
    private FormRecord form;
    private FormManager.FormInstance formInstance;
    private FormManager formMgr;
    private LinearLayout layoutExtraData;
    private List<Button> listButtonActionExpression;
    private boolean editMode = false;
    private boolean needRestore = false;



    /**
     * Rebuilds every field control from scratch, so it can run again after a restore. An
     * ExtraField's index is the child position of its control in layoutExtraData, so each control
     * must be added right after its caption. Inserting a view before another breaks every stored
     * index that follows it.
     */
    private void loadExtraControls(){
        layoutExtraData.removeAllViews();

        extraFields.clear();

        // One watcher instance is shared by every text control. Any edit in any field clears the
        // validation flags.
        TextWatcher textListenerValidateErrors = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetValidationFlags();
            }
        };



        LinkedHashMap<String, FormData> mFormData = form.getColumns();
        ArrayList<FormField> mFormFields = formInstance.getFields();

        if (mFormFields != null && !mFormFields.isEmpty()) {
            for (FormField formField : mFormFields) {
                if (formField.getFieldType().equals("list_single_choice")) {
                    FormData mFormData1 = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    // The last argument is the child count before the control is added. That count
                    // equals the position the control gets on the next addView, so it matches
                    // indexToSet below.
                    ClearableEditTextSpinner mClearableEditTextSpinner = createClearableEditTextSpinner(
                        formField,
                        mFormData1,
                        layoutExtraData.getChildCount()
                    );
                    mClearableEditTextSpinner.setTag(formField);

                    mClearableEditTextSpinner.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    // Saved enabled states are applied only on the first build after a restore,
                    // because needRestore is cleared once the loop ends. The saved entry is looked
                    // up by field id.
                    if (editMode && needRestore) {
                        mClearableEditTextSpinner.setEnabled(getSaveFieldData(formField.getId()).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextSpinner);

                    // Computed after addView, so this is the control's own index, one past its
                    // caption. For example, caption at 4 and control at 5 stores 5.
                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        mFormData1.getValue(),
                        formField
                    );
                    // The key joins the field name with the field id, so name "qty" and id 7 give
                    // "qty7". Putting a key that already exists replaces the older ExtraField, and
                    // the LinkedHashMap keeps the older entry's place in iteration order.
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextSpinner);
                }
                else if (formField.getFieldType().equals("list_multi_choice")) {
                    FormData mFormData1 = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextMultiSpinner mClearableEditTextMultiSpinner =
                        createClearableEditTextMultiSpinner(
                            formField, mFormData1, layoutExtraData.getChildCount()
                        );
                    mClearableEditTextMultiSpinner.setTag(formField);

                    mClearableEditTextMultiSpinner.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditTextMultiSpinner.setEnabled(getSaveFieldData(
                            formField.getId()
                        ).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextMultiSpinner);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        mFormData1.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextMultiSpinner);
                }
                else if (formField.getFieldType().equals("list_single_choice_with_search")) {
                    FormData mFormData1 = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextSpinnerWithSearch mClearableEditTextSpinnerWithSearch =
                        createClearableEditTextSpinnerWithSearch(
                            formField, mFormData1, layoutExtraData.getChildCount()
                        );
                    mClearableEditTextSpinnerWithSearch.setTag(formField);

                    mClearableEditTextSpinnerWithSearch.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditTextSpinnerWithSearch.setEnabled(getSaveFieldData(
                            formField.getId()
                        ).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextSpinnerWithSearch);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        mFormData1.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextSpinnerWithSearch);
                }
                else if (formField.getFieldType().equals("picture")) {
                    FormData mFormData1 = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextPicture mClearableEditTextPicture = createClearablePictureField(
                        formField,
                        mFormData1,
                        layoutExtraData.getChildCount()
                    );
                    mClearableEditTextPicture.setTag(formField);

                    mClearableEditTextPicture.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditTextPicture.setEnabled(getSaveFieldData(formField.getId()).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextPicture);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet, mFormData1.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextPicture);
                }
                else if (formField.getFieldType().equals("signature")) {
                    FormData mFormData1 = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextSignature mClearableEditTextSignature = createClearableSignatureField(
                        formField,
                        mFormData1,
                        layoutExtraData.getChildCount()
                    );
                    mClearableEditTextSignature.setTag(formField);

                    mClearableEditTextSignature.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditTextSignature.setEnabled(getSaveFieldData(
                            formField.getId()
                        ).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextSignature);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        mFormData1.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextSignature);
                }
                else if (formField.getFieldType().equals("coordinates_automatic")) {
                    FormData mFormData1 = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextCoordinates mClearableEditTextCoordinates =
                        createClearableCoordinatesField(
                            "automatic",
                            formField,
                            mFormData1,
                            layoutExtraData.getChildCount()
                        );
                    mClearableEditTextCoordinates.setTag(formField);

                    mClearableEditTextCoordinates.getEditText().addTextChangedListener(textListenerValidateErrors);

                    if (editMode && needRestore) {
                        mClearableEditTextCoordinates.setEnabled(getSaveFieldData(
                            formField.getId()
                        ).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextCoordinates);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        mFormData1.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextCoordinates);
                }
                else if (formField.getFieldType().equals("coordinates")) {
                    FormData mFormData1 = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditTextCoordinates mClearableEditTextCoordinates =
                        createClearableCoordinatesField(
                            "manually",
                            formField,
                            mFormData1,
                            layoutExtraData.getChildCount()
                        );
                    mClearableEditTextCoordinates.setTag(formField);

                    mClearableEditTextCoordinates.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditTextCoordinates.setEnabled(getSaveFieldData(
                            formField.getId()
                        ).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditTextCoordinates);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        mFormData1.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditTextCoordinates);
                }
                else if (formField.getFieldType().equals("form")) {
                    FormData mFormData1 = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);
                    // At this point indexToSet is the caption's position, so the control gets
                    // indexToSet + 1. It is recomputed after the control is added, and then points
                    // at either the single-form control or the FormList.
                    int indexToSet = layoutExtraData.getChildCount() - 1;

                    // Only the exact string "1" gives a single embedded form. Any other
                    // cardinality gives a list of child forms.
                    if (formField.getCardinality().equals("1")) {
                        ClearableEditTextForm mClearableEditTextForm = createClearableTaskForm(
                            formField,
                            mFormData1,
                            indexToSet + 1
                        );
                        mClearableEditTextForm.setTag(formField);

                        mClearableEditTextForm.getEditText().addTextChangedListener(
                            textListenerValidateErrors
                        );

                        if (editMode && needRestore) {
                            mClearableEditTextForm.setEnabled(getSaveFieldData(
                                formField.getId()
                            ).isEnable());
                        }

                        layoutExtraData.addView(mClearableEditTextForm);

                        setCopyGestureToControl(
                            mTextView,
                            mClearableEditTextForm
                        );
                    }
                    else {
                        FormList mFormList = createFormList(formField, mFormData1, indexToSet + 1);
                        mFormList.setTag(formField);

                        layoutExtraData.addView(mFormList);

                        // A FormList has no edit text to watch, so its own change callback clears
                        // the validation flags.
                        mFormList.setOnChangeControl(() -> resetValidationFlags());

                        if (editMode && needRestore) {
                            // This loop only logs the ids. Each id is cast to Long, so an id of
                            // any other type throws here.
                            for (Object item : getSaveFieldDataSubForms(formField.getId()).getFormChildIds()) {
                                Log.i("GNAT Mobile", "LoadextraFields() - subform id: " + (Long) item);
                            }
                            // The saved child ids are set first, and refresh then redraws the list
                            // from them.
                            mFormList.setFormsChildIds(getSaveFieldDataSubForms(formField.getId()).getFormChildIds());
                            mFormList.refresh();
                        }
                    }

                    indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        mFormData1.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);
                }
                else if (formField.getFieldType().equals("date")) {
                    FormData mFormData1 = mFormData.get(formField.getFieldName());
                    // The ExtraField for a date keeps the display-formatted text, not the stored
                    // value. Converting through a Calendar normalises whatever format the stored
                    // string has.
                    String date = mFormData1.getValue();
                    date = GNATUtils.calendarDateToDisplayString(
                        GNATUtils.stringDateToCalendar(date)
                    );

                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditText mClearableEditText = createClearableField(
                        formField,
                        mFormData1,
                        layoutExtraData.getChildCount()
                    );
                    mClearableEditText.setTag(formField);

                    mClearableEditText.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditText.setEnabled(getSaveFieldData(formField.getId()).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditText);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(indexToSet, date, formField);
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditText);
                }
                else if (formField.getFieldType().equals("time")) {
                    FormData mFormData1 = mFormData.get(formField.getFieldName());
                    // Same as the date case. The ExtraField keeps the display form of the time.
                    String time = mFormData1.getValue();
                    time = GNATUtils.calendarTimeToDisplayString(
                        GNATUtils.stringDisplayTimeToCalendar(time)
                    );

                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    ClearableEditText mClearableEditText = createClearableField(
                        formField,
                        mFormData1,
                        layoutExtraData.getChildCount()
                    );
                    mClearableEditText.setTag(formField);

                    mClearableEditText.getEditText().addTextChangedListener(
                        textListenerValidateErrors
                    );

                    if (editMode && needRestore) {
                        mClearableEditText.setEnabled(getSaveFieldData(formField.getId()).isEnable());
                    }

                    layoutExtraData.addView(mClearableEditText);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(indexToSet, time, formField);
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                    setCopyGestureToControl(mTextView, mClearableEditText);
                }
                else if (formField.getFieldType().equals("boolean")) {
                    FormData mFormData1 = mFormData.get(formField.getFieldName());
                    TextView mTextView = createCaptionField(formField);
                    layoutExtraData.addView(mTextView);

                    BooleanCheckBox mCheckBox = createBooleanField(
                        formField,
                        mFormData1,
                        layoutExtraData.getChildCount()
                    );
                    mCheckBox.setTag(formField);

                    // A checkbox fires no text change, so the checked-change listener clears the
                    // validation flags instead. No copy gesture is attached because it is not a
                    // ClearableEditText.
                    mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> resetValidationFlags());

                    if (editMode && needRestore) {
                        mCheckBox.setEnabled(getSaveFieldData(formField.getId()).isEnable());
                    }

                    layoutExtraData.addView(mCheckBox);

                    int indexToSet = layoutExtraData.getChildCount() - 1;
                    ExtraField extraField = new ExtraField(
                        indexToSet,
                        mFormData1.getValue(),
                        formField
                    );
                    extraFields.put(formField.getFieldName() + formField.getId(), extraField);
                }
                else {
                    FormData mFormData1 = mFormData.get(formField.getFieldName());
                    if (formField.isSeparator()) {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        // Sizes follow scaledDensity. With 2.0 the margin is 10 px and the line is
                        // (int) 3.4 = 3 px high.
                        int margin = (int) (5.0F * metrics.scaledDensity);
                        int height = (int) (metrics.scaledDensity * 1.7);
                        LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, height
                        );
                        String textSeparator;
                        // A stored value wins over the default expression. The result may still be
                        // null or empty, and then no label is drawn.
                        if (mFormData1.getValue() != null && mFormData1.getValue().length() > 0) {
                            textSeparator = mFormData1.getValue();
                        }
                        else {
                            textSeparator = ActionExpression.executeDefaultExpression(formField.getDefaultExpression(),
                                activity);
                        }

                        if (textSeparator != null && textSeparator.length() > 0) {
                            TextView textViewLine = new TextView(activity);
                            textViewLine.setTextAppearance(activity, R.style.CentralitySeparatorList);
                            textViewLine.setText(textSeparator.toUpperCase());
                            LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            // The label gets twice the margin above it. The line under it then
                            // needs only a bottom margin, and without a label the line takes the
                            // top gap itself.
                            paramsTextView.setMargins(margin, margin * 2, margin, margin);
                            textViewLine.setLayoutParams(paramsTextView);
                            layoutExtraData.addView(textViewLine);
                            paramsLine.setMargins(0, 0, 0, margin);
                        }
                        else {
                            paramsLine.setMargins(0, margin * 2, 0, margin);
                        }

                        View line = new View(activity);
                        line.setLayoutParams(paramsLine);
                        line.setBackgroundColor(getResources().getColor(R.color.color_blue));

                        layoutExtraData.addView(line);

                        // For a separator the index points at the line view, not at the label. The
                        // stored value may be null.
                        int indexToSet = layoutExtraData.getChildCount() - 1;
                        ExtraField extraField = new ExtraField(
                            indexToSet,
                            textSeparator,
                            formField
                        );
                        extraFields.put(formField.getFieldName() + formField.getId(), extraField);
                    }
                    else if (formField.isButton()) {
                        Button mButtonField = new Button(activity);
                        mButtonField.setBackgroundResource(R.drawable.btn_background);
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int margin = (int) (metrics.scaledDensity * 5.0F);
                        LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        paramsButton.setMargins(margin, margin * 2, margin, margin);
                        // Replaces the WRAP_CONTENT height passed to the constructor with a fixed
                        // dimension.
                        paramsButton.height = (int) getResources().getDimension(R.dimen.btn_normal_height_sp);

                        mButtonField.setLayoutParams(paramsButton);

                        String btnText;
                        if (mFormData1.getValue() != null && mFormData1.getValue().length() > 0) {
                            btnText = mFormData1.getValue();
                        }
                        else{
                            btnText = ActionExpression.executeDefaultExpression(formField.getDefaultExpression(),
                                activity);
                        }

                        // With no stored value and no default text, the button stays without text.
                        if (btnText != null && btnText.length() > 0) {
                            mButtonField.setText(btnText);
                        }

                        mButtonField.setFocusable(true);
                        mButtonField.setTag(formField);

                        // A button without an action expression gets no click listener. Buttons
                        // never get an ExtraField entry; they are only collected in
                        // listButtonActionExpression.
                        if (formField.getActionExpression() != null) {
                            String finalActionExpression = formField.getActionExpression();
                            mButtonField.setOnClickListener(it -> {
                                // Taking focus first moves it away from any field being edited
                                // before the expression reads the controls.
                                if (it.isFocusable()) {
                                    it.setFocusableInTouchMode(true);
                                    it.requestFocus();
                                }
                                GNATUtils.delayEnabledControl(it, 500);
                                // The current control values and columns are read at click time,
                                // not when the button is built.
                                ActionExpression.processFieldActionExpression(finalActionExpression,
                                    getActualDataControlsForm(),
                                    form.getColumns(),
                                    layoutExtraData,
                                    extraFields, listButtonActionExpression,
                                    activity);
                            });
                            // Dropping focusableInTouchMode when focus leaves means the next tap
                            // fires a click. A view that is focusable in touch mode spends its
                            // first tap on taking focus instead.
                            mButtonField.setOnFocusChangeListener((v, hasFocus) -> {
                                if (!hasFocus) {
                                    v.setFocusableInTouchMode(false);
                                }
                            });
                        }

                        layoutExtraData.addView(mButtonField);

                        listButtonActionExpression.add(mButtonField);
                    }
                    else {
                        TextView mTextView = createCaptionField(formField);
                        layoutExtraData.addView(mTextView);

                        ClearableEditText mClearableEditText = createClearableField(
                            formField,
                            mFormData1,
                            layoutExtraData.getChildCount()
                        );
                        mClearableEditText.setTag(formField);

                        mClearableEditText.getEditText().addTextChangedListener(
                            textListenerValidateErrors
                        );

                        if (editMode && needRestore) {
                            mClearableEditText.setEnabled(getSaveFieldData(formField.getId()).isEnable());
                        }

                        layoutExtraData.addView(mClearableEditText);

                        int indexToSet = layoutExtraData.getChildCount() - 1;
                        ExtraField extraField = new ExtraField(
                            indexToSet,
                            mFormData1.getValue(),
                            formField
                        );
                        extraFields.put(formField.getFieldName() + formField.getId(), extraField);

                        setCopyGestureToControl(mTextView, mClearableEditText);
                    }
                }
            }
        }

        // Cleared here so later rebuilds keep each control's current enabled state instead of
        // applying the saved one again. This also runs when the form has no fields.
        needRestore = false;
        Log.i("GNAT Mobile", " loadExtraControls() - needRestore: " + needRestore);

    }

    /**
     * Double tap and long press on the caption both copy the linked field's text. The touch
     * listener always returns true, so the caption consumes every touch and gets no ordinary
     * click.
     */
    private void setCopyGestureToControl(TextView textView, ClearableEditText editTextLinked){
        GestureDetectorCompat gestureCompat = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                copyDataAndPrepareSnackbar(editTextLinked);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                copyDataAndPrepareSnackbar(editTextLinked);
            }
        });

        textView.setOnTouchListener((v, event) -> {
            gestureCompat.onTouchEvent(event);
            return true;
        });
    }

    /**
     * Empty text copies nothing and shows no snackbar.
     */
    private void copyDataAndPrepareSnackbar(ClearableEditText editTextLinked){
        String stringCopied = editTextLinked.getEditText().getText().toString();
        if(stringCopied != null && !stringCopied.equals("")){
            GNATUtils.copyToClipboard(this, stringCopied);

            // A valid phone number turns the confirmation into an offer to open the dialer.
            boolean phoneValid = GNATUtils.isValidPhoneNumber(stringCopied);

            initSnackbarField(editTextLinked, stringCopied, phoneValid);

        }
    }

    private void initSnackbarField(ClearableEditText editTextLinked, String stringCopied, boolean isPhoneNumber){
        Snackbar snackBar;
        if(isPhoneNumber){
            String initialText = this.getResources().getString(R.string.make_call_to);
            SpannableString message = new SpannableString(initialText + stringCopied + "?");
            // The bold span covers only the number. With a 13-character prefix and "5551234", the
            // span is 13 to 20, and the trailing "?" stays plain.
            int numberStart = initialText.length();
            int numberEnd = numberStart + stringCopied.length();
            message.setSpan(new StyleSpan(Typeface.BOLD), numberStart, numberEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            snackBar = Snackbar.make(editTextLinked, message, Snackbar.LENGTH_LONG);

            String buttonAction = this.getResources().getString(R.string.make_call);

            snackBar.setAction(buttonAction, view -> {
                // ACTION_DIAL only opens the dialer with the number filled in. The user still has
                // to place the call.
                Intent intentCall = new Intent(Intent.ACTION_DIAL);
                intentCall.setData(Uri.parse("tel:" + stringCopied));

                startActivity(intentCall);
            });
        }else{
            snackBar = Snackbar.make(editTextLinked, this.getResources().getString(R.string.text_copied_to_clipboard), Snackbar.LENGTH_LONG);
        }

        snackBar.show();
    }


    /**
     * Linear search by id that returns the first match. Returns null when dataFields is null or no
     * entry has that id.
     */
    public SaveFieldData getSaveFieldData(long idFormData){
        if(dataFields != null ){
            for (SaveFieldData data : dataFields){
                if(data.getId() == idFormData){
                    return data;
                }
            }
        }

        return null;
    }

    /**
     * Same lookup as getSaveFieldData.
     */
    public SaveFieldData getSaveFieldDataSubForms(long idFormData){
        if(dataFields != null ){
            for (SaveFieldData data : dataFields){
                if(data.getId() == idFormData){
                    return data;
                }
            }
        }

        return null;
    }

    /**
     * A saved entry wins over the control's current text.
     */
    public String getStringPreviusData(EditText otroEditText, long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return data.getValue();
        }

        return otroEditText.getText().toString();
    }

    /**
     * Falls back to the form control's current child id when nothing is saved.
     */
    public long getLongPreviusDataLong(ClearableEditTextForm otroEditText, long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return data.getValueLong();
        }

        return otroEditText.getFormChildId();
    }

    /**
     * Returns null, not an empty string, when no entry is saved.
     */
    public String getStringPreviusDataBool(long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return data.getValue();
        }

        return null;
    }

    /**
     * The saved entry only shows that a value exists. The value itself comes from the form
     * manager's temporary attribute for this form and field. Returns "" when nothing is saved.
     */
    public String getStringPreviusPicture(long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return formMgr.getTempAttributeValue(form.getId(), formDataId);
        }

        return "";
    }

    public String getStringPreviusSignature(long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return formMgr.getTempAttributeValue(form.getId(), formDataId);
        }

        return "";
    }

    /**
     * Saved selection flags win over the control's current ones.
     */
    public boolean[] getPreviusDataSelected(ClearableEditTextMultiSpinner otroEditText, long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return data.getSelectedMS();
        }

        return otroEditText.getSelected();
    }

    /**
     * Saved item strings win over the control's current items.
     */
    public List<String> getPreviusDataArrayString(ClearableEditTextMultiSpinner otroEditText, long formDataId){
        SaveFieldData data = getSaveFieldData(formDataId);
        if(data != null){
            return data.getItemsString();
        }

        return otroEditText.getItemsString();
    }


}
