/*
 * Carries out the actions that action expressions trigger on a form screen. They change field
 * values, visibility, enabled state and validators, manage form lists, store local and global
 * variables, run SQL, place map markers, update the current task and launch an external print app.
 * A field is found by matching its ExtraField's field name and taking the child of layoutExtraData
 * at that entry's control position, so the map and the layout must stay in step. Many actions take
 * a JSON object body with or without its braces and wrap it before parsing. Missing fields usually
 * raise ActionExpressionException, while bad JSON is only logged; several actions do nothing
 * unless the host activity is a FormDataActivity.
 */
package com.zenlavan.actionExpressions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenlavan.CentralityObject;
import com.zenlavan.CentralityObjectOnMapManager;
import com.zenlavan.ExtraField;
import com.zenlavan.FormField;
import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.actionExpressions.ActionExpression.ActionExpressionException;
import com.zenlavan.activities.FormDataActivity;
import com.zenlavan.db.table.GlobalVariable;
import com.zenlavan.db.table.LocalVariable;
import com.zenlavan.db.table.MarkerOnTaskRelatedMap;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.PermissionHelper;
import com.zenlavan.views.BooleanCheckBox;
import com.zenlavan.views.ClearableEditText;
import com.zenlavan.views.ClearableEditTextCoordinates;
import com.zenlavan.views.ClearableEditTextMultiSpinner;
import com.zenlavan.views.FormList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import net.norlalix.plus.OsmandApplication;

import org.json.JSONException;
import org.json.JSONObject;

import use.net.osmand.osm.LatLon;

public class ActionDefinitions {
	/**
	 * Package of the external print app: onPrint looks up its launch intent, and
	 * showDownloadDialog opens its store page when that app is absent.
	 */
	private static final String BS_PACKAGE = "com.zenlavan.gnatmobile.printer";
	protected Activity activity;
	protected OsmandApplication app;
	/**
	 * Form fields whose control positions index into layoutExtraData; getField and getCaptionField
	 * search this map by field name.
	 */
	protected LinkedHashMap<String, ExtraField> extraFields;
	protected LinearLayout layoutExtraData;
	/**
	 * Action buttons whose tags hold a FormField; setEnabledButton matches on that field's name,
	 * and setDisabledAll disables every one of them.
	 */
	protected List<Button> listButtonActionExpression;
	private TaskManager taskMgr;
	
	/**
	 * Request code passed to startActivityForResult in onPrint, so the host activity can recognise
	 * the print app's result.
	 */
	public final static int PRINT_REQUEST_CODE = 1122;
	
	public ActionDefinitions(Activity activity, OsmandApplication app, LinkedHashMap<String, ExtraField> extraFields, LinearLayout layoutExtraData, List<Button> listButtonActionExpression){
		this.activity = activity;
		this.app = app;
		this.extraFields = extraFields;
		this.layoutExtraData = layoutExtraData;	
		this.listButtonActionExpression = listButtonActionExpression;
		this.taskMgr = app.getTaskManager();
	}	
	
	/**
	 * Scans every entry rather than stopping at the first match, so if two entries share a name
	 * the later one wins. Returns null when no field has that name, which the public actions turn
	 * into an ActionExpressionException.
	 */
	protected View getField(String fieldName){
		View control = null;
		for(ExtraField item : this.extraFields.values()){
			if(item.getRealField().getFieldName().equals(fieldName)){
				control = this.layoutExtraData.getChildAt(item.getControlPosition());
			}
		}
		return control;
	}
	
	/**
	 * Delegates to the form activity's saveForm with the current field layout and passes its
	 * result through; any other host activity gives false.
	 */
	public boolean onSaveForm() {
		if(activity instanceof FormDataActivity){
			FormDataActivity formDataAct = ((FormDataActivity)activity);
			return formDataAct.saveForm(layoutExtraData);
		}
		return false;
	}

	/**
	 * Refreshes map markers linked to the current task, only for "task" or "remote_task" forms
	 * with a non-null task. It returns true even when nothing was refreshed.
	 */
	public boolean refreshRelatedMarkers() {
		if(activity instanceof FormDataActivity){
			FormDataActivity formDataAct = ((FormDataActivity)activity);
			if(formDataAct.getAccessForm().equals("task") || formDataAct.getAccessForm().equals("remote_task")) {
				TaskPoint taskPoint = formDataAct.getTask();
				if(taskPoint != null){
					long taskId = taskPoint.getId();
					app.getMarkerOnTaskRelatedMapManager().refreshRelatedMarkersFromTask(taskId);
				}
			}
		}
		return true;
	}
	
	public boolean setHeader(String jsonString) {
		if(activity instanceof FormDataActivity){
			FormDataActivity formDataAct = ((FormDataActivity)activity);
			// The string is handed to the form as is, without the brace wrapping the other JSON
			// actions apply.
			formDataAct.setFormHeader(jsonString);
		}
		return true;
	}
	
