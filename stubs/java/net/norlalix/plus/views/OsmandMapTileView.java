// Stand-in for the map engine's map view, which this project doesn't hold: a plain View with a
// centre, a zoom and a Web-Mercator projection that draws its layers on a blank background.
package net.norlalix.plus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.norlalix.plus.OsmandApplication;

/**
 * Shows the map around a centre point at a whole zoom level, 256-pixel tiles, north up (the map is
 * never rotated). Layers are drawn by rising z-order; a tap or a long press is offered to them in the
 * reverse order until one consumes it.
 */
public class OsmandMapTileView extends View {
	private static final int TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.0511;

	private final List<OsmandMapLayer> layers = new ArrayList<OsmandMapLayer>();
	private final List<Float> zOrders = new ArrayList<Float>();
	private final OsmandMapLayer.DrawSettings drawSettings = new OsmandMapLayer.DrawSettings();
	private final GestureDetector gestureDetector;
	private double latitude;
	private double longitude;
	private int zoom = 3;

	public OsmandMapTileView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				PointF point = new PointF(e.getX(), e.getY());
				for (int i = layers.size() - 1; i >= 0; i--) {
					if (layers.get(i).onSingleTap(point)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				PointF point = new PointF(e.getX(), e.getY());
				for (int i = layers.size() - 1; i >= 0; i--) {
					if (layers.get(i).onLongPressEvent(point)) {
						return;
					}
				}
			}
		});
	}

	public OsmandApplication getApplication() {
		return (OsmandApplication) getContext().getApplicationContext();
	}

	/**
	 * Adds the layer above those with a lower or equal z-order and initialises it.
	 */
	public void addLayer(OsmandMapLayer layer, float zOrder) {
		int i = 0;
		while (i < zOrders.size() && zOrders.get(i) <= zOrder) {
			i++;
		}
		layers.add(i, layer);
		zOrders.add(i, zOrder);
		layer.initLayer(this);
		refreshMap();
	}

	public void removeLayer(OsmandMapLayer layer) {
		int i = layers.indexOf(layer);
		if (i >= 0) {
			layers.remove(i);
			zOrders.remove(i);
			layer.destroyLayer();
			refreshMap();
		}
	}

	public List<OsmandMapLayer> getLayers() {
		return layers;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		refreshMap();
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		refreshMap();
	}

	public int getZoom() {
		return zoom;
	}

	public float getRotate() {
		return 0;
	}

	/**
	 * Safe to call from any thread.
	 */
	public void refreshMap() {
		postInvalidate();
	}

	public int getMapXForPoint(double longitude) {
		return (int) Math.round((getTileX(longitude) - getTileX(this.longitude)) * TILE_SIZE + getWidth() / 2.0);
	}

	public int getMapYForPoint(double latitude) {
		return (int) Math.round((getTileY(latitude) - getTileY(this.latitude)) * TILE_SIZE + getHeight() / 2.0);
	}

	public int getRotatedMapXForPoint(double latitude, double longitude) {
		return getMapXForPoint(longitude);
	}

	public int getRotatedMapYForPoint(double latitude, double longitude) {
		return getMapYForPoint(latitude);
	}

	public boolean isPointOnTheRotatedMap(double latitude, double longitude) {
		int x = getRotatedMapXForPoint(latitude, longitude);
		int y = getRotatedMapYForPoint(latitude, longitude);
		return x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight();
	}

	public double getLatitudeFromPixel(float y) {
		return getLatitudeFromTileY(getTileY(latitude) + (y - getHeight() / 2.0) / TILE_SIZE);
	}

	public double getLongitudeFromPixel(float x) {
		return getLongitudeFromTileX(getTileX(longitude) + (x - getWidth() / 2.0) / TILE_SIZE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(241, 238, 232));
		// Both rectangles span the visible screen: one in tile units, one in degrees (left/right
		// are longitudes, top/bottom latitudes).
		double left = getTileX(longitude) - getWidth() / 2.0 / TILE_SIZE;
		double top = getTileY(latitude) - getHeight() / 2.0 / TILE_SIZE;
		double right = left + (double) getWidth() / TILE_SIZE;
		double bottom = top + (double) getHeight() / TILE_SIZE;
		RectF tileRect = new RectF((float) left, (float) top, (float) right, (float) bottom);
		RectF latLonRect = new RectF((float) getLongitudeFromTileX(left), (float) getLatitudeFromTileY(top),
				(float) getLongitudeFromTileX(right), (float) getLatitudeFromTileY(bottom));
		for (OsmandMapLayer layer : layers) {
			layer.onDraw(canvas, tileRect, latLonRect, drawSettings);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	private double getTileX(double longitude) {
		return (longitude + 180) / 360 * Math.pow(2, zoom);
	}

	private double getTileY(double latitude) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * Math.pow(2, zoom);
	}

	private double getLongitudeFromTileX(double tileX) {
		return tileX / Math.pow(2, zoom) * 360 - 180;
	}

	private double getLatitudeFromTileY(double tileY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * tileY / Math.pow(2, zoom)))));
	}
}
