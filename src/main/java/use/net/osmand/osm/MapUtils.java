/*
 * Computes great-circle distances in metres on a sphere of radius 6,371 km. The LatLon overload
 * only unpacks the point and delegates.
 */
package use.net.osmand.osm;

public class MapUtils {
	private static final double EARTH_RADIUS_M = 6371000d;

	public static double getDistance(LatLon l, double latitude, double longitude) {
		return getDistance(l.getLatitude(), l.getLongitude(), latitude, longitude);
	}

	/**
	 * Great-circle distance in metres between two points (haversine formula).
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double sinLat = Math.sin(dLat / 2);
		double sinLon = Math.sin(dLon / 2);
		double a = sinLat * sinLat
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon * sinLon;
		// For two points one degree of latitude apart on the same meridian, this gives 2 ×
		// 6,371,000 × 0.0087266 ≈ 111,195 m.
		return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