	/**
	 * Places a marker at the latitude and longitude given in the JSON body. An empty param does
	 * nothing, and a parse failure is only logged; both cases still return true.
	 */
	public boolean setMarker(String param) {
		if(param.length() > 0){
			StringBuilder jsonStringBuilder = new StringBuilder();
			// Wraps a bare body in braces, e.g. "type":"a" becomes {"type":"a"}, while a body that
			// already starts and ends with braces is used unchanged.
			if(!param.startsWith("{")){
				jsonStringBuilder.append("{");
			}
			jsonStringBuilder.append(param);
			if(!param.endsWith("}")){
				jsonStringBuilder.append("}");
			}			
			try {				
				JSONObject jsonObject = new JSONObject(jsonStringBuilder.toString());			
				// optDouble gives NaN for a missing latitude or longitude, so the marker is still
				// built with those values rather than failing.
				CentralityObject centralityObject = new CentralityObject(
					jsonObject.optString("business_id"),
					new LatLon(jsonObject.optDouble("latitude"),jsonObject.optDouble("longitude")),
					jsonObject.optString("type"),
					jsonObject.optString("description"),
					jsonObject.optString("htmlInfo"), false);
				CentralityObjectOnMapManager centralityObjectOnMapManager = ((OsmandApplication) activity.getApplicationContext()).getCentralityObjectOnMapManager();
				centralityObjectOnMapManager.insert(centralityObject);
				// Clears the manager's cached map objects after the insert, so the next read can
				// pick up the new marker.
				centralityObjectOnMapManager.clearCachedObjectOnMap();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("GNAT Mobile", "falló al parsear a jsonObject y no se pudo crear el nuevo marcador en el mapa.");
			}
		}
		return true;
	}
	
	/**
	 * Same as setMarker, but the position comes from the current task instead of the JSON body.
	 */
	public boolean setMarkerOnTask(String param) {
		if(param.length() > 0){
			StringBuilder jsonStringBuilder = new StringBuilder();
			if(!param.startsWith("{")){
				jsonStringBuilder.append("{");
			}
			jsonStringBuilder.append(param);
			if(!param.endsWith("}")){
				jsonStringBuilder.append("}");
			}			
			try {				
				JSONObject jsonObject = new JSONObject(jsonStringBuilder.toString());
				// Stays null unless the form is a "task" or "remote_task" form, in which case the
				// marker is inserted without a position.
				LatLon location = null;
				if(activity instanceof FormDataActivity){
					FormDataActivity formDataAct = ((FormDataActivity)activity);
					if(formDataAct.getAccessForm().equals("task") || formDataAct.getAccessForm().equals("remote_task")) {
						TaskPoint task = formDataAct.getTask();
						location = new LatLon(task.getLatitude(), task.getLongitude());
					}
				}
				CentralityObject centralityObject = new CentralityObject(
					jsonObject.optString("business_id"),
					location,
					jsonObject.optString("type"),
					jsonObject.optString("description"),
					jsonObject.optString("htmlInfo"), false);
				CentralityObjectOnMapManager centralityObjectOnMapManager = ((OsmandApplication) activity.getApplicationContext()).getCentralityObjectOnMapManager();
				centralityObjectOnMapManager.insert(centralityObject);
				centralityObjectOnMapManager.clearCachedObjectOnMap();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("GNAT Mobile", "falló al parsear a jsonObject y no se pudo crear el nuevo marcador en el mapa.");
			}
		}
		return true;
	}
	
