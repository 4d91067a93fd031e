package net.norlalix.plus.activities.search;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.TabHost;

import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.osm.LatLon;

/**
 * Hosts the offline and the online centrality search as two tabs.
 */
@SuppressWarnings("deprecation")
public class SearchActivity extends TabActivity {

	/**
	 * Implemented by screens that follow the point the search is made around.
	 */
	public interface SearchActivityChild {
		void locationUpdate(LatLon l);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("search_centrality")
				.setIndicator(getString(R.string.search))
				.setContent(new Intent(this, SearchCentralityActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("search_centrality_online")
				.setIndicator(getString(R.string.centrality_search_online_desc))
				.setContent(new Intent(this, SearchCentralityOnlineActivity.class)));
	}

	/**
	 * Passes the point to search around to the tab shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Activity child = getCurrentActivity();
		if (child instanceof SearchActivityChild) {
			((SearchActivityChild) child).locationUpdate(getSearchPoint());
		}
	}

	/**
	 * The point to search around: the device's current position, or else the last known map location.
	 */
	public LatLon getSearchPoint() {
		OsmandApplication app = (OsmandApplication) getApplication();
		Location l = app.getUpdatedLocation();
		return (l != null) ? new LatLon(l.getLatitude(), l.getLongitude()) : app.getSettings().getLastKnownMapLocation();
	}
}
