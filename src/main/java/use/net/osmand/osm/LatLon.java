package use.net.osmand.osm;

/**
 * A point given by its latitude and longitude in degrees.
 */
public class LatLon {
	private final double latitude;
	private final double longitude;

	public LatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return "Lat " + latitude + " Lon " + longitude;
	}
}
