/*
 * Base list activity that only adds typed access to the application object through
 * getMyApplication.
 */
package net.norlalix.plus.activities;

import android.app.ListActivity;

import net.norlalix.plus.OsmandApplication;

public abstract class OsmandListActivity extends ListActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	protected OsmandApplication getMyApplication() {
		return (OsmandApplication) getApplication();
	}
	
	

}
