// Stand-in for the map engine's routing helper, which this project doesn't hold; it never
// calculates a route.
package use.net.osmand.plus.routing;

import android.location.Location;

import java.util.List;

import use.net.osmand.osm.LatLon;

public class RoutingHelper {

	public boolean isRouteCalculated() {
		return false;
	}

	public boolean isRouteBeingCalculated() {
		return false;
	}

	public boolean isFollowingMode() {
		return false;
	}

	/**
	 * The GPX route being followed; there is never one.
	 */
	public Object getCurrentGPXRoute() {
		return null;
	}

	public void setFinalAndCurrentLocation(LatLon finalLocation, List<LatLon> intermediatePoints,
			Location currentLocation, Object gpxRoute) {
	}
}
