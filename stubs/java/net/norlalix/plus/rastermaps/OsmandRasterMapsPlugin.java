// Stand-in for the map engine's raster-maps plugin, which this project doesn't hold; it never
// downloads maps.
package net.norlalix.plus.rastermaps;

import net.norlalix.plus.OsmandPlugin;
import net.norlalix.plus.activities.MapActivityLayers;
import net.norlalix.plus.views.OsmandMapTileView;

public class OsmandRasterMapsPlugin extends OsmandPlugin {

	/**
	 * Whether an offline map download is running; never.
	 */
	public static boolean itsSynchronizing() {
		return false;
	}

	public static void cancelSync() {
	}

	/**
	 * Re-applies the active tile layers to the map view.
	 */
	public void updateMapLayers(OsmandMapTileView mapView, Object changedSetting, MapActivityLayers layers) {
	}
}
