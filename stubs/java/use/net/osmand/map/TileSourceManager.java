// Stand-in for the map engine's tile-source manager, which this project doesn't hold; it knows no
// built-in tile sources.
package use.net.osmand.map;

import java.util.ArrayList;
import java.util.List;

public class TileSourceManager {

	/**
	 * The engine's own tile sources; the stand-in has none.
	 */
	public static List<TileSourceTemplate> getKnownSourceTemplates() {
		return new ArrayList<TileSourceTemplate>();
	}

	/**
	 * Describes one tile source. Note the maximum zoom comes before the minimum zoom.
	 */
	public static class TileSourceTemplate {
		private final String name;
		private final String urlTemplate;
		private final String ext;
		private final int maxZoom;
		private final int minZoom;
		private final int tileSize;
		private final int bitDensity;
		private final int averageSize;

		public TileSourceTemplate(String name, String urlTemplate, String ext, int maxZoom, int minZoom,
				int tileSize, int bitDensity, int averageSize) {
			this.name = name;
			this.urlTemplate = urlTemplate;
			this.ext = ext;
			this.maxZoom = maxZoom;
			this.minZoom = minZoom;
			this.tileSize = tileSize;
			this.bitDensity = bitDensity;
			this.averageSize = averageSize;
		}
	}
}
