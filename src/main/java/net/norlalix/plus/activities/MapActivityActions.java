// Plainest compiling form of the map's actions; their behaviour (context menu, options menu, directions) comes in a later issue.
package net.norlalix.plus.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenlavan.gnatmobile5.R;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.norlalix.plus.ContextMenuAdapter;
import net.norlalix.plus.OsmandApplication;

import java.util.ArrayList;

import use.net.osmand.osm.LatLon;

public class MapActivityActions {

	public MapActivityActions(MapActivity mapActivity) {
	}

	public void contextMenuPoint(double latitude, double longitude) {
	}

	public void contextMenuPoint(double latitude, double longitude, ContextMenuAdapter adapter, Object selectedObj) {
	}

	public void onPrepareOptionsMenu(Menu optionsMenu) {
	}

	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * Adds "show on map" and "navigate to" for a point to the quick-action popup, which the caller
	 * then shows. obj is the task or place at the point, name its description. Every caller passes
	 * true for flag; onShowListener, if any, runs when the map is opened.
	 */
	public static void createDirectionsActions(final QuickAction qa, final LatLon location, final Object obj, final String name, final int zoom,
			final Activity activity, boolean flag, final View.OnClickListener onShowListener) {
		final OsmandApplication app = (OsmandApplication) activity.getApplication();
		ActionItem showOnMap = new ActionItem();
		showOnMap.setTitle(activity.getString(R.string.show_on_map));
		showOnMap.setIcon(activity.getResources().getDrawable(R.drawable.icon_map));
		showOnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.getSettings().setMapLocationToShow(location.getLatitude(), location.getLongitude(), zoom, name, name, obj);
				if (onShowListener != null)
					onShowListener.onClick(v);
				qa.dismiss();
				activity.startActivity(new Intent(activity, OsmandIntents.getMapActivity()));
			}
		});
		qa.addActionItem(showOnMap, 0);

		ActionItem navigateTo = new ActionItem();
		navigateTo.setTitle(activity.getString(R.string.navigate_to));
		navigateTo.setIcon(activity.getResources().getDrawable(R.drawable.icon_map));
		navigateTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.getRoutingHelper().setFinalAndCurrentLocation(location, new ArrayList<LatLon>(), app.getUpdatedLocation(), null);
				app.getSettings().setMapLocationToShow(location.getLatitude(), location.getLongitude(), zoom, name, name, obj);
				qa.dismiss();
				activity.startActivity(new Intent(activity, OsmandIntents.getMapActivity()));
			}
		});
		qa.addActionItem(navigateTo, 1);
	}
}
