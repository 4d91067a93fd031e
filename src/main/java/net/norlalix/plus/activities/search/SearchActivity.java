// Plainest compiling form of the search screen; its behaviour (search point, location updates) comes in a later issue.
package net.norlalix.plus.activities.search;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.zenlavan.gnatmobile5.R;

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
	 * The point to search around; null lets the tabs fall back to the last known map location.
	 */
	public LatLon getSearchPoint() {
		return null;
	}
}
