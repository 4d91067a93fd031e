// Stand-in for the map engine's tile layer, which this project doesn't hold; it draws no tiles.
package net.norlalix.plus.views;

import android.graphics.Canvas;
import android.graphics.RectF;

public class MapTileLayer extends OsmandMapLayer {

	/**
	 * The flag tells whether this is the main map layer; the stand-in ignores it.
	 */
	public MapTileLayer(boolean mainMap) {
	}

	@Override
	public void initLayer(OsmandMapTileView view) {
	}

	@Override
	public void onDraw(Canvas canvas, RectF tileRect, RectF latLonRect, DrawSettings settings) {
	}

	@Override
	public void destroyLayer() {
	}

	@Override
	public boolean drawInScreenPixels() {
		return false;
	}
}
