/*
 * Builds the map's layers once and later adds or removes two of them as the settings say.
 * createLayers must run before updateLayers or getCentralityObjectLayer, because it creates the
 * layer objects they use; MapActivity calls it in onCreate and calls updateLayers in onResume. The
 * same layer objects are kept for the activity's life and re-added at their first z-orders, 5 and
 * 6. The context menu layer at 10 is never touched afterwards, so it stays above them.
 */
package net.norlalix.plus.activities;

import com.zenlavan.views.CentralityObjectLayer;
import com.zenlavan.views.TasksLayer;

import net.norlalix.plus.views.ContextMenuLayer;
import net.norlalix.plus.views.OsmandMapLayer;
import net.norlalix.plus.views.OsmandMapTileView;

import use.net.osmand.plus.OsmandSettings;

/**
 * The map's own layers: tasks, centrality objects above them, and the context menu on top.
 */
public class MapActivityLayers {
	private final MapActivity activity;
	private TasksLayer tasksLayer;
	private CentralityObjectLayer centralityObjectLayer;

	public MapActivityLayers(MapActivity activity) {
		this.activity = activity;
	}

	public void createLayers(OsmandMapTileView mapView) {
		tasksLayer = new TasksLayer(activity);
		mapView.addLayer(tasksLayer, 5);
		centralityObjectLayer = new CentralityObjectLayer();
		mapView.addLayer(centralityObjectLayer, 6);
		mapView.addLayer(new ContextMenuLayer(activity), 10);
	}

	public CentralityObjectLayer getCentralityObjectLayer() {
		return centralityObjectLayer;
	}

	/**
	 * Shows or hides the tasks and the objects as the settings say.
	 */
	public void updateLayers(OsmandMapTileView mapView) {
		OsmandSettings settings = activity.getMyApplication().getSettings();
		updateLayer(mapView, tasksLayer, 5, settings.SHOW_TASKS.get());
		updateLayer(mapView, centralityObjectLayer, 6, settings.SHOW_CENTRALITY_OBJECTS.get());
	}

	private void updateLayer(OsmandMapTileView mapView, OsmandMapLayer layer, float zOrder, boolean show) {
		// The contains check stops a repeated resume from adding a layer that is already shown a
		// second time.
		if (show && !mapView.getLayers().contains(layer)) {
			mapView.addLayer(layer, zOrder);
		} else if (!show) {
			mapView.removeLayer(layer);
		}
	}
}
