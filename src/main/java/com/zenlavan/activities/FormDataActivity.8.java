package com.zenlavan.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.zenlavan.ExtraField;
import com.zenlavan.FormManager;
import com.zenlavan.FormRecord;
import com.zenlavan.GNATUtils;
import com.zenlavan.actionExpressions.ActionExpression;
import com.zenlavan.db.table.LocalVariableManager;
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
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import net.norlalix.plus.activities.search.SearchActivity;

public class FormDataActivity extends FragmentActivity implements SearchActivity.SearchActivityChild {

	/**
	 * Instance attributes
	 */

	private Activity 	activity;

	private FormRecord 	form;
	private FormManager formMgr;
	private LocalVariableManager localVariableMgr;
	/**
	 * Field definitions keyed by name; each one's control position indexes a child of
	 * layoutExtraData.
	 */
	private LinkedHashMap<String, ExtraField> extraFields;
	private int 		formLevel;

	private LinearLayout 	layoutExtraData;

	private List<Button> 	listButtonActionExpression;

	/**
	 * Set once the user has come back from choosing coordinates on the map.
	 */
	private boolean			backFromSelectCoordinatesManually = false;
	long 		formChildId = 0;



	/**
	 * Collects the current value of every field control, keyed by field name in extraFields order.
	 * Empty text is stored as null, and field types that match no branch are left out of the map.
	 */
	private LinkedHashMap<String, String> getActualDataControlsForm() {
		LinkedHashMap<String, String> coldata;
		coldata = new LinkedHashMap<>();

		for (ExtraField f : this.extraFields.values()) {
			String val = null;
			if (GNATUtils.isBasicClearableEditText(f.getRealField().getFieldType())) {
				// Separators have a control position but hold no value, so they are left out.
				if (f.getRealField().isSeparator()) continue;
				ClearableEditText clear = (ClearableEditText)
						layoutExtraData.getChildAt(f.getControlPosition());
				val = clear.getText().toString();
				if (f.getRealField().getFieldType().equals("date")) {
					if (val.equals("")) val = null;
					// Dates are shown in display format and converted through Calendar into the
					// stored string format.
					Calendar date2 = GNATUtils.stringDisplayDateToCalendar(val);
					val = GNATUtils.calendarDateToString(date2);
					coldata.put(f.getRealField().getFieldName(), val);
					continue;
				}
				if (f.getRealField().getFieldType().equals("time")) {
					coldata.put(f.getRealField().getFieldName(),
							val.equals("") ?null:val);
					continue;
				}
				coldata.put(f.getRealField().getFieldName(),
						val.equals("") ?null:val);
			} else if (f.getRealField().getFieldType().equals("list_single_choice")) {
				ClearableEditTextSpinner clear = (ClearableEditTextSpinner)
						layoutExtraData.getChildAt(f.getControlPosition());
				val = clear.getText().toString();
				coldata.put(f.getRealField().getFieldName(),
						val.equals("") ?null:val);
			} else if (f.getRealField().getFieldType().equals("list_multi_choice")) {
				ClearableEditTextMultiSpinner clear = (ClearableEditTextMultiSpinner)
						layoutExtraData.getChildAt(f.getControlPosition());
				val = clear.getText().toString();
				coldata.put(f.getRealField().getFieldName(),
						val.equals("") ?null:val);
			} else if (f.getRealField().getFieldType().equals("list_single_choice_with_search")) {
				ClearableEditTextSpinnerWithSearch clear = (ClearableEditTextSpinnerWithSearch)
						layoutExtraData.getChildAt(f.getControlPosition());
				val = clear.getText().toString();
				coldata.put(f.getRealField().getFieldName(),
						val.equals("") ?null:val);
			} else if (f.getRealField().getFieldType().equals("picture")) {
				ClearableEditTextPicture clear = (ClearableEditTextPicture)
						layoutExtraData.getChildAt(f.getControlPosition());
				if (clear.existsPicture()){
					String imageValue = clear.getPicture();
					coldata.put(f.getRealField().getFieldName(), imageValue);
				} else {
					coldata.put(f.getRealField().getFieldName(), null);
				}
			} else if (f.getRealField().getFieldType().equals("signature")) {
				ClearableEditTextSignature clear = (ClearableEditTextSignature)
						layoutExtraData.getChildAt(f.getControlPosition());
				if (clear.existsSignature()){
					coldata.put(f.getRealField().getFieldName(), clear.getSignature());
				} else {
					coldata.put(f.getRealField().getFieldName(), null);
				}
			} else if (f.getRealField().getFieldType().equals("coordinates_automatic")) {
				ClearableEditTextCoordinates clear = (ClearableEditTextCoordinates)
						layoutExtraData.getChildAt(f.getControlPosition());
				val = clear.getLocationData();
				coldata.put(f.getRealField().getFieldName(),
						val.equals("") ?null:val);
			} else if (f.getRealField().getFieldType().equals("coordinates")) {
				ClearableEditTextCoordinates clear = (ClearableEditTextCoordinates)
						layoutExtraData.getChildAt(f.getControlPosition());
				val = clear.getLocationData();
				coldata.put(f.getRealField().getFieldName(),
						val.equals("") ?null:val);
			} else if (f.getRealField().getFieldType().equals("form")) {
				if (f.getRealField().getCardinality().equals("1")) {
					long id = ((ClearableEditTextForm)
							layoutExtraData.getChildAt(f.getControlPosition())).getFormChildId();
					// A child id of 0 means no subform is linked and is stored as null; otherwise
					// the id is stored as decimal text, e.g. 42 becomes "42".
					val = (id != 0) ?(id+""):null;
					coldata.put(f.getRealField().getFieldName(), val);
				} else {
					val = ((FormList)
							layoutExtraData.getChildAt(f.getControlPosition())).getFormsChildsIdsValue();
					coldata.put(f.getRealField().getFieldName(),
							val.equals("") ?null:val);
				}
			} else if (f.getRealField().getFieldType().equals("boolean")) {
				val = ((BooleanCheckBox)
						layoutExtraData.getChildAt(f.getControlPosition())).getStringValue();
				// The checkbox value may itself be null, so it is checked before the empty-string
				// test.
				coldata.put(f.getRealField().getFieldName(),
						(val == null || val.equals("")) ?null:val);
			}
		}
		return coldata;
	}


