// Plainest compiling form of the map screen; its behaviour (special modes, menus, context menu) comes in a later issue.
package net.norlalix.plus.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.views.OsmandMapTileView;

import use.net.osmand.osm.LatLon;
import use.net.osmand.plus.OsmandSettings;

public class MapActivity extends Activity {
	private OsmandMapTileView mapView;
	private MapActivityLayers mapLayers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = new OsmandMapTileView(this);
		setContentView(mapView);

		OsmandSettings settings = getMyApplication().getSettings();
		LatLon location = settings.getLastKnownMapLocation();
		if (location != null) {
			mapView.setLatLon(location.getLatitude(), location.getLongitude());
		}
		mapView.setZoom(settings.getLastKnownMapZoom());

		mapLayers = new MapActivityLayers(this);
		mapLayers.createLayers(mapView);
	}

	public OsmandApplication getMyApplication() {
		return (OsmandApplication) getApplication();
	}

	public MapActivityLayers getMapLayers() {
		return mapLayers;
	}

	public OsmandMapTileView getMapView() {
		return mapView;
	}

	public void refreshMap() {
		mapView.refreshMap();
	}

	public boolean isInGettingLatLonMode() {
		return false;
	}

	public boolean isInSelectionObjectMode() {
		return false;
	}

	public boolean isInOnlyShowMode() {
		return false;
	}

	/**
	 * Callers pass null to leave the special mode before finishing.
	 */
	public void setSpecialMode(Object mode) {
	}

	/**
	 * Brings the map to the front, reusing it when it is already open.
	 */
	public static void launchMapActivityMoveToTop(Activity activity) {
		Intent intent = new Intent(activity, MapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
	}
}
