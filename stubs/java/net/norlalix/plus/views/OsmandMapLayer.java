// Stand-in for the map engine's map layer base class, which this project doesn't hold.
package net.norlalix.plus.views;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A layer drawn by OsmandMapTileView. The view calls initLayer when the layer is added, onDraw on
 * every draw and onSingleTap on a tap.
 */
public abstract class OsmandMapLayer {

	public abstract void initLayer(OsmandMapTileView view);

	public abstract void onDraw(Canvas canvas, RectF tileRect, RectF latLonRect, DrawSettings settings);

	public abstract void destroyLayer();

	public abstract boolean drawInScreenPixels();

	/**
	 * Returns true when the layer consumed the tap.
	 */
	public boolean onSingleTap(PointF point) {
		return false;
	}

	public boolean onLongPressEvent(PointF point) {
		return false;
	}

	public static class DrawSettings {
	}
}
