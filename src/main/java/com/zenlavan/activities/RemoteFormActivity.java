/*
 * Lists remote task types and remote form types in one scrolling list, and lets the user either
 * open a blank form of a type or create a new task of a type. Creating a task runs in stages.
 * createTaskDialog collects an authorization code, checked against a mod-11 verification digit
 * when the type requires one, and a summary. getCoordinatesManuallyToNewTask keeps these values in
 * fields and opens the map activity to pick a point. onActivityResult then asks for confirmation,
 * calls createTaskFromDocumentType and opens the stored task in FormDataActivity. The pending
 * values survive recreation through the saved instance state, and a local broadcast reloads the
 * list while the activity is started.
 */
package com.zenlavan.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavan.FormManager;
import com.zenlavan.GNATUtils;
import com.zenlavan.PointLocation;
import com.zenlavan.RemoteDocumentType;
import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.adapters.DrawerFormAdapter;
import com.zenlavan.adapters.RecyclerFormAdapter;
import com.zenlavan.db.table.RemoteTaskTypeDef;
import com.zenlavan.db.table.RemoteTaskTypeDefManager;
import com.zenlavan.db.table.UserActivityLog;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.model.ItemMainNavigationDrawer;
import com.zenlavan.utils.PermissionHelper;
import com.zenlavan.widget.GeneralMenu;
import com.zenlavan.widget.VerticalSpaceItemDecoration;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.OsmandIntents;

import use.net.osmand.osm.LatLon;
import use.net.osmand.plus.OsmandSettings;

public class RemoteFormActivity extends Activity
{
	/**
	 * Request code for the map picker; onActivityResult reacts only to this code together with
	 * RESULT_OK.
	 */
	public static final int REQUEST_MAP_CODE = 1913;
	/**
	 * Action the receiver matches; any other action that reaches it is logged and ignored.
	 */
	public static final String ACTION_REFRESH_REMOTE_FORM_LIST_ACTIVITY = "com.zenlavan.intent.action.REFRESH_REMOTE_FORM_LIST_ACTIVITY";
	/**
	 * First part of every business id built by getNewBusinessId.
	 */
	public static final String REMOTE_TASK_BUSINESS_ID_PREFIX = "mb-";
	/**
	 * Pixel gap handed to VerticalSpaceItemDecoration between list rows.
	 */
	public static final int VERTICAL_ITEM_SPACE = 15;
	private RemoteTaskTypeDefManager remoteTaskTypeDefManager;
	private FormManager formManager;
	private TaskManager taskManager;

	/**
	 * Pending creation state written by getCoordinatesManuallyToNewTask and read when the map
	 * returns. It is saved in onSaveInstanceState only while createDocumentType is non-null.
	 */
	private RemoteDocumentType createDocumentType;
	private String createAuthorizationCode;
	private String createSummary;
	private RecyclerView mRecyclerView;
	private RecyclerFormAdapter recyclerAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	private DrawerFormAdapter drawerAdapter;
	private ArrayList<ItemMainNavigationDrawer> drawerItems;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private CharSequence mTitle;
	/**
	 * Reset to null before each map launch and set only when the map returns a usable point.
	 */
	private LatLon returnedLatLon;
	private OsmandSettings settings;
	private Toolbar toolbar;
	private OsmandApplication app;

