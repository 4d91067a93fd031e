// Plainest compiling form of the map's layer set; its behaviour (tile and web layers, updates) comes in a later issue.
package net.norlalix.plus.activities;

import com.zenlavan.views.CentralityObjectLayer;
import com.zenlavan.views.TasksLayer;

import net.norlalix.plus.views.OsmandMapTileView;

public class MapActivityLayers {
	private final MapActivity activity;
	private CentralityObjectLayer centralityObjectLayer;

	public MapActivityLayers(MapActivity activity) {
		this.activity = activity;
	}

	/**
	 * Adds the tasks layer and, above it, the centrality object layer to the view.
	 */
	public void createLayers(OsmandMapTileView mapView) {
		mapView.addLayer(new TasksLayer(activity));
		centralityObjectLayer = new CentralityObjectLayer();
		mapView.addLayer(centralityObjectLayer);
	}

	public CentralityObjectLayer getCentralityObjectLayer() {
		return centralityObjectLayer;
	}

	public void updateLayers(OsmandMapTileView mapView) {
	}
}
