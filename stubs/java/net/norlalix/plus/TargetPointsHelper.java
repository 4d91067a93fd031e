// Stand-in for the map engine's navigation target-points helper, which this project doesn't hold;
// it keeps no target points.
package net.norlalix.plus;

import use.net.osmand.plus.OsmandSettings;

public class TargetPointsHelper {

	/**
	 * Rereads the destination and intermediate points from the settings; the stand-in has none.
	 */
	public void forceReadFromSettings(OsmandSettings settings) {
	}
}
