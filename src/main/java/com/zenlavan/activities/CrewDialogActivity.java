/*
 * Lets the user pick a crew, its members and a vehicle, then records that choice as a new remote
 * form. onCreate finds the views and fills adapters from the local tables wfm_dt_crew,
 * wfm_dt_crew_member and wfm_dt_vehicle (prepareControls), wires the buttons, then fills the
 * fields from settings and the crew member manager (loadControls). Apply compares the crew text
 * with currentCrew, the crew read from settings. If it is unchanged the screen just closes. If it
 * changed and a network is available, restart-login flags are set and a form is written inside a
 * database transaction. Both member fields share one member adapter, so their token filters accept
 * the same names.
 */
package com.zenlavan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.FormManager;
import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;
import com.zenlavan.MembersCompletionView;
import com.zenlavan.RemoteForm;
import com.zenlavan.actionExpressions.ActionExpression;
import com.zenlavan.db.table.CrewMember;
import com.zenlavan.db.table.CrewMemberManager;
import com.zenlavan.gnatmobile5.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

public class CrewDialogActivity extends Activity {
	private OsmandApplication app;
	private OsmandSettings settings;
	private GNATDbHelper gnatHelper;
	private CrewMemberManager crewMemberManager;
	private AutoCompleteTextView crewField;
	private MembersCompletionView crewMembersField;
	private Button btnConfigDeviceMembers;
	private TextView lblVehicle;
	private AutoCompleteTextView vehicleFiled;
	private MembersCompletionView deviceMembersField;
	private Button btnCancel;
	private Button btnApply;
	/**
	 * Adapters are created once and cleared on reload; validators and token listeners read them,
	 * so they must be filled before any text or token reaches the fields.
	 */
	private ArrayAdapter<WfmDtCrew> crewAdapter;
	private ArrayAdapter<WfmDtVehicle> vehicleAdapter;
	/**
	 * Shared by crewMembersField and deviceMembersField; it holds every row of wfm_dt_crew_member.
	 */
	private ArrayAdapter<CrewMember> crewMemberAdapter;
	/**
	 * Set true once the logged-in user's token is put back in onTokenRemoved, and reset only in
	 * onCreate, so later removals skip the "not a crew member" message.
	 */
	private boolean userFoundInCrew;
	/**
	 * Crew name loaded from settings; Apply treats the crew as changed when the field text differs
	 * from it. It stays empty when settings hold no crew, so then any non-empty entry counts as a
	 * change.
	 */
	private String currentCrew = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.userFoundInCrew = false;
		app = ((OsmandApplication) getApplication());
		settings = app.getSettings();
		setContentView(R.layout.crew_dialog);
		
		// A failure here is only printed, and gnatHelper is then left null.
		try {
			gnatHelper = GNATDbHelper.getInstance();
		} catch (GNATDbHelper.GNATDbHelperException e) {
			e.printStackTrace();
		}
		
		crewMemberManager = app.getCrewMemberManager();
		