	/**
	 * Activity callback util methods
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// low memory result
		if (resultCode == 600){
			Log.i("GNAT Mobile:", "requestCode: REQUEST_LOW_MEMORY");
		} else
		if (requestCode == 1912) {
			Log.i("GNAT Mobile:", "requestCode: REQUEST_PICTURE_CODE");

			if (resultCode == RESULT_OK) {
				for (ExtraField f : this.extraFields.values()) {
					if (f.getRealField().getFieldType().equals("picture")) {
						ClearableEditTextPicture clear = (ClearableEditTextPicture)
								layoutExtraData.getChildAt(f.getControlPosition());
						// Only the control that started the capture has this flag set, so the
						// result goes to that one control and the others are left alone.
						boolean state = clear.isObtainingPicture();
						if (state) {
							clear.setObtainingPicture(false);
							if (data != null && data.getData() != null) {
								Uri selectedImage = data.getData();
								// The returned Uri is resolved to a file path through the
								// MediaStore DATA column.
								String[] filePathColumn = {MediaStore.Images.Media.DATA};
								Cursor cursor = getContentResolver().query(selectedImage,
										filePathColumn, null, null, null);
								cursor.moveToFirst();

								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								String picturePath = cursor.getString(columnIndex);
								cursor.close();
								clear.convertFileTempPictureToBase64(picturePath);
							} else {
								// Without a returned Uri a null path is passed instead of a
								// resolved file path.
								clear.convertFileTempPictureToBase64(null);
							}
						}
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				for (ExtraField f : this.extraFields.values()) {
					if (f.getRealField().getFieldType().equals("picture")) {
						ClearableEditTextPicture clear = (ClearableEditTextPicture)
								layoutExtraData.getChildAt(f.getControlPosition());
						boolean state = clear.isObtainingPicture();
						if (state) {
							// Clearing the flag on cancel keeps a later picture result from
							// landing on this control.
							clear.setObtainingPicture(false);
						}
					}
				}
			}
		} else
		if (requestCode == 1924) {
			// signature request
			if (resultCode == RESULT_OK) {
				for (ExtraField f : this.extraFields.values()) {
					if (f.getRealField().getFieldType().equals("signature")) {
						ClearableEditTextSignature clear = (ClearableEditTextSignature)
								layoutExtraData.getChildAt(f.getControlPosition());
						boolean state = clear.getSingatureCanvasOpen();
						if (state) {
							// Converted before the flag is cleared, only for the control whose
							// signature canvas was opened.
							clear.convertFileTempSignatureToBase64();
							clear.setSingatureCanvasOpen(false);
						}
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				for (ExtraField f : this.extraFields.values()) {
					if (f.getRealField().getFieldType().equals("signature")) {
						ClearableEditTextSignature clear = (ClearableEditTextSignature)
								layoutExtraData.getChildAt(f.getControlPosition());
						boolean state = clear.getSingatureCanvasOpen();
						if (state) {
							clear.setSingatureCanvasOpen(false);
						}
					}
				}
			}
		} else
		if (requestCode == 1913) {
			Log.i("GNAT Mobile:", "requestCode: REQUEST_MAP_CODE");

			if (resultCode == RESULT_OK) {
				double latitude = 0;
				double longitude = 0;
				int controlPosition = 0;
				// Each extra is read only when present; missing ones keep their 0 default.
				if (data.getExtras().containsKey("latitude")) {
					latitude = data.getDoubleExtra("latitude", 0);
				}
				if (data.getExtras().containsKey("longitude")) {
					longitude = data.getDoubleExtra("longitude", 0);
				}
				if (data.getExtras().containsKey("control_position")) {
					controlPosition = data.getIntExtra("control_position", 0);
				}
				// Zero doubles as "absent" for latitude, longitude and control position, so a
				// point with either coordinate exactly 0, or a control at child index 0, is never
				// written back.
				if (latitude != 0 && longitude != 0 && controlPosition != 0) {
					ClearableEditTextCoordinates clear = (ClearableEditTextCoordinates)
							layoutExtraData.getChildAt(controlPosition);
					clear.setLatLon(latitude, longitude, 0f, 0, "manually");
				}
				// Set after any OK result, even when no coordinates were applied.
				this.backFromSelectCoordinatesManually = true;
			}
		} else
		if (requestCode == 1914) {
			Log.i("GNAT Mobile:", "requestCode: REQUEST_SELECTION_OBJECT_CODE");

			if (resultCode == RESULT_OK) {
				String businessId = null;
				int controlPosition = 0;
				if (data.getExtras().containsKey("business_id")) {
					businessId = data.getStringExtra("business_id");
				}
				if (data.getExtras().containsKey("control_position")) {
					controlPosition = data.getIntExtra("control_position", 0);
				}
				if (businessId != null && controlPosition != 0) {
					ClearableEditText clear = (ClearableEditText)
							layoutExtraData.getChildAt(controlPosition);
					clear.setText(businessId);
					// Focus moves on to the next control once the selected id is filled in.
					clear.focusSearch(View.FOCUS_FORWARD).requestFocus();
				}
			}
		} else
		if (requestCode == 49374) {
			Log.i("GNAT Mobile:", "requestCode: REQUEST_CODE");

			if (resultCode == Activity.RESULT_OK) {
				for (ExtraField f : this.extraFields.values()) {
					String type = f.getRealField().getFieldType();
					boolean isTextField = false;
					if ((type.equals("number") || type.equals("number_decimal") ||
							type.equals("text") || type.equals("text_multiline")) &&
							!f.getRealField().isSeparator()) {
						isTextField = true;
					}
					if (isTextField) {
						ClearableEditText clear = (ClearableEditText)
								layoutExtraData.getChildAt(f.getControlPosition());
						if (clear.isHasBarcodeOpen()) {
							// The scan result is parsed with the same request code it arrived
							// under.
							IntentResult scanResult = IntentIntegrator.parseActivityResult(
									requestCode, resultCode, data);
							if (scanResult != null) {
								// handle scan result
								Log.i("GNAT Mobile", "Result barcode: content("+scanResult.getContents()+") - " +
										"error_correction("+
										scanResult.getErrorCorrectionLevel()+
										") - format_name("+
										scanResult.getFormatName()+")");

								boolean ok = true;
								if (type.equals("number")) {
									try {
										// The parsed value is discarded; parsing only checks that
										// the scanned content fits a number field ("123" passes,
										// "12a" fails) before it is written into the control.
										Long val = Long.parseLong(scanResult.getContents());
									} catch (NumberFormatException e) {
										e.printStackTrace();
										ok = false;
									}
								}
								if (type.equals("number_decimal")) {
									try {
										Double val = Double.parseDouble(scanResult.getContents());
									} catch (NumberFormatException e) {
										e.printStackTrace();
										ok = false;
									}
								}
								if (ok) {
									// The text is set before the action expression runs so that
									// the form data collected for it already holds the scanned
									// value.
									clear.setText(scanResult.getContents());
									ActionExpression.processFieldActionExpression(clear.getField().getActionExpression(),
											getActualDataControlsForm(),
											this.form.getColumns(), layoutExtraData, this.extraFields,
											this.listButtonActionExpression, activity);
								} else {
									Toast toast = Toast.makeText(activity,
											R.string.task_control_code_not_supported, Toast.LENGTH_LONG);
									toast.show();
								}
								// display toast
								Toast toast = Toast.makeText(this,
										scanResult.getFormatName() + ": " + scanResult.getContents(),
										Toast.LENGTH_LONG);
								toast.show();
							}
							// The barcode flag is cleared and focus returned even when no scan
							// result could be parsed, so the control does not keep waiting for
							// one.
							clear.setHasBarcodeOpen(false);
							clear.requestFocus();
						}
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				for (ExtraField f : this.extraFields.values()) {
					boolean isTextField = false;
					if ((f.getRealField().getFieldType().equals("number") ||
							f.getRealField().getFieldType().equals("number_decimal") ||
							f.getRealField().getFieldType().equals("text") ||
							f.getRealField().getFieldType().equals("text_multiline")) &&
							!f.getRealField().isSeparator()) {
						isTextField = true;
					}
					if (isTextField) {
						ClearableEditText clear = (ClearableEditText)
								layoutExtraData.getChildAt(f.getControlPosition());
						if (clear.isHasBarcodeOpen()) {
							clear.setHasBarcodeOpen(false);
							clear.requestFocus();
						}
					}
				}
			}
		} else
		if (requestCode == 1915) {
			Log.i("GNAT Mobile:", "requestCode: REQUEST_SUBFORM");
			if (resultCode == Activity.RESULT_OK) {
				// On return from a subform, local variables of deeper form levels are removed;
				// this happens on OK and on cancel.
				localVariableMgr.deleteHigherFormLevel(this.formLevel);
			} else
			if (resultCode == RESULT_CANCELED) {
				// Only in edit mode is a cancelled subform checked for a child that no longer
				// exists.
				if (isInEditMode()) {
					if (data != null) {
						if (data.getExtras() != null) {
							if (data.getExtras().containsKey("ID")) {
								long formChildId = data.getExtras().getLong("ID");
								if (!this.formMgr.existsTempForm(formChildId)) {
									int controlPosition = 0;
									if (data.getExtras().containsKey("CONTROL_POSITION")) {
										controlPosition = data.getExtras().getInt("CONTROL_POSITION");
									}
									if (controlPosition != 0) {
										ClearableEditTextForm clear = (ClearableEditTextForm)
												layoutExtraData.getChildAt(controlPosition);
										// Resetting to id 0 and empty text makes the collected
										// value null, because the child temp form this control
										// pointed to no longer exists.
										clear.setFormChildId(0);
										clear.setText("");
									}
								}
							}
						}
					}
				}
				localVariableMgr.deleteHigherFormLevel(this.formLevel);
			}
		} else if (requestCode == 1916) {
			Log.i("GNAT Mobile:", "requestCode: REQUEST_SUBFORMLIST");
			if (resultCode == Activity.RESULT_OK) {
				int controlPosition = 0;
				if (data.getExtras().containsKey("CONTROL_POSITION")) {
					controlPosition = data.getExtras().getInt("CONTROL_POSITION");
				}
				if (controlPosition != 0) {
					FormList fl = (FormList)
							layoutExtraData.getChildAt(controlPosition);
					fl.refresh();
				}
				localVariableMgr.deleteHigherFormLevel(this.formLevel);
			} else
			if (resultCode == RESULT_CANCELED && isInEditMode()
					&& data != null && data.getExtras() != null) {
				long formChildId = 0;
				int controlPosition = 0;
				if (data.getExtras().containsKey("ID")) {
					formChildId = data.getExtras().getLong("ID");
				}
				if (data.getExtras().containsKey("CONTROL_POSITION")) {
					controlPosition = data.getExtras().getInt("CONTROL_POSITION");
				}
				Log.i("GNAT Mobile", "formChildId : " + formChildId +
						" controlPosition: " + controlPosition);
				if (formChildId != 0 && controlPosition != 0) {
					FormList fl = (FormList)
							layoutExtraData.getChildAt(controlPosition);
					// A child that no longer exists as a temp form is dropped from the list before
					// it is refreshed.
					if (!this.formMgr.existsTempForm(formChildId))
						fl.removeFormChildId(formChildId);
					fl.refresh();
				}
				localVariableMgr.deleteHigherFormLevel(this.formLevel);
			}
		}

	}

}
