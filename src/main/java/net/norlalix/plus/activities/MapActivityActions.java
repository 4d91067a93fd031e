package net.norlalix.plus.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenlavan.db.table.CentralityMapLayerManager;
import com.zenlavan.gnatmobile5.R;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.norlalix.plus.ContextMenuAdapter;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.OsmandPlugin;
import net.norlalix.plus.rastermaps.OsmandRasterMapsPlugin;

import java.util.ArrayList;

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
