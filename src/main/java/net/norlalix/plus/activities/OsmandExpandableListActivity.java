/*
 * Base expandable-list activity that restyles its list on every resume, setting the cache colour
 * hint to the activity background colour and the divider drawable. It also gives subclasses typed
 * access to the application object.
 */
package net.norlalix.plus.activities;

import android.app.ExpandableListActivity;
import android.widget.ExpandableListView;

import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

public abstract class OsmandExpandableListActivity extends ExpandableListActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
        ExpandableListView expandableList = this.getExpandableListView();
		expandableList.setCacheColorHint(getResources().getColor(R.color.activity_background));
		expandableList.setDivider(getResources().getDrawable(R.drawable.tab_text_separator));
	}

	public OsmandApplication getMyApplication() {
		// The cast holds only while the app's Application class is OsmandApplication.
		return (OsmandApplication) getApplication();
	}
	
}