	/**
	 * Registered in onStart and unregistered in onStop, so refreshes arrive only while the
	 * activity is visible.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i("GNAT Mobile", "intent: " + intent);
			if (ACTION_REFRESH_REMOTE_FORM_LIST_ACTIVITY.equals(intent.getAction()))
			{
				// Rebuilds the whole list from both managers instead of changing a single row.
				recyclerAdapter.updateItems(getRemoteDocumentsForAdapter());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every manager and the settings come from the application object, so the cast requires
		// that application class to be the one the process runs.
		app = (OsmandApplication) getApplication();

		formManager = app.getFormManager();
		taskManager = app.getTaskManager();
		remoteTaskTypeDefManager = app.getRemoteTaskTypeDefManager();
		settings = app.getSettings();
		// Restore the creation fields kept while the map picker was open.
		if (savedInstanceState != null && savedInstanceState.containsKey("create_document_type")) {
			// Only the type name is saved, so the type has to be looked up again by that name.
			createDocumentType = remoteTaskTypeDefManager.getRemoteDocumentTypeByTaskName(savedInstanceState.getString("create_document_type"));
			createAuthorizationCode = savedInstanceState.getString("create_authorization_code");
			createSummary = savedInstanceState.getString("create_summary");
		}
		verifyPermissions();

		// The location dialog appears if either fine or coarse location is missing. Background
		// location is checked only once both are held, and only from Android 10 (Q), the level
		// where that permission exists.
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) )
		{

			PermissionHelper.showDialogForLocation(this);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				PermissionHelper.showDialogForBackground(this);
			}
		}

		setContentView(R.layout.activity_remote_forms);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_form);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		drawerItems = new ArrayList<>();

		setTitle(R.string.remote_form_list_activity);

		this.mRecyclerView = (RecyclerView) this.findViewById(R.id.list_recycler_view);
		this.mLayoutManager = new LinearLayoutManager(this);
		this.mRecyclerView.setLayoutManager(this.mLayoutManager);
		this.mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
		// The adapter starts with the current list; the receiver later swaps it through
		// updateItems.
		this.recyclerAdapter = new RecyclerFormAdapter(this, this.getRemoteDocumentsForAdapter());
		this.mRecyclerView.setAdapter(this.recyclerAdapter);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REFRESH_REMOTE_FORM_LIST_ACTIVITY);
		// Paired with the unregister call in onStop, so each start registers exactly once.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);


	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void verifyPermissions() {
		// A single missing permission triggers the whole request. Because && binds tighter than
		// ||, the SDK check gates only the background-location term.
		if (
				!PermissionHelper.isGrantedCameraPermission(this)
						|| !PermissionHelper.isGrantedLocationPermission(this)
						|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && !PermissionHelper.isGrantedBackgroundLocationPermission(this)
						|| !PermissionHelper.isGrantedPostNotificationsPermission(this)
						|| !PermissionHelper.isGrantedReadMediaImagesPermission(this)
						|| !PermissionHelper.isGrantedReadMediaVideoPermission(this)
						|| !PermissionHelper.isGrantedStoragePermission(this)
		) {
			requestPermissions();
		}
	}


	private void requestPermissions() {
		// Camera, storage and location are requested on every level. Media images and
		// notifications are requested only from Android 13 (TIRAMISU), where those permissions
		// exist.
		PermissionHelper.requestCameraStorageLocationPermissions(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			PermissionHelper.requestReadMediaImagesPermission(this);
			PermissionHelper.requestPostNotificationsPermission(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same keys that onCreate checks with containsKey("create_document_type").
		if (createDocumentType != null) {
			outState.putString("create_document_type", createDocumentType.getName());
			outState.putString("create_authorization_code", createAuthorizationCode);
			outState.putString("create_summary", createSummary);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The helper handles the result first. Then, if the first entry is granted and this was
		// the location request on Q or later, background location is asked for as its own later
		// step.
		PermissionHelper.onRequestPermissionResult(this, requestCode, permissions, grantResults);
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == PermissionHelper.LOCATION_PERMISSION_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					PermissionHelper.showDialogForBackground(this);
				}
			}
		}
	}

	private ArrayList<RemoteDocumentType> getRemoteDocumentsForAdapter()
	{
		// Task types come first and form types are appended to the same list. The result is copied
		// into a new ArrayList, the type the adapter and updateItems receive.
		List<RemoteDocumentType> list = this.remoteTaskTypeDefManager.getTypesOfRemoteTask();
		list.addAll(this.formManager.getTypesOfRemoteForm());
		return new ArrayList<>(list);
	}

	@Override
	public void setTitle(final CharSequence title)
	{
		// Only keeps the title in mTitle; super.setTitle is not called here.
		this.mTitle = title;
	}

	/**
	 * Builds the creation dialog from a custom layout. The Yes and Cancel buttons belong to that
	 * layout and are wired in onShow, so the dialog closes only through them or through
	 * cancelling.
	 */
	public void createTaskDialog(final RemoteDocumentType documentType)
	{
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
		alertDialogBuilder.setTitle(MessageFormat.format(this.getString(R.string.title_create_task), documentType.getDisplayName()));
		alertDialogBuilder.setMessage(R.string.message_create_task);

		final View view = this.getLayoutInflater().inflate(R.layout.create_remote_task_dialog, null);

		final LinearLayout layoutAuthCode = view.findViewById(R.id.layout_auth_code);
		// The auth-code section and its label show only when the type's definition requires an
		// authorization code.
		layoutAuthCode.setVisibility(documentType.getDefinition().requireAuthCode() ? View.VISIBLE : View.GONE);

		final EditText authorizationCodeField = view.findViewById(R.id.auth_code);
		final EditText verificationCodeField = view.findViewById(R.id.verification_code);
		final TextView authLabel = view.findViewById(R.id.lbl_auth_code);
		authLabel.setVisibility(documentType.getDefinition().requireAuthCode() ? View.VISIBLE : View.GONE);
		final EditText summaryField = view.findViewById(R.id.summary);

		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setIcon(R.drawable.ic_task);
		alertDialogBuilder.setView(view);
		final AlertDialog alert = alertDialogBuilder.create();

		alert.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(final DialogInterface dialog)
			{
				final Button btnYes = view.findViewById(R.id.btnYes);
				final Button btnCancel = view.findViewById(R.id.btnCancel);
				// Yes starts disabled only when a summary is required; the watcher below
				// re-evaluates it on every edit.
				btnYes.setEnabled(!documentType.getDefinition().requireSummary());

				btnYes.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{

						// The code check runs only when the type requires a code and one was
						// typed. An empty auth field skips the check and goes on with an empty
						// code.
						if (documentType.getDefinition().requireAuthCode() && authorizationCodeField.getText().length() > 0 )
						{
							boolean codesMatch;
							try
							{
								// Example: for auth code "123", the weights from the right give
								// 3*2 + 2*3 + 1*4 = 16, 16 % 11 = 5 and 11 - 5 = 6. The
								// verification field must therefore read "6"; a blank or
								// non-numeric entry fails to parse and counts as a mismatch.
								codesMatch = getVerificationDigitMod11( authorizationCodeField.getText().toString() ) == Integer.parseInt( verificationCodeField.getText().toString() );
							} catch (NumberFormatException nfe)
							{
								// An empty or non-numeric verification code never matches
								codesMatch = false;
							}
							if( codesMatch )
							{
								getCoordinatesManuallyToNewTask(documentType, authorizationCodeField.getText().toString().trim(), summaryField.getText().toString().trim());
								alert.dismiss();
							}
							else
							{
								// On a mismatch the creation dialog stays open, an alert explains
								// the error and both fields are marked.
								final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RemoteFormActivity.this, R.style.CustomRoundAlertDialog);
								alertDialogBuilder.setTitle(R.string.authorization_code_and_valid_digit);
								alertDialogBuilder.setMessage(R.string.msg_incorrect_codes);
								alertDialogBuilder.setPositiveButton(R.string.default_buttons_ok, null);

								alertDialogBuilder.show();
								authorizationCodeField.setError(getString(R.string.authorization_code_error));
								verificationCodeField.setError(getString(R.string.verification_code_error));
							}
						}
						else
						{
							getCoordinatesManuallyToNewTask(documentType, authorizationCodeField.getText().toString().trim(), summaryField.getText().toString().trim());
							alert.dismiss();
						}
					}
				});

				btnCancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						alert.dismiss();
						dialog.dismiss();
					}
				});


				// One watcher serves all three fields, so any edit clears both error marks and
				// recomputes whether Yes is enabled.
				final TextWatcher watcher = new TextWatcher()
				{
					@Override
					public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2)
					{

					}

					@Override
					public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2)
					{
						authorizationCodeField.setError(null);
						verificationCodeField.setError(null);
						if (!documentType.getDefinition().requireSummary())
						{
							btnYes.setEnabled(true);
						}
						else
						{
							// With a required summary, Yes needs both a verification code and a
							// summary once an auth code is typed, and otherwise only a summary.
							// Example: auth "123", summary "x" and an empty verification field
							// leave Yes disabled.
							btnYes.setEnabled(
								documentType.getDefinition().requireAuthCode() && authorizationCodeField.getText().length() > 0
									? verificationCodeField.getText().length() > 0 && summaryField.getText().length() > 0
									: summaryField.getText().length() > 0
							);
						}
					}

					@Override
					public void afterTextChanged(final Editable editable)
					{

					}
				};

				summaryField.addTextChangedListener(watcher);
				verificationCodeField.addTextChangedListener(watcher);
				authorizationCodeField.addTextChangedListener(watcher);
			}
		});

		alert.show();
		// Focus goes to the auth field even when its section is hidden.
		authorizationCodeField.requestFocus();
	}

	/**
	 * Weights the digits from right to left with 2, 3, 4, 5, 6, 7 and then 2 again, and returns 11
	 * minus the sum mod 11, with 10 mapped to 1 and 11 to 0. Characters that are not digits add
	 * nothing and do not advance the weight. An empty code returns -1, which never equals a parsed
	 * verification number of 0 or more.
	 */
	private int getVerificationDigitMod11( String code )
	{
		int verificationDigit = -1;

		Log.i("GNAT Mobile", "getVerificationDigitMod11() - code: "+ code);
		int codeLength = code.length();
		int currentDigit = codeLength - 1;
		int multiplier = 2;
		int floatResult = 0;

		if( code != null && codeLength > 0 )
		{
			for (int i = 0; i < codeLength; i++)
			{

				try
				{
					// Reads one character at a time, starting from the rightmost.
					int digit = Integer.parseInt(code.substring(currentDigit, currentDigit + 1));
					int multi = digit * multiplier;
					floatResult += multi;
					Log.i("GNAT Mobile", "Dig: " + digit + " - Factor: " + multiplier + " - Multi: " + multi + " - Suma: " + floatResult);
					// Keeps the weight cycling within 2 through 7.
					if (multiplier == 7)
						multiplier = 2;
					else
						multiplier++;
				} catch (NumberFormatException nfe)
				{
					// Ignored
				}
				// The position moves left even when the character was skipped.
				currentDigit--;
			}

			int resultMod = floatResult % 11;
			// Example: a sum of 22 gives 22 % 11 = 0 and 11 - 0 = 11, which maps to 0. A sum of 12
			// gives a remainder of 1, so 10, which maps to 1.
			verificationDigit = 11 - resultMod;

			// 10=1, 11=0
			if (verificationDigit == 10)
				verificationDigit = 1;
			else if (verificationDigit == 11)
				verificationDigit = 0;
		}

		return verificationDigit;
	}

	/**
	 * The inputs are kept in fields because the chosen point comes back later in onActivityResult.
	 * The "getLatLon" action and control_position 1 go to the map, and the reply must carry a
	 * nonzero control_position.
	 */
	private void getCoordinatesManuallyToNewTask(final RemoteDocumentType remoteDocumentType, final String authorizationCode, final String summary)
	{
		this.returnedLatLon = null;
		this.createDocumentType = remoteDocumentType;
		this.createAuthorizationCode = authorizationCode;
		this.createSummary = summary;
		final Intent newIntent = new Intent(this, OsmandIntents.getMapActivity());
		newIntent.putExtra("action", "getLatLon");  
		newIntent.putExtra("control_position", 1);

		startActivityForResult(newIntent, REQUEST_MAP_CODE);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Other requests and cancelled picks do nothing, and the pending fields keep their values.
		if (requestCode == REQUEST_MAP_CODE && resultCode == Activity.RESULT_OK)
		{
			double latitude = 0;
			double longitude = 0;
			int control_position = 0;

			// Each extra is read only when present; a missing one stays 0.
			if(data.getExtras().containsKey("latitude"))
				latitude = data.getDoubleExtra("latitude", 0);

			if(data.getExtras().containsKey("longitude"))
				longitude = data.getDoubleExtra("longitude", 0);

			if(data.getExtras().containsKey("control_position"))
				control_position = data.getIntExtra("control_position",0);

			// Zero stands for "no value", so a point with latitude or longitude exactly 0 is
			// handled like a missing one and no dialog opens.
			if( latitude != 0 && longitude != 0 && control_position != 0 )
			{
				this.returnedLatLon = new LatLon(latitude, longitude);
				// The id is generated once here and captured by the Yes handler, so the summary
				// shows the same id that gets stored.
				final String businessId = this.getNewBusinessId();


				StringBuilder msg = new StringBuilder();
				msg.append("  * Id: ").append(businessId).append("\n");
				// The authorization-code line is added only when a code was entered.
				if(this.createAuthorizationCode != null && this.createAuthorizationCode.length() > 0) {
					msg.append("  * ").append(getString(R.string.authorization_code)).append(": ").append(this.createAuthorizationCode).append("\n");
				}
				msg.append("  * ").append(getString(R.string.summary)).append(": ").append(this.createSummary).append("\n");
				msg.append("  * ").append(getString(R.string.latitude)).append(": ").append(returnedLatLon.getLatitude()).append("\n");
				msg.append("  * ").append(getString(R.string.longitude)).append(": ").append(returnedLatLon.getLongitude()).append("\n");


				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RemoteFormActivity.this, R.style.CustomRoundAlertDialog);
				View view = LayoutInflater.from(RemoteFormActivity.this).inflate(R.layout.activity_dialog_two_buttons, null);

				alertDialogBuilder.setView(view);
				alertDialogBuilder.setTitle(R.string.creating_task);
				alertDialogBuilder.setMessage("Se creará la tarea '" + this.createDocumentType.getDisplayName() + "': \n" + msg.toString() + "Una vez creada no se podrá eliminar.\n¿Está seguro que quiere crearla?");

				Button btnYes = (Button)view.findViewById(R.id.btnYes);
				Button btnNo = (Button)view.findViewById(R.id.btnCancel);

				btnYes.setText(R.string.default_buttons_yes);
				btnNo.setText(R.string.default_buttons_no);

				// The buttons live in the custom view, so their listeners can be attached after
				// show; the dialog returned by show is the one they dismiss.
				AlertDialog dialog = alertDialogBuilder.show();

				btnYes.setOnClickListener(v -> {
					// Reads the pending fields at click time. A null result, from an existing
					// business id, a failed insert or a parse error, means no task screen opens.
					final TaskPoint createdTask = createTaskFromDocumentType(this.createDocumentType, businessId, this.createAuthorizationCode, this.createSummary, this.returnedLatLon);
					if (createdTask != null)
						onOpenTask(createdTask);
					dialog.dismiss();
				});

				btnNo.setOnClickListener(v -> dialog.dismiss());
			}
		}
	}

	private void onOpenTask(TaskPoint task)
	{
		final Intent intent = new Intent(this, FormDataActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putString("access_from", "remote_task");

		if (task.getRecord() != null) {
			bundle.putLong("ID", task.getRecord().getId());
		} else
		{
			try
			{
				bundle.putLong("ID", this.taskManager.getTaskByBusinessId(task.getBusinessId()).getRecord().getId());
			} catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private String getNewBusinessId()
	{
		// Produces ids shaped like "mb-<ANDROID_ID>-<millis>", so ids from one device differ only
		// by their millisecond timestamp.
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		long timestamp = Calendar.getInstance().getTimeInMillis();
		return REMOTE_TASK_BUSINESS_ID_PREFIX + deviceId + "-" + timestamp;
	}

	private TaskPoint createTaskFromDocumentType(final RemoteDocumentType type, final String businessId, final String authorizationCode, final String summary, final LatLon latLon)
	{
		final RemoteTaskTypeDef taskDef = type.getDefinition();

		int restrictionCode = 0;
		// Maps "only-once-at-time-with-same-type" to 1, "only-once-at-time" to 2 and any other
		// value to 0. The restriction string must not be null, since equals is called on it.
		if (taskDef.getExecutionRestriction().equals("only-once-at-time-with-same-type"))
		{
			restrictionCode = 1;
		}
		else
		{
			if (taskDef.getExecutionRestriction().equals("only-once-at-time"))
			{
				restrictionCode = 2;
			}
		}

		// Built with id 0 and a null record; the stored id comes from insertTask below. The
		// coordinates come from the picked point, and the flags are copied from the definition.
		final TaskPoint task = new TaskPoint(
				0, null, businessId, authorizationCode, type.getName(), type.getDisplayName(), restrictionCode,
				taskDef.isRejectionAllowed(), taskDef.isStopAllowed(), taskDef.isJoinable(),
				taskDef.isPublished(), taskDef.isPreCompletedStateAllowed(), taskDef.requireAuthCode(),
				taskDef.requireSummary(), null, null, 0, null, latLon.getLatitude(),
				latLon.getLongitude(), "", "", 0, "", "normal",
				null, null, summary, null, "assigned", true, null, true, "", null, ""
		);

		TaskPoint createdTask = null;
		try
		{
			// Only create the task if none with this business id exists yet.
			if (!this.taskManager.existsTask(task.getBusinessId()))
			{
				// Inserts with an empty field map and the definition's auto-accept flag; a
				// positive id means the insert succeeded.
				final long taskId = this.taskManager.insertTask(taskDef.getFormDefName(), task, new LinkedHashMap<>(), taskDef.isAutoAccept());

				if (taskId > 0)
				{
					// Reloads the task from storage so the returned point carries its record,
					// which onOpenTask reads.
					createdTask = this.taskManager.getTaskById(taskId);

					PointLocation currentLocation = GNATUtils.getActualPointLocation(this);
					// Logs a "created" activity at the device's current location, then adds a user
					// activity log entry stamped with the current time.
					this.taskManager.insertTaskActivity(new TaskManager.TaskActivityTableData(taskId, "created", null, null, currentLocation));
					final Calendar today = Calendar.getInstance();

					app.getUserActivityLogManager().insert(new UserActivityLog(createdTask.getBusinessId(), today, createdTask.getBusinessId() + ": created" ));
				}
			}
		} catch (ParseException e1)
		{
			// The exception is only printed; the method returns whatever createdTask held when it
			// was thrown.
			e1.printStackTrace();
		}

		return createdTask;
	}

	public void startFormDataActivity(RemoteDocumentType remoteDocumentType)
	{
		// Opens a new blank form of this type by name, with access_from "remote_form", whereas
		// tasks use "remote_task" and an ID.
		final Intent intent = new Intent(this, FormDataActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putString("access_from", "remote_form");
		bundle.putString("FORM_TYPE", remoteDocumentType.getName());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and leaves the activity only when the drawer is already
		// shut.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// GeneralMenu builds the menu. The prepare and select handlers below delegate to it, so
		// they depend on this method having run first.
		generalMenu = new GeneralMenu(this, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		generalMenu.onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		item.getItemId();
		return generalMenu.onOptionsItemSelected(item);
	}

	/**
	 * Null until onCreateOptionsMenu runs.
	 */
	private GeneralMenu generalMenu = null;
}
