package com.zenlavan.activities;

import android.app.Activity;
import android.os.Bundle;

import com.zenlavan.widget.GeneralMenuActions;

/**
 * Target of the work-order notification: leaves work-order mode and closes.
 */
public class StopWorkOrderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new GeneralMenuActions(this).onStopWorkOrderMode(false);
		finish();
	}
}