	/**
	 * Places a marker at the device's current position. It returns false only when location
	 * permission is not granted; parse or position failures are logged and still return true.
	 */
	public boolean setMarkerOnGPS(String param) {
		if (!PermissionHelper.isGrantedLocationPermission(activity, true)) {
			return false;
		}
		if(param.length() > 0){
			StringBuilder jsonStringBuilder = new StringBuilder();
			if(!param.startsWith("{")){
				jsonStringBuilder.append("{");
			}
			jsonStringBuilder.append(param);
			if(!param.endsWith("}")){
				jsonStringBuilder.append("}");
			}			
			try {				
				JSONObject jsonObject = new JSONObject(jsonStringBuilder.toString());
                // The listener ignores every callback. Registering it only keeps the providers
                // producing fixes while GNATUtils.getLatLonPosition polls below.
                LocationListener locationListener = new LocationListener() {
                    public void onLocationChanged(Location location) { }
                    public void onStatusChanged(String provider, int status, Bundle extras) { }
                    public void onProviderEnabled(String provider) { }
                    public void onProviderDisabled(String provider) { }
                };
				LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                String provider = LocationManager.PASSIVE_PROVIDER;
                // Updates are requested at most every 60000 ms (one minute) and after a move of at
                // least 2 metres.
                int MIN_TIME = 60000;
                int MIN_DISTANCE = 2;
                locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener);
                provider = LocationManager.NETWORK_PROVIDER;
                locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener);
                int minutesGPSTime = ((OsmandApplication) activity.getApplicationContext()).getSettings().CENTRALITY_INTERVAL_GPS_LOC_TIME.get();
                // GPS is registered only when the configured interval in minutes is positive, e.g.
                // 5 gives 5 * 60000 = 300000 ms; zero or less leaves only the passive and network
                // providers.
                if(minutesGPSTime > 0){
                    provider = LocationManager.GPS_PROVIDER;
                    locationManager.requestLocationUpdates(provider, minutesGPSTime * 60000, MIN_DISTANCE, locationListener);
                }
                try {
                    // Blocks the calling thread for 1.5 seconds so the newly registered providers
                    // have a chance to deliver a fix before polling starts.
                    Thread.sleep(1500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                float wantedAccuracy = ((OsmandApplication) activity.getApplicationContext()).getSettings().CENTRALITY_MAX_ACCURACY_GPS.get();
                Location location = null;
                // Keep polling until the best position is accurate enough or the attempts run out
                try {
                    // There is no delay between polls. The best reading is the one with the lowest
                    // accuracy radius. The loop stops once that radius is at most wantedAccuracy,
                    // or after seven polls (i from 0 to 6). For example, with a wanted accuracy of
                    // 20 and readings of 50, 30 and 15, it stops on the third poll with the 15 m
                    // fix.
                    for (int i = 0; ; i++) {
                        Location actualLocation = GNATUtils.getLatLonPosition(activity);
                        if (actualLocation != null && (location == null || location.getAccuracy() > actualLocation.getAccuracy())) {
                            location = actualLocation;
                        }
                        Log.i("GNAT Mobile", "location: " + actualLocation);
                        if (i > 5 || (location != null) && !(wantedAccuracy < location.getAccuracy())) {
                            break;
                        }
                    }
                } finally {
                    // Runs in finally, so the listener is unregistered even if a poll throws.
                    locationManager.removeUpdates(locationListener);
                }
                // A null location means every poll returned nothing; the failure is only logged
                // and the method still returns true.
                if (location != null) {
                    LatLon insertedLocation = new LatLon(location.getLatitude(), location.getLongitude());
                    CentralityObject centralityObject = new CentralityObject(
		        jsonObject.optString("business_id"),
		        insertedLocation,
		        jsonObject.optString("type"),
		        jsonObject.optString("description"),
		        jsonObject.optString("htmlInfo"), false
                    );
                    CentralityObjectOnMapManager centralityObjectOnMapManager = ((OsmandApplication) activity.getApplicationContext()).getCentralityObjectOnMapManager();
                    centralityObjectOnMapManager.insert(centralityObject);
                    centralityObjectOnMapManager.clearCachedObjectOnMap();
                } else {
                    Log.i("GNAT Mobile", "falló al obtener las coordenadas y no se pudo crear el nuevo marcador en el mapa.");
                }
			} catch (JSONException e) {
				e.printStackTrace();
                Log.i("GNAT Mobile", "falló al parsear a jsonObject y no se pudo crear el nuevo marcador en el mapa.");
			}
        }
		return true;
	}

	/**
	 * Launches the print app with the action name, the raw parameters and this app's name as
	 * extras. The flags start it in a new, cleared task. If the package has no launch intent, a
	 * dialog offers to download it instead; both paths return true.
	 */
	public boolean onPrint(String param) {
	    Intent intent = null;
        PackageManager pm = activity.getPackageManager();
        intent = pm.getLaunchIntentForPackage(BS_PACKAGE);
		if (intent != null) {
			intent.putExtra("execute_action", "print");
			intent.putExtra("parameters", param);			
			intent.putExtra("application", activity.getString(R.string.app_name));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivityForResult(intent, PRINT_REQUEST_CODE);
		} else {
			showDownloadDialog();
		}
		return true;
	}

	/**
	 * Two-button dialog whose buttons come from a custom layout. The click listeners are attached
	 * after show() because they dismiss the AlertDialog that show() returns.
	 */
	protected void showDownloadDialog() {
	AlertDialog.Builder dialog = null;
		dialog = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.activity_dialog_two_buttons, null);
		dialog.setView(view);
		Button btnYes = (Button) view.findViewById(R.id.btnYes);
		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
	
