/*
 * Asks whether to put off the pending file download. Yes moves every pending activity's download
 * date forward by the configured number of hours, clears the pending-activity notification, stops
 * PendingActivityService and closes; No only closes.
 */
package com.zenlavan.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlavan.PendingActivityManager;
import com.zenlavan.PendingActivityService;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.views.CentralityNotifications;

import java.util.Calendar;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

public class DeferDownloadFile extends Activity{
	private Activity activity;
	private OsmandApplication app;
	private PendingActivityManager pendActMgr;
	private OsmandSettings settings;
	private TextView dialogTitle;
	private Button btnYes;
	private Button btnNo;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_stop);
		this.activity = this;
		this.app = (OsmandApplication) getApplication();
		this.settings = app.getSettings();
		this.pendActMgr = this.app.getPendingActivityManager();				
		
		this.dialogTitle = (TextView) findViewById(R.id.dialogTitle);
		this.dialogTitle.setText(getString(R.string.defer_download_file));
		
		this.btnYes = (Button) findViewById(R.id.btnYes);
		this.btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Calendar deferDate = Calendar.getInstance();
				// Calendar.add carries past midnight: with an interval of 4, 22:00 becomes 02:00
				// the next day.
				deferDate.add(Calendar.HOUR_OF_DAY, settings.CENTRALITY_DOWNLOAD_FILE_INTERVAL_DEFER.get().intValue());
				pendActMgr.updatePendingActivitiesDownloadDate(deferDate);
				CentralityNotifications.clearPendingActivityNotification(activity);
				// The stop intent names PendingActivityService explicitly and sets the same action
				// string used for that service.
				Intent stopFormService = new Intent(DeferDownloadFile.this, PendingActivityService.class);
				stopFormService.setAction("com.zenlavan.PendActService");
				stopService(stopFormService);
				activity.finish();				
			}
		});
		
		this.btnNo = (Button) findViewById(R.id.btnNo);
		this.btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});		
	}
}
