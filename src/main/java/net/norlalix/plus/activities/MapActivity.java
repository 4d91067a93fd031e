package net.norlalix.plus.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.views.OsmandMapTileView;

import use.net.osmand.osm.LatLon;
import use.net.osmand.plus.OsmandSettings;

/**
 * The map screen. The launching intent's "action" extra puts it in a special mode: "getLatLon"
 * returns a picked point, "selectionObject" a picked object's business id, "onlyShow" only shows.
 */
public class MapActivity extends Activity {
	public static final String GET_LAT_LON = "getLatLon";
	public static final String SELECTION_OBJECT = "selectionObject";
	public static final String ONLY_SHOW = "onlyShow";

	private OsmandMapTileView mapView;
	private MapActivityLayers mapLayers;
	private MapActivityActions mapActions;
	private String specialMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = new OsmandMapTileView(this);
		setContentView(mapView);

		mapLayers = new MapActivityLayers(this);
		mapLayers.createLayers(mapView);
		setSpecialMode(getIntent().getStringExtra("action"));
		if (isInSelectionObjectMode()) {
			mapLayers.getCentralityObjectLayer().setMapActivity(this);
		}
	}

	/**
	 * Shows the point last asked for (e.g. by a form or a web page) or the one the map was left at.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		OsmandSettings settings = getMyApplication().getSettings();
		LatLon location = settings.getLastKnownMapLocation();
		if (location != null) {
			mapView.setLatLon(location.getLatitude(), location.getLongitude());
		}
		mapView.setZoom(settings.getLastKnownMapZoom());
		mapLayers.updateLayers(mapView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getMyApplication().getSettings().setMapLocationToShow(mapView.getLatitude(), mapView.getLongitude(), mapView.getZoom());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mapActions.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mapActions.onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mapActions.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	public OsmandApplication getMyApplication() {
		return (OsmandApplication) getApplication();
	}

	public MapActivityLayers getMapLayers() {
		return mapLayers;
	}

	public MapActivityActions getMapActions() {
		return mapActions;
	}

	public OsmandMapTileView getMapView() {
		return mapView;
	}

	public void refreshMap() {
		mapView.refreshMap();
	}

	public boolean isInGettingLatLonMode() {
		return GET_LAT_LON.equals(specialMode);
	}

	public boolean isInSelectionObjectMode() {
		return SELECTION_OBJECT.equals(specialMode);
	}

	public boolean isInOnlyShowMode() {
		return ONLY_SHOW.equals(specialMode);
	}

	/**
	 * Takes one of the modes above; callers pass null to leave the special mode before finishing.
	 */
	public void setSpecialMode(Object mode) {
		specialMode = (String) mode;
		mapActions = specialMode == null ? new MapActivityActions(this) : new MapActivitySpecialModeActions(this);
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
