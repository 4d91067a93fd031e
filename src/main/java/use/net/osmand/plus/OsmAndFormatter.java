package use.net.osmand.plus;

import java.util.Locale;

public class OsmAndFormatter {

	/**
	 * Distances under a kilometre read "N m", the others "N.N km".
	 */
	public static String getFormattedDistance(float meters, ClientContext ctx) {
		if (meters >= 1000) {
			return String.format(Locale.US, "%.1f km", meters / 1000f);
		}
		return Math.round(meters) + " m";
	}
}
