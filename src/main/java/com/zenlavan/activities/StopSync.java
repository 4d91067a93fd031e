package com.zenlavan.activities;

import android.app.Activity;
import android.os.Bundle;

import com.zenlavan.GNATUtils;

/**
 * Target of the Stop button of the sync notification: stops the sync service, which cancels the
 * running sync, and closes.
 */
public class StopSync extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GNATUtils.stopSyncService(this);
		finish();
	}
}
