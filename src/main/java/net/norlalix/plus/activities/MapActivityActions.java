// Plainest compiling form of the map's actions; their behaviour (context menu, options menu, directions) comes in a later issue.
package net.norlalix.plus.activities;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import net.londatiga.android.QuickAction;
import net.norlalix.plus.ContextMenuAdapter;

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
	 * Meant to add the actions for a point (e.g. show it on the map) to the quick-action popup,
	 * which the caller then shows; for now it adds none. obj is the task or place at the point,
	 * name its description. Every caller passes true for flag; onShowListener may be null.
	 */
	public static void createDirectionsActions(QuickAction qa, LatLon location, Object obj, String name, int zoom,
			Activity activity, boolean flag, View.OnClickListener onShowListener) {
	}
}