		dialog.setTitle("No se encuntra la app solicitada");
		dialog.setMessage("¿Quiere descargarla desde Google Play?");
		final AlertDialog alertDialog = dialog.show();
		
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				
				// Opens the store page through the market: scheme. When no app handles that
				// scheme, ActivityNotFoundException is caught and only a warning is logged.
				Uri uri = Uri.parse("market://details?id="+BS_PACKAGE);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w("GNAT Mobile", "Google Play is not installed; cannot install "+ BS_PACKAGE);
				}
			}
			
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				}

			});
	}

	/**
	 * Unlike the other JSON actions, this has no length check: an empty param becomes "{}", which
	 * shows the default title "Alerta" with an empty message.
	 */
	public boolean showAlert(String param) {
		StringBuilder jsonStringBuilder = new StringBuilder();
		if(!param.startsWith("{")){
			jsonStringBuilder.append("{");
		}
		jsonStringBuilder.append(param);
		if(!param.endsWith("}")){
			jsonStringBuilder.append("}");
		}			
		try {				
			JSONObject jsonObject = new JSONObject(jsonStringBuilder.toString());
			String title = jsonObject.optString("title","Alerta");
			String msg = jsonObject.optString("msg");
			onShowAlert(activity, title, msg);
			Log.i("GNAT Mobile", "title: " + title + " / msg: " + msg);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("GNAT Mobile", "falló al parsear a jsonObject y no se pudo mostrar el dialogo de alerta.");
		}
		return true;
	}

	/**
	 * The dialog is not cancelable, so the accept button in the custom one-button layout is the
	 * only way to close it.
	 */
	protected static void onShowAlert(final Activity activity, String title, String msg) {
		AlertDialog.Builder dialog = null;		
		dialog = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.activity_dialog_one_button, null);
		dialog.setView(view);
	    Button btnAccept = (Button) view.findViewById(R.id.btn_accept);

	    dialog.setTitle(title);
	    dialog.setMessage(msg);
	    dialog.setCancelable(false);
	    dialog.setIconAttribute(android.R.attr.alertDialogIcon);
	    final AlertDialog alertDialog = dialog.show();
	    btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				alertDialog.dismiss();
			}			
		});
	}
	
	/**
	 * Runs one SQL statement in its own transaction. It is marked successful only after execSQL
	 * returns, so a failing statement is not committed and its exception reaches the caller.
	 */
	public boolean executeOnDb(String sql) throws GNATDbHelper.GNATDbHelperException {
		GNATDbHelper dbHelper = GNATDbHelper.getInstance();
		SQLiteDatabase db = GNATDbHelper.beginTransaction(dbHelper.getWritableDatabase(), "executeOnDb");
  	  	Log.i("GNAT Mobile", "execute: " + sql);
		try {
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} finally {
			// endTransaction and releaseReference run in finally, so the transaction is closed and
			// the database reference released even when execSQL throws.
			db.endTransaction();
			db.releaseReference();
		}

		return true;
	}
	
	/**
	 * Creates the variable through createNestedVariable at the form's current level; success means
	 * that call returned a positive value. Non-form activities give false.
	 */
	public boolean createVariable(String name, String value) {
		boolean createdVariable = false;
		if(this.activity instanceof FormDataActivity){
			FormDataActivity formDataAct = ((FormDataActivity)activity);
			int actualFormLevel = formDataAct.getFormLevel();
			LocalVariable localVar = new LocalVariable(actualFormLevel, name, value, Boolean.valueOf(true), true);
			if(this.app.getLocalVariableManager().createNestedVariable(localVar) > 0){
				createdVariable = true;
			}
		}
		return createdVariable;
	}	

	/**
	 * Unlike createVariable, this uses insertOrReplace, so an existing variable with the same name
	 * at that level can be overwritten. The result is true when that call returns a positive
	 * value.
	 */
	public boolean setVariable(String name, String value) {
		boolean createdVariable = false;
		if(this.activity instanceof FormDataActivity){
			FormDataActivity formDataAct = ((FormDataActivity)activity);
			int actualFormLevel = formDataAct.getFormLevel();
			LocalVariable localVar = new LocalVariable(actualFormLevel, name, value, true);
			if(this.app.getLocalVariableManager().insertOrReplace(localVar) > 0){
				createdVariable = true;
			}
		}
		return createdVariable;
	}
	
	/**
	 * Writes a global variable only when none exists under that name or the stored one was created
	 * from an action expression. Otherwise it logs an error and returns false. It also returns
	 * false outside a FormDataActivity.
	 */
	public boolean setGlobalVariable(String name, String value){
		boolean success = false;
		if(this.activity instanceof FormDataActivity){			
			GlobalVariable globalVariable = new GlobalVariable(name, value, false, true);			
			GlobalVariable globalVariableInDB = this.app.getGlobalVariablesManager().getGlobalVariable(globalVariable.getName());
			boolean isGlobalCreatedFromActionExpression = true;
			if(globalVariableInDB != null){
				isGlobalCreatedFromActionExpression = globalVariableInDB.isFromActionExpression();
			}			
			if(isGlobalCreatedFromActionExpression){
				if(this.app.getGlobalVariablesManager().insert(globalVariable) > 0){
					success = true;
				}
			} else {
				Log.e("Action Expression", "Se intento cambiar una variable global (" + name + ") que no se creo desde un action expression");
			}				
		}		
		return success;
	}
	
	/**
	 * Adds a marker at the position held in a coordinates field. If the body has
	 * rel_control_business_id, it also links the marker to a related text field and the current
	 * task. An empty param skips everything and returns true.
	 */
	public boolean setMarkerFromControl(String controlId, String param) {
		boolean isSuccessful = true;
		String exceptionString = "";
		View control = this.getField(controlId);	
		if(param.length() > 0){
			StringBuilder jsonStringBuilder = new StringBuilder();
			if(!param.startsWith("{")){
				jsonStringBuilder.append("{");
			}
			jsonStringBuilder.append(param);
			if(!param.endsWith("}")){
				jsonStringBuilder.append("}");
			}			
			try {
				LatLon location = null;
				ClearableEditTextCoordinates coordinatesControl = null;
				if(control instanceof ClearableEditTextCoordinates){
					coordinatesControl = (ClearableEditTextCoordinates)control;
					Location latLongLocation = coordinatesControl.getLocation();
					// A field without coordinates records a message here. The following
					// getLatitude call then throws NullPointerException, and the catch at the end
					// logs that message and returns false.
					if(latLongLocation == null){
						exceptionString = "El campo de coordenadas '"+controlId+"' no tiene coordenadas";
					}
					location = new LatLon(latLongLocation.getLatitude(), latLongLocation.getLongitude());
				}			
				JSONObject jsonObject = new JSONObject(jsonStringBuilder.toString());			
				CentralityObject centralityObject = new CentralityObject(
					jsonObject.optString("business_id"),
					location,
					jsonObject.optString("type"),
					jsonObject.optString("description"),
					jsonObject.optString("htmlInfo"), false);
				CentralityObjectOnMapManager centralityObjectOnMapManager = ((OsmandApplication) activity.getApplicationContext()).getCentralityObjectOnMapManager();
				// The id returned by insert is kept so the related-map record below can point at
				// this marker.
				long centralityObjectId = centralityObjectOnMapManager.insert(centralityObject);
				centralityObjectOnMapManager.clearCachedObjectOnMap();
				if(jsonObject.has("rel_control_business_id")){
					View relatedControl = this.getField(jsonObject.optString("rel_control_business_id"));
					if(relatedControl != null){
						if(relatedControl instanceof ClearableEditText){
							ClearableEditText relatedTextControl = (ClearableEditText)relatedControl;							
							// Uses the coordinates control, the form id and the task. A null
							// dereference here, e.g. when the field is not a coordinates control
							// or the form has no task, also ends in the NullPointerException catch
							// and returns false.
							MarkerOnTaskRelatedMap markerOnTaskRelatedMap = new MarkerOnTaskRelatedMap(
								relatedTextControl.getField().getId(),
								coordinatesControl.getField().getId(),
								((FormDataActivity)this.activity).getFormId(),
								((FormDataActivity)this.activity).getTask().getId(),
								centralityObjectId);
							((OsmandApplication)activity.getApplicationContext()).getMarkerOnTaskRelatedMapManager().insertOrReplace(markerOnTaskRelatedMap);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("GNAT Mobile", "falló al parsear a jsonObject y no se pudo crear el nuevo marcador en el mapa.");
				isSuccessful = false;
			} catch (NullPointerException e) {
				e.printStackTrace();
				Log.i("GNAT Mobile", "falló con Null pointer exception y no se pudo crear el nuevo marcador en el mapa. " + exceptionString);
				isSuccessful = false;
			}
		}
		return isSuccessful;		
	}
	
	 /**
	  * Stores the value returned by getSequence for the named sequence as a string local variable
	  * at the form's current level, using createNestedVariable. Returns false outside a
	  * FormDataActivity or when that call does not return a positive value.
	  */
	 public boolean setSequenceOnLV(String localVariableName, String sequenceName) {
		boolean createdVariable = false;
		if(this.activity instanceof FormDataActivity){
			int newSequenceValue = this.app.getSequenceFromDBManager().getSequence(sequenceName);
			FormDataActivity formDataAct = ((FormDataActivity)activity);
			int actualFormLevel = formDataAct.getFormLevel();
			LocalVariable localVar = new LocalVariable(actualFormLevel, localVariableName, "" + newSequenceValue, true);
			if(this.app.getLocalVariableManager().createNestedVariable(localVar) > 0){
				createdVariable = true;
			}
		}
		return createdVariable;
	}

	 /**
	  * Makes the whole form read-only by disabling every non-separator field control and every
	  * action button. Separators are skipped before their position is used to fetch a control.
	  */
	 public boolean setDisabledAll() {
		 if(activity instanceof FormDataActivity){
				for(ExtraField item : this.extraFields.values()){
					if(!item.getRealField().isSeparator()){
						View control = this.layoutExtraData.getChildAt(item.getControlPosition());
						control.setEnabled(false);
					}
				}
				for(Button buttonActionExpression : this.listButtonActionExpression){
					buttonActionExpression.setEnabled(false);
				}
				return true;
			}
		 return false;		
	}
	 
	/**
	 * Text-like fields are cleared and form lists lose all their entries. Any other control type
	 * is left unchanged but still returns true; an unknown name throws.
	 */
	public boolean clearValue(String fieldName) throws ActionExpressionException{
		View control = this.getField(fieldName);
		if(control != null){
			if(control instanceof ClearableEditText){
				ClearableEditText clearableEditText = (ClearableEditText)control;
				clearableEditText.clearValue();
			} else if (control instanceof FormList)	{
				((FormList)control).clearForms();
			}
		} else {
			throw new ActionExpressionException("Action Expression: clear_value - No se encuentra el campo \""+fieldName+"\" dentro del formulario");
		}
		return true;
	}

	/**
	 * The cast runs before the null check. A null lookup casts fine and leads to the exception
	 * below, but a field of another type throws ClassCastException. An empty param adds nothing,
	 * and a parse failure is only logged.
	 */
	public boolean pushBack(String list, String param) throws ActionExpressionException {
		FormList formList = (FormList)this.getField(list);
		if(formList != null){			
			if(param.length() > 0){
				StringBuilder jsonStringBuilder = new StringBuilder();
				if(!param.startsWith("{")){
					jsonStringBuilder.append("{");
				}
				jsonStringBuilder.append(param);
				if(!param.endsWith("}")){
					jsonStringBuilder.append("}");
				}			
				try {				
					JSONObject jsonObject = new JSONObject(jsonStringBuilder.toString());
					formList.createForm(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("GNAT Mobile", "falló al parsear a jsonObject y no se pudo crear un nuevo elemento para la lista.");
				}
			}
		} else {
			throw new ActionExpressionException("Action Expression: push_back - No se encuentra el campo \""+list+"\" dentro del formulario");
		}
		return true;
	}

	public boolean allowAddition(String list, String allow) throws ActionExpressionException {
		FormList formList = (FormList)this.getField(list);
		if(formList != null){
			// Boolean.parseBoolean accepts only "true" in any letter case; every other string,
			// including null, disables addition.
			formList.setAllowAddition(Boolean.parseBoolean(allow));			
		} else {
			throw new ActionExpressionException("Action Expression: allow_addition - No se encuentra el campo \""+list+"\" dentro del formulario");
		}
		return true;
	}

	public boolean allowRemoval(String list, String allow) throws ActionExpressionException {
		FormList formList = (FormList)this.getField(list);
		if(formList != null){
			formList.setAllowRemoval(Boolean.parseBoolean(allow));			
		} else {
			throw new ActionExpressionException("Action Expression: allow_removal - No se encuentra el campo \""+list+"\" dentro del formulario");
		}
		return true;
	}

	/**
	 * Looks among form fields first and falls back to action buttons. It throws only when neither
	 * holds a control with that identifier.
	 */
	public boolean setEnabled(String controlIdentifier, String enabled) throws ActionExpressionException {
		boolean isSuccessful = false;
		View control = this.getField(controlIdentifier);
		if(control != null){
			isSuccessful = this.setEnabled(control, enabled);
		} else {
			isSuccessful = this.setEnabledButton(controlIdentifier, enabled);
			if(!isSuccessful){
				throw new ActionExpressionException("Action Expression: set_enabled - No se encuentra el control \""+controlIdentifier+"\" dentro del formulario");
			}
		}
		return isSuccessful;
	}
	
	protected boolean setEnabled(View control, String enabled){
		control.setEnabled(Boolean.parseBoolean(enabled));
		return true;
	}
	
	/**
	 * Stops at the first button whose FormField name matches, so with duplicate names only the
	 * first one changes. An empty button list returns false.
	 */
	protected boolean setEnabledButton(String buttonIdentifier, String enabled) throws ActionExpressionException{
		boolean isSuccessful = false;
		Iterator<Button> extraButtonsIt = this.listButtonActionExpression.iterator();
		if(extraButtonsIt.hasNext()){
			do {
				Button button = extraButtonsIt.next();
				FormField formField = (FormField) button.getTag();
				if (formField.getFieldName().equals(buttonIdentifier)) {
					button.setEnabled(Boolean.parseBoolean(enabled));	
					isSuccessful = true;
				}
			} while(extraButtonsIt.hasNext() && !isSuccessful);
		}
		return isSuccessful;
	}

	/**
	 * The regex replaces the control's validator. For single-choice lists it is also read as the
	 * item list separated by "|", e.g. "A|B|C".
	 */
	public boolean setRegexValidator(String controlIdentifier, String regex) throws ActionExpressionException {
		ClearableEditText control = (ClearableEditText)this.getField(controlIdentifier);
		if(control == null){
			throw new ActionExpressionException("Action Expression: set_regex_validator - No se encuentra el campo \""+controlIdentifier+"\" dentro del formulario");
		}		
		String actualText = control.getText().toString();
		if(control.getField().getFieldType().equals("list_single_choice")){
			// Set before the validator changes, so a single-choice control skips the next action
			// expression that the change might trigger.
			control.setIgnoreNextActionExpression(true);
		}
		control.setRegexValidator(regex);
		// Assumes a list_multi_choice field is a ClearableEditTextMultiSpinner and rebuilds its
		// adapter from the new validator.
		if(control.getField().getFieldType().equals("list_multi_choice")){
			((ClearableEditTextMultiSpinner)control).setArrayAdapter();
		} else if(control.getField().getFieldType().equals("list_single_choice") || 
				control.getField().getFieldType().equals("list_single_choice_with_search")){
			List<String> listItems = new LinkedList<String>(Arrays.asList(regex.split("\\|")));
			Iterator<String> itemsIt = listItems.iterator();
			// If the current text is still one of the items, e.g. "B" within "A|B|C", the text is
			// set again with the ignore flag raised, so keeping the selection does not rerun an
			// action expression.
			while(itemsIt.hasNext()){
				String item = itemsIt.next();
				if(item.equals(actualText)){
					control.setIgnoreNextActionExpression(true);
					control.setText(actualText);
				}
			}
		}
		return true;
	}

	/**
	 * Only text-based fields and BooleanCheckBox receive the value; other control types are left
	 * unchanged but still return true.
	 */
	public boolean setValue(String controlIdentifier, String value) throws ActionExpressionException {
		View control = this.getField(controlIdentifier);
		if(control != null){
			if(control instanceof ClearableEditText){
				ClearableEditText clearableEditText = (ClearableEditText)control;
				clearableEditText.setText(value);
			} else if (control instanceof BooleanCheckBox){
				BooleanCheckBox booleanCheckBox = (BooleanCheckBox)control;
				booleanCheckBox.setChecked(value);
			}
		} else {
			throw new ActionExpressionException("Action Expression: set_value - No se encuentra el campo \""+controlIdentifier+"\" dentro del formulario");
		}
		return true;
	}

	/**
	 * Only for "task" or "remote_task" forms, where it updates the search text of the current task
	 * in the task manager.
	 */
	public boolean setTaskTextToSearch(String text) {
		if(activity instanceof FormDataActivity){
			FormDataActivity formDataAct = ((FormDataActivity)activity);
			if(formDataAct.getAccessForm().equals("task") || formDataAct.getAccessForm().equals("remote_task")) {
				TaskPoint taskPoint = formDataAct.getTask();
				this.taskMgr.updateTextToSearch(taskPoint.getId(), text);				
			}
		}
		return true;
	}

	/**
	 * address_number is read with getInt, so a missing or non-integer number throws JSONException
	 * and nothing is updated; street and others default to "" when absent. The method always
	 * returns true.
	 */
	public boolean setTaskAddress(String jsonString) {
		String addressStreet;
		int addressNumber;
		String addressOthers;
		StringBuilder jsonStringBuilder = new StringBuilder();
		if(!jsonString.startsWith("{")){
			jsonStringBuilder.append("{");
		}
		jsonStringBuilder.append(jsonString);
		if(!jsonString.endsWith("}")){
			jsonStringBuilder.append("}");
		}		
		try {				
			JSONObject jsonObject = new JSONObject(jsonStringBuilder.toString());
			addressStreet = jsonObject.optString("address_street");
			addressNumber = jsonObject.getInt("address_number");
			addressOthers = jsonObject.optString("address_others");
			if(activity instanceof FormDataActivity){
				FormDataActivity formDataAct = ((FormDataActivity)activity);
				if(formDataAct.getAccessForm().equals("task") || formDataAct.getAccessForm().equals("remote_task")) {
					TaskPoint taskPoint = formDataAct.getTask();
					this.taskMgr.updateAddress(taskPoint.getId(), addressStreet, addressNumber, addressOthers);
				}
			}
			Log.i("GNAT Mobile", "addressStreet: " + addressStreet + " / addressNumber: " + addressNumber + " / addressOthers: " + addressOthers);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("GNAT Mobile", "falló al parsear a jsonObject actualizar adress.");
		}
		return true;
	}

	/**
	 * Hides with View.GONE, so the field and its caption give up their layout space; only the text
	 * "true" in any letter case makes them visible again.
	 */
	public boolean setVisible(String controlIdentifier, String visible) throws ActionExpressionException {
		View control = this.getField(controlIdentifier);
		if(control == null){
			throw new ActionExpressionException("Action Expression: set_visible - No se encuentra el campo \""+controlIdentifier+"\" dentro del formulario");
		}
		
		// Because the field was found above, this lookup is expected to return the view just
		// before it.
		View captionControl = this.getCaptionField(controlIdentifier);
		int visibleFlag;
		if(Boolean.parseBoolean(visible)){
			visibleFlag = View.VISIBLE;
		} else {
			visibleFlag = View.GONE;
		}
		control.setVisibility(visibleFlag);
		captionControl.setVisibility(visibleFlag);
		return true;
	}
	
	/**
	 * Takes the view at control position minus one, which is where the caption sits before its
	 * field in layoutExtraData. As in getField, the last matching entry wins.
	 */
	protected View getCaptionField(String controlId){
		View control = null;
		for(ExtraField item : this.extraFields.values()){
			if(item.getRealField().getFieldName().equals(controlId)){
				control = this.layoutExtraData.getChildAt(item.getControlPosition() - 1);
			}
		}
		return control;
	}

	/**
	 * Fills a coordinates field with the latest captured position. Without "force":true in the
	 * body, a location that is already present with provider "manually" or an empty provider is
	 * kept. A non-coordinates field or an unknown name throws.
	 */
	public boolean setLocation(String controlIdentifier, String param) throws ActionExpressionException {
		ClearableEditTextCoordinates clearableEditText;		
		View control = this.getField(controlIdentifier);
		if(control != null){
			if(control instanceof ClearableEditTextCoordinates){
				StringBuilder jsonStringBuilder = new StringBuilder();
				if(!param.startsWith("{")){
					jsonStringBuilder.append("{");
				}
				jsonStringBuilder.append(param);
				if(!param.endsWith("}")){
					jsonStringBuilder.append("}");
				}		
				try {				
					JSONObject jsonObject = new JSONObject(jsonStringBuilder.toString());
					clearableEditText = (ClearableEditTextCoordinates)control;					
					if(jsonObject.optBoolean("force", false)){
						clearableEditText.setLastLocation();
					} else {
						if(clearableEditText.getLocation() != null && (clearableEditText.getLocation().getProvider().equals("manually") || clearableEditText.getLocation().getProvider().equals(""))){
							Log.i("GNAT Mobile", "falló al setear el location en el campo de coordenadas porque la captura anterior es manual.");
						} else {
							clearableEditText.setLastLocation();
						}				
					}					
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("GNAT Mobile", "falló al parsear a jsonObject y no se pudo setear el location en el campo de coordenadas.");
				}
			} else {
				throw new ActionExpressionException("Action Expression: set_location - El campo \""+controlIdentifier+"\" dentro del formulario no es un control de coordenadas");
			}
		} else {
			throw new ActionExpressionException("Action Expression: set_location - No se encuentra el campo \""+controlIdentifier+"\" dentro del formulario");
		}		
		return true;
	}
	
	/**
	 * Sums a column of a form list and stores it through setVariable. For example,
	 * {"column_name":"qty","variable_name":"total"} with rows 2 and 3 stores "5" in total. Returns
	 * setVariable's result, or false for a non-list field, an empty param or bad JSON.
	 */
	public boolean sumColumnAndSetVariable(String list, String param) throws ActionExpressionException{
		boolean isSuccessful = false;
		View control = this.getField(list);
		if(control != null){
			if(control instanceof FormList){	
				if(param.length() > 0){
					StringBuilder jsonStringBuilder = new StringBuilder();
					if(!param.startsWith("{")){
						jsonStringBuilder.append("{");
					}
					jsonStringBuilder.append(param);
					if(!param.endsWith("}")){
						jsonStringBuilder.append("}");
					}			
					try {				
						JSONObject jsonObject = new JSONObject(jsonStringBuilder.toString());
						FormList formListControl = (FormList)control;			
						String columnName = jsonObject.optString("column_name");
						String variableName = jsonObject.optString("variable_name");
						long sumOfColumn = formListControl.getSumColumn(columnName);
						isSuccessful = this.setVariable(variableName, String.valueOf(sumOfColumn));
						Log.i("GNAT Mobile", "sum: " + sumOfColumn);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.i("GNAT Mobile", "falló al parsear a jsonObject y no se pudo crear un nuevo elemento para la lista.");
					}
				}
			}
		} else {
			throw new ActionExpressionException("Action Expression: sum_column_and_set_variable - No se encuentra la lista de formulario \""+list+"\" dentro del formulario");
		}
		return isSuccessful;
	}
}
