// Stand-in for the map engine's plugin base class, which this project doesn't hold; no plugin adds
// anything.
package net.norlalix.plus;

import net.norlalix.plus.activities.MapActivity;

public class OsmandPlugin {

	/**
	 * Lets the plugins add their items to a map point's context menu; there are none.
	 */
	public static void registerMapContextMenu(MapActivity activity, double latitude, double longitude,
			ContextMenuAdapter adapter, Object selectedObj) {
	}
}