		// Order matters: prepareControls looks up crewField and fills the adapters, prepareButtons
		// then reads crewField in refreshApplyButton, and loadControls fills fields whose
		// listeners use the adapters.
		prepareControls();
		prepareButtons();
		loadControls();
	}
	
	/**
	 * Fills fields from saved state: crew name and vehicle description from settings, every known
	 * crew member, and the manager's selected device members.
	 */
	private void loadControls(){
		loadCrewInControl();
		loadCrewMembersInControl();
		loadVehicleInControl();
		loadDeviceMembersInControl();
	}
	
	/**
	 * Reloads only the read-only device members field from the manager's current selection.
	 */
	public void refreshDeviceMembers(){
		loadDeviceMembersInControl();
	}
	
	private void prepareControls(){
		this.crewField = (AutoCompleteTextView) findViewById(R.id.crewField); 
		this.loadCrewField();
		
		this.crewMembersField = (MembersCompletionView) findViewById(R.id.crewMembersField);
		// Builds crewMemberAdapter, which loadDeviceMemberList reuses, so this call must stay
		// before that one.
		this.loadCrewMemberList();
		
		// lblVehicle is looked up before loadVehicleField because loadVehicleAdapter hides or
		// shows it.
		this.lblVehicle = (TextView) findViewById(R.id.lblVehicle);
		
		this.vehicleFiled = (AutoCompleteTextView) findViewById(R.id.vehicleField);
		this.loadVehicleField();
		
		this.deviceMembersField = (MembersCompletionView) findViewById(R.id.deviceMembersField);
		this.loadDeviceMemberList();		
		
	}
	
	private void prepareButtons(){
		this.btnConfigDeviceMembers = (Button) findViewById(R.id.btnConfigDeviceMembers);
		this.btnConfigDeviceMembers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The runnable from GNATUtils is queued on this thread's looper instead of running
				// inside the click callback.
				new Handler().post(GNATUtils.getRunSelectCrewMember(CrewDialogActivity.this));
			}

		});
		
		this.btnCancel = (Button) findViewById(R.id.btnCancel);
		this.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GNATUtils.delayEnabledControl(view,500);
				CrewDialogActivity.this.finish();
			}
		});
		this.btnApply = (Button) findViewById(R.id.btnApply);
		this.btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GNATUtils.delayEnabledControl(view,500);
				
				// Exact text comparison with no trimming: with "A1" in settings, typing "A1" just
				// closes, while "B2" goes on to the network check.
				if(!currentCrew.equals(crewField.getText().toString())){
					if(GNATUtils.networkAvailable(getApplicationContext())){
						//TODO: ASK IF REALLY DO WANT TO RESTART THE CENTRALITY MOBILE.
						settings.CENTRALITY_USE_RESTART_LOGIN.set(true);
						// The stored password is copied into the restart-login setting before the
						// new crew form is written.
						settings.CENTRALITY_USE_RESTART_LOGIN_SAVE_PASSWORD.set(settings.CENTRALITY_PASSWORD.get());
						applyChangeCrewConfiguration();
					}else{
						// Without a network nothing is saved and the screen stays open.
						noConnectionDialog();
					}//if network available
					
				}else{
					finish();
				}//if current crew has change
			}
		});
		
		this.refreshApplyButton();
		
		
	}
	
	private void noConnectionDialog(){
		AlertDialog.Builder builderNoConnection = new AlertDialog.Builder(this,R.style.CustomRoundAlertDialog);
		builderNoConnection.setTitle(getString(R.string.warning));
		builderNoConnection.setMessage(getString(R.string.internet_not_available));
		// Not cancelable, so only the OK button closes it.
		builderNoConnection.setCancelable(false);
		builderNoConnection.setNeutralButton(
				R.string.default_buttons_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//do nothing, just close.
					}
				});
		final AlertDialog networkDialog = builderNoConnection.show();
		// getButton is read after show(), since the dialog's buttons exist only once it has been
		// created; the button is then widened to fill the row.
		Button btnCenterNetworkDialog = networkDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		LinearLayout.LayoutParams networkDialogLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		networkDialogLayoutParams.setMargins(0, 0, 0, 0);
		btnCenterNetworkDialog.setLayoutParams(networkDialogLayoutParams);
	}
	
	/**
	 * Enabled exactly when the trimmed crew text is non-empty, so "  " disables it; whether the
	 * text matches a known crew is left to the validator.
	 */
	private void refreshApplyButton() {
		this.btnApply.setEnabled(this.crewField.getText().toString().trim().length() > 0);
	}
	
	private void loadCrewField() {
		this.loadCrewAdapter();
		this.crewField.setAdapter(this.crewAdapter);
		this.crewField.setDropDownHeight(300);
		// Matches the text exactly against each crew's toString (its name). A match re-runs
		// refreshApplyButton; a miss disables Apply, and because fixText returns null,
		// performValidation clears the text.
		this.crewField.setValidator(new AutoCompleteTextView.Validator(){
			@Override
			public boolean isValid(CharSequence text) {
				for(int index = 0; index < crewAdapter.getCount(); index ++) {
					if(crewAdapter.getItem(index).toString().equals(text.toString())) {
						refreshApplyButton();
						return true;
					}
				}
				btnApply.setEnabled(false);
				return false;
			}
			@Override
			public CharSequence fixText(CharSequence text) {
				return null;
			}
		});
		this.crewField.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				// Validation on focus loss runs only when the view's id is android.R.id.input; the
				// Apply state is refreshed on every focus change either way.
				if (view.getId() == android.R.id.input) {
					if (!hasfocus) {
						((AutoCompleteTextView) view).performValidation();
					}
				}
				refreshApplyButton();
			}
		});
		this.crewField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				refreshApplyButton();
			}
		});
	}
	
	private void loadCrewMemberList(){
		this.loadMemberAdapter();
		this.crewMembersField.setAdapter(this.crewMemberAdapter);
		this.crewMembersField.allowDuplicates(false);
		this.crewMembersField.setDropDownHeight(300);
		this.crewMembersField.setTokenListener(new TokenCompleteTextView.TokenListener<CrewMember>() {
			@Override
			public void onTokenAdded(CrewMember token) {

				// Counts selected tokens with the new token's name, the new one included; a count
				// above one means a duplicate and the token is removed. Example: with Ana
				// selected, adding Ana gives 2 and is dropped.
				int cont = 0;

				//INGRESA un tokem con un mismo nombre dos veces.
				for (CrewMember member2 : CrewDialogActivity.this.crewMembersField.getObjects()) {
					if (member2.getName().equals(token.getName())) {
						cont++;
					}
				}
				if(cont > 1){
					CrewDialogActivity.this.crewMembersField.removeObject(token);
				}else {
					// A unique token stays only if its name is a row of the member table; any
					// other token, such as free text, is removed.
					for (int index = 0; index < CrewDialogActivity.this.crewMemberAdapter.getCount(); index++) {
						if (CrewDialogActivity.this.crewMemberAdapter.getItem(index).getName().equals(token.getName())) {
							return;
						}
					}

					CrewDialogActivity.this.crewMembersField.removeObject(token);
				}
			}
			@Override
			public void onTokenRemoved(CrewMember token) {
				Log.i("GNAT Mobile", "onTokenRemoved: " + token.getDescription());
				String message = CrewDialogActivity.this.getResources().getString(R.string.dialog_member_already_in_crew);

				String userName = CrewDialogActivity.this.settings.CENTRALITY_USER_NAME.get();

				if(userName.equals(token.getName())){
					for (int index = 0; index < CrewDialogActivity.this.crewMemberAdapter.getCount(); index++) {
						if (CrewDialogActivity.this.crewMemberAdapter.getItem(index).getName().equals(token.getName())) {
							if(!searchInSelectedMembers(token.getName())){
								CrewDialogActivity.this.crewMembersField.addObject(token);
								userFoundInCrew = true;
								message = CrewDialogActivity.this.getResources().getString(R.string.dialog_for_crew_members, userName);
							}
						}
					}
					if(!userFoundInCrew && !searchInSelectedMembers(token.getName())){
						message = CrewDialogActivity.this.getResources().getString(R.string.dialog_for_not_crew_members);
					}
					AlertDialog.Builder builderCrewDialog = new AlertDialog.Builder(CrewDialogActivity.this, R.style.CustomRoundAlertDialog);
					builderCrewDialog.setTitle(R.string.crew_dialog_title);
					builderCrewDialog.setMessage(message);
					builderCrewDialog.setNeutralButton(R.string.default_buttons_ok, null);
					final AlertDialog alertAddMember = builderCrewDialog.show();
					Button btnCenterAddMember = alertAddMember.getButton(DialogInterface.BUTTON_NEUTRAL);
					LinearLayout.LayoutParams layoutAddMember = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutAddMember.setMargins(0, 0, 0, 0);
					btnCenterAddMember.setLayoutParams(layoutAddMember);
				}

			}
		});
	}

	/**
	 * Scans every selected token without stopping early; true when any token's name equals
	 * memberName exactly.
	 */
	private boolean searchInSelectedMembers(String memberName) {
		boolean adquired = false;
		for (CrewMember member2 : CrewDialogActivity.this.crewMembersField.getObjects()) {
			if (member2.getName().equals(memberName)) {
				adquired = true;
			}
		}
		return adquired;
	}

	private void loadVehicleField() {
		this.loadVehicleAdapter();
		this.vehicleFiled.setAdapter(this.vehicleAdapter);
		this.vehicleFiled.setDropDownHeight(300);
		// Same exact-name check as the crew validator, but it does not touch the Apply button.
		this.vehicleFiled.setValidator(new AutoCompleteTextView.Validator(){
			@Override
			public boolean isValid(CharSequence text) {
				for(int index = 0; index < vehicleAdapter.getCount(); index ++) {
					if(vehicleAdapter.getItem(index).toString().equals(text.toString())) {
						return true;
					}
				}
				return false;
			}
			@Override
			public CharSequence fixText(CharSequence text) {
				return null;
			}
		});
		this.vehicleFiled.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				if (view.getId() == android.R.id.input) {
					if (!hasfocus) {
						((AutoCompleteTextView) view).performValidation();
					}
				}
			}
		});
	}
	
	private void loadDeviceMemberList(){
		this.deviceMembersField.setAdapter(this.crewMemberAdapter);
		// Disabled, so the user cannot edit it here; its contents come only from
		// loadDeviceMembersInControl.
		this.deviceMembersField.setEnabled(false);
		this.deviceMembersField.allowDuplicates(false);
		this.deviceMembersField.setDropDownHeight(300);
		this.deviceMembersField.setTokenListener(new TokenCompleteTextView.TokenListener<CrewMember>() {
			@Override
			public void onTokenAdded(CrewMember token) {
				// Keeps a token only when its name is in the member table, otherwise removes it
				// again.
				for(int index = 0; index < crewMemberAdapter.getCount(); index++) {
					if(crewMemberAdapter.getItem(index).getName().equals(token.getName())) {
						return;
					}
				}
				deviceMembersField.removeObject(token);
			}
			@Override
			public void onTokenRemoved(CrewMember token) {
			}
		});
	}
	
	private void loadCrewInControl(){
		this.crewField.clearListSelection();
		String crewName = settings.CENTRALITY_CREW_NAME.get();
		// A null or empty stored crew leaves the field blank and currentCrew as "", which keeps
		// Apply disabled.
		if(crewName != null && crewName.length() > 0) {
			crewField.setText(crewName);
			currentCrew = crewName;
		}
		refreshApplyButton();
	}
	
	private void loadCrewMembersInControl() {
		// Cleared first so a reload does not stack tokens; the field then starts with every crew
		// member from the manager.
		this.crewMembersField.clear();
		List<CrewMember> listCrewMembers = this.crewMemberManager.getListAllCrewMembers();
		for (CrewMember crewMember : listCrewMembers) {
			this.crewMembersField.addObject(crewMember);
		}
	}
	
	private void loadVehicleInControl(){
		this.vehicleFiled.clearListSelection();
		String vehicleDescription = settings.CENTRALITY_CREW_VEHICLE_DESCRIPTION.get();
		// An empty stored description leaves whatever text the field already had.
		if(vehicleDescription != null && vehicleDescription.length() > 0) {
			this.vehicleFiled.setText(vehicleDescription);
		}
	}
	
	private void loadDeviceMembersInControl(){
		// Cleared before refilling so repeated refreshes do not duplicate tokens.
		this.deviceMembersField.clear();
		
		List<CrewMember> listSelectedMembers = this.crewMemberManager.getlistSelectedCrewMembers();
		for (CrewMember crewMember : listSelectedMembers) {
			this.deviceMembersField.addObject(crewMember);
		}		
		
	}
	
	private void applyChangeCrewConfiguration(){
		// Builds one FormData per field of the form type named in CENTRALITY_CREW_CONF_FORM_TYPE.
		// Each value starts from the field's default expression, and the crew, members and vehicle
		// fields are then replaced with the screen's values. All entries share one timestamp.
		if(this.crewField.getText().toString().trim().length() > 0) {
			String formType = this.settings.CENTRALITY_CREW_CONF_FORM_TYPE.get();
			FormManager formManager = this.app.getFormManager();
			// starts the database Transaction
			SQLiteDatabase database = this.gnatHelper.getWritableDatabase();
			// The transaction goes through GNATDbHelper.beginTransaction, and the database it
			// returns is the one committed and released below.
			database = GNATDbHelper.beginTransaction(database, "applyChangeCrewConfiguration");
			// Built with id 0 and status "new".
			RemoteForm remoteForm = new RemoteForm(0, null, "new");
			// LinkedHashMap keeps the form's field order.
			LinkedHashMap<String, FormData> formDatas = new LinkedHashMap<String, FormData>();
			ArrayList<FormField> listFormFields = formManager.getFormInstance(formType).getFields();
			Calendar currentTimestamp = Calendar.getInstance();
			// With a null field list the form is still inserted, with no data.
			if(listFormFields != null) {
				for(FormField field : listFormFields) {
					String fieldName = field.getFieldName();
					String defaultExpression = field.getDefaultExpression();
					String value = ActionExpression.executeDefaultExpression(defaultExpression,CrewDialogActivity.this);
					if(fieldName.equals("crew")) {
						value = this.crewField.getText().toString();
					} else if (fieldName.equals("members")) {
						List<CrewMember> listSelectedMembers = this.crewMembersField.getObjects();
						// Names are joined with "-&&-": Ana, Luis and Eva give
						// "Ana-&&-Luis-&&-Eva"; one member gives just the name, and none gives "".
						StringBuilder memberBuilder = new StringBuilder();
						for(int index = 0; index < listSelectedMembers.size();index ++) {
							if(index != 0) {
								memberBuilder.append("-&&-");
							}
							memberBuilder.append(listSelectedMembers.get(index).getName());
						}
						value = memberBuilder.toString();
					} else if (fieldName.equals("vehicle")) {
						value = this.vehicleFiled.getText().toString();
					}
					FormData data = new FormData(0, value, currentTimestamp,null, null, null);
					formDatas.put(fieldName, data);
				}
			}
			long localRemoteFormId = formManager.insertRemoteForm(formType, remoteForm, formDatas);
			// A positive id means the insert succeeded; the stored form is then reloaded and its
			// form record marked invalid, and a ParseException is only printed.
			if (localRemoteFormId > 0){
				try {
					RemoteForm insertedForm = formManager.getRemoteFormById(localRemoteFormId, false);
					long idFormRecord = insertedForm.getFormRecord().getId();
					formManager.setInvalidForm(idFormRecord);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// Uses the id of the RemoteForm object passed to insertRemoteForm, not
			// localRemoteFormId.
			formManager.updateStatusRemoteFormById(remoteForm.getId(),"completed",false);
			// Commit, then end the transaction, then release the reference taken by
			// getWritableDatabase, in that order.
			database.setTransactionSuccessful();
			database.endTransaction();
			database.releaseReference();
			// ends the database Transaction
			this.finish();
		} else {
			// Shown only when the crew text is blank; the message is a literal string, not a
			// resource.
			AlertDialog.Builder dialogErrorDatos = new AlertDialog.Builder(this,R.style.CustomRoundAlertDialog);
			dialogErrorDatos.setTitle(R.string.crew_dialog_title);
			dialogErrorDatos.setMessage("No se puede enviar el formulario por que falta seleccionar una cuadrilla.");
			dialogErrorDatos.setNeutralButton(R.string.default_buttons_ok,null);
			final AlertDialog alertErrorDatos = dialogErrorDatos.show();
			Button btnCenter = alertErrorDatos.getButton(DialogInterface.BUTTON_NEUTRAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 0, 0, 0);
			btnCenter.setLayoutParams(layoutParams);
		}
	}
	
	private void loadCrewAdapter(){
		// Reused on later calls and cleared first, so reloading does not duplicate crews.
		if(this.crewAdapter == null){
			this.crewAdapter = new ArrayAdapter<WfmDtCrew>(this, android.R.layout.simple_dropdown_item_1line);
		} else {
			this.crewAdapter.clear();	
		}
		SQLiteDatabase mydb = gnatHelper.getReadableDatabase();
		mydb = GNATDbHelper.beginTransaction(mydb, "loadCrewAdapter");
		try
		{
			// Column 0 is the name, which toString shows in the dropdown and the validator
			// compares.
			String sql = "SELECT name, description FROM wfm_dt_crew";
			Cursor cursor = mydb.rawQuery(sql, null);
			// moveToFirst is false on an empty table, leaving the adapter empty, so the crew
			// validator then rejects every text.
			if (cursor.moveToFirst()){
				do
				{
					this.crewAdapter.add(new WfmDtCrew(cursor.getString(0),cursor.getString(1)));
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			// Marked successful only after all rows are read; the finally block always ends the
			// transaction and releases the database.
			mydb.setTransactionSuccessful();
			
		}
		finally
		{
			mydb.endTransaction();
			mydb.releaseReference();
		}
	}
	
	private void loadMemberAdapter(){
		if(this.crewMemberAdapter == null){
			this.crewMemberAdapter = new ArrayAdapter<CrewMember>(this, android.R.layout.simple_dropdown_item_1line);
		} else {
			this.crewMemberAdapter.clear();	
		}
		SQLiteDatabase mydb = gnatHelper.getReadableDatabase();
		mydb = GNATDbHelper.beginTransaction(mydb, "loadMemberAdapter");
		try
		{
			// Each row becomes a CrewMember from name and description; the token filters compare
			// getName against these.
			String sql = "SELECT name, description FROM wfm_dt_crew_member";
			Cursor cursor = mydb.rawQuery(sql, null);
			if (cursor.moveToFirst()){
				do
				{
					this.crewMemberAdapter.add(new CrewMember(cursor.getString(0),cursor.getString(1)));
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			mydb.setTransactionSuccessful();
			
		}
		finally
		{
			mydb.endTransaction();
			mydb.releaseReference();
		}
	}
	
	private void loadVehicleAdapter(){
		if(this.vehicleAdapter == null){
			this.vehicleAdapter = new ArrayAdapter<WfmDtVehicle>(this, android.R.layout.simple_dropdown_item_1line);
		} else {
			this.vehicleAdapter.clear();	
		}
		SQLiteDatabase mydb = gnatHelper.getReadableDatabase();
		mydb = GNATDbHelper.beginTransaction(mydb, "loadVehicleAdapter");
		try
		{
			// business_id is column 0 and name column 1; only the name is shown and matched.
			String sql = "SELECT business_id, name FROM wfm_dt_vehicle";
			Cursor cursor = mydb.rawQuery(sql, null);
			if (cursor.moveToFirst()){
				do
				{
					this.vehicleAdapter.add(new WfmDtVehicle(cursor.getString(0),cursor.getString(1)));
				} while (cursor.moveToNext());
				// The vehicle label and field are shown only when at least one vehicle exists, and
				// are set to GONE otherwise.
				this.vehicleSetVisibilityField(true);
			}else{
				this.vehicleSetVisibilityField(false);
			}
			cursor.close();
			
			mydb.setTransactionSuccessful();
			
		}
		finally
		{
			mydb.endTransaction();
			mydb.releaseReference();
		}
	}
	
	private void vehicleSetVisibilityField(boolean visibility){
		this.lblVehicle.setVisibility(visibility ? View.VISIBLE : View.GONE);
		this.vehicleFiled.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}
	
	/*
	 * =======================================================================
	 * INNER CLASSES
	 * =======================================================================
	 */
	protected class WfmDtCrew{
		/**
		 * One wfm_dt_crew row; toString returns the name, so the name is what the dropdown lists
		 * and the validator matches.
		 */
		private String name;
		private String description;
		public WfmDtCrew(String name, String description) {
			super();
			this.name = name;
			this.description = description;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getDescription() {
			return description;
		}
		@Override
		public String toString() {
			return this.name;
		}
	}
	
	/**
	 * One wfm_dt_vehicle row; toString returns the name, and the business id is only stored.
	 */
	protected class WfmDtVehicle{
		private String businessId;
		private String name;
		public WfmDtVehicle(String bussiness, String name) {
			super();
			this.businessId = bussiness;
			this.name = name;
		}
		public void setBusinessId(String businessId) {
			this.businessId = businessId;
		}
		public String getBusinessId() {
			return businessId;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
		@Override
		public String toString() {
			return this.name;
		}
	}
	
	/**
	 * Id and name pair whose toString returns the name.
	 */
	protected class WfmDtMember{
		private int id;
		private String name;
		public WfmDtMember(int id, String name) {
			super();
			this.id = id;
			this.name = name;
		}
		public void setId(int id) {
			this.id = id;
		}
		public int getId() {
			return id;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
		@Override
		public String toString() {
			return this.name;
		}
	}
}
