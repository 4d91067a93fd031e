/*
 * Holds the user on a screen that Back cannot leave until the CENTRALITY_GO_TO_MAIN_SCREEN setting
 * turns true, then opens the main menu. onCreate reads the terminal time, server time and allowed
 * difference from the launching intent and passes them to GNATUtils.getRunnableChangeTerminalTime.
 * From onResume a static handler runs a runnable every 5 seconds that syncs and checks the
 * setting. onActivityResult makes one extra check 3 seconds after a sync.
 */
package com.zenlavan.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.zenlavan.GNATUtils;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.widget.GeneralMenuActions;

import java.util.Calendar;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

public class ChangeTimeNotificationActivity extends Activity
{

	private OsmandApplication app;
	private Activity activity;
	private Bundle bundle;

	private OsmandSettings settings;

	TextView mainInfo;
	TextView connectionInfo;

	// handler that it will call the periodic verification
	private static Handler handler = new Handler();

	/*
	 * this runnable will be launched by the above handler in order to sync
	 * periodically and go to the main screen once the settings allow it
	 */
	final private Runnable verifiyIfCanExit = new Runnable()
	{
		@Override
		public void run()
		{
			menu.onSyncNow();
			// When the flag is found set, it is cleared before navigating, so a later check does
			// not react to the same value again.
			boolean isConfigured = settings.CENTRALITY_GO_TO_MAIN_SCREEN.get();
			if (isConfigured)
			{
				settings.CENTRALITY_GO_TO_MAIN_SCREEN.set(false);
				goToMainScreen();
			}
			// post this same handler
			handler.postDelayed(this, 5000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_time_notification);
		mainInfo = findViewById(R.id.main_info);
		connectionInfo = findViewById(R.id.connection_info);
		activity = this;
		app = (OsmandApplication) getApplication();
		settings = app.getSettings();
		menu = new GeneralMenuActions(this);
		Intent intent = getIntent();
		if (intent != null)
		{
			bundle = intent.getExtras();
			// Missing extras default to -1, which setTimeInMillis turns into one millisecond
			// before the 1970 epoch.
			long timeTerminal = bundle.getLong("terminal_time", -1);
			int timeZoneSec = intent.getIntExtra("allowed_time_diff", -1);
			long serverTime = bundle.getLong("server_time", -1);
			Calendar calendarTerminal = Calendar.getInstance();
			calendarTerminal.setTimeInMillis(timeTerminal);
			Calendar calendarServer = Calendar.getInstance();
			calendarServer.setTimeInMillis(serverTime);
			GNATUtils.getRunnableChangeTerminalTime(activity, settings,
					calendarServer, timeZoneSec, calendarTerminal);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();	
		// while the activity is running, periodically a verification in
		// progress
		handler.post(verifiyIfCanExit);		
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result, whatever its request or result code, triggers a sync and then a single
		// check posted 3000 ms later on the main looper. Unlike the polling runnable, this path
		// does not clear the flag.
		app.setServerCheckTime(true);

		menu.onSyncNow();
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() ->
		{
			boolean isConfigured = settings.CENTRALITY_GO_TO_MAIN_SCREEN.get();
			if (isConfigured)
				goToMainScreen();
			else
				Log.w("GNAT Mobile", "No hubo resultado positivo al buscar confirmar que la hora" +
						" de la terminal concuerde con la del servidor.");
		}, 3000);
	}

	private void goToMainScreen()
	{
		// Removes pending posts of the polling runnable from the static handler before the
		// activity finishes.
		removeCallbacksFromHandler();
		finish();
		Intent i = new Intent(this, NewMainMenuActivity.class);
		// CLEAR_TOP removes any activities stacked above an existing NewMainMenuActivity in its
		// task instead of adding another copy on top.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		removeCallbacksFromHandler();
	}

	private void removeCallbacksFromHandler()
	{		
		handler.removeCallbacks(verifiyIfCanExit);
	}

	GeneralMenuActions menu;

	/**
	 * Back presses are swallowed, so this screen is left through goToMainScreen, which finishes
	 * it.
	 */
	@Override
	public void onBackPressed()
	{
		// no action
	}
}
