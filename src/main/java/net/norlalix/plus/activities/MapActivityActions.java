package net.norlalix.plus.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenlavan.db.table.CentralityMapLayerManager;
import com.zenlavan.gnatmobile5.R;

import net.londatiga.android.QuickAction;
import net.norlalix.plus.ContextMenuAdapter;
import net.norlalix.plus.OsmandPlugin;
import net.norlalix.plus.rastermaps.OsmandRasterMapsPlugin;

import use.net.osmand.osm.LatLon;

/**
 * The map's actions: the context menu of a point and the options menu (the web map layers).
 */
public class MapActivityActions {
	private static final int LAYERS_ITEM = 1;

	private final MapActivity mapActivity;

	public MapActivityActions(MapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}

	public void contextMenuPoint(double latitude, double longitude) {
		contextMenuPoint(latitude, longitude, null, null);
	}

	/**
	 * Lists the items the object's layer and the plugins registered; a click runs the item's handler.
	 */
	public void contextMenuPoint(double latitude, double longitude, ContextMenuAdapter adapter, Object selectedObj) {
		final ContextMenuAdapter items = adapter != null ? adapter : new ContextMenuAdapter(mapActivity);
		OsmandPlugin.registerMapContextMenu(mapActivity, latitude, longitude, items, selectedObj);
		if (items.getItemNames().length == 0) {
			return;
		}
		new AlertDialog.Builder(mapActivity, R.style.CustomRoundAlertDialog)
				.setItems(items.getItemNames(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContextMenuAdapter.OnContextMenuClick click = items.getClickAdapter(which);
						if (click != null) {
							click.onContextMenuClick(items.getItemId(which), which, false, dialog);
						}
					}
				}).show();
	}

	public void onPrepareOptionsMenu(Menu optionsMenu) {
	}

	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		optionsMenu.add(Menu.NONE, LAYERS_ITEM, Menu.NONE, R.string.centrality_layers);
		return true;
	}

	/**
	 * The layers item opens the web map layers' chooser.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == LAYERS_ITEM) {
			CentralityMapLayerManager layerManager = new CentralityMapLayerManager(mapActivity);
			layerManager.getRunSelectCentralityMapLayers(new OsmandRasterMapsPlugin(),
					layerManager.getListAllLayersCentralityMapLayer(), mapActivity.getMapView()).run();
			return true;
		}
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
