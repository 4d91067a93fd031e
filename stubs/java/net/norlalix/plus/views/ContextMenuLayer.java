// Stand-in for the map engine's context-menu layer, which this project doesn't hold: a long press
// opens the map actions' context menu for the point, with the items of the object found there.
package net.norlalix.plus.views;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import net.norlalix.plus.ContextMenuAdapter;
import net.norlalix.plus.activities.MapActivity;

import use.net.osmand.osm.LatLon;

public class ContextMenuLayer extends OsmandMapLayer {

	/**
	 * Implemented by layers whose objects can be picked on the map and get context-menu items.
	 */
	public interface IContextMenuProvider {

		void collectObjectsFromPoint(PointF point, List<Object> res);

		LatLon getObjectLocation(Object o);

		String getObjectDescription(Object o);

		String getObjectName(Object o);

		void populateObjectContextMenu(Object o, ContextMenuAdapter adapter);
	}

	private final MapActivity activity;
	private OsmandMapTileView view;

	public ContextMenuLayer(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void initLayer(OsmandMapTileView view) {
		this.view = view;
	}

	@Override
	public void onDraw(Canvas canvas, RectF tileRect, RectF latLonRect, DrawSettings settings) {
	}

	@Override
	public void destroyLayer() {
	}

	@Override
	public boolean drawInScreenPixels() {
		return true;
	}

	/**
	 * The first object found at the point, from the topmost providing layer, fills the menu; with
	 * none the menu is the point's alone.
	 */
	@Override
	public boolean onLongPressEvent(PointF point) {
		double latitude = view.getLatitudeFromPixel(point.y);
		double longitude = view.getLongitudeFromPixel(point.x);
		List<OsmandMapLayer> layers = view.getLayers();
		for (int i = layers.size() - 1; i >= 0; i--) {
			if (layers.get(i) instanceof IContextMenuProvider) {
				IContextMenuProvider provider = (IContextMenuProvider) layers.get(i);
				List<Object> objects = new ArrayList<Object>();
				provider.collectObjectsFromPoint(point, objects);
				if (!objects.isEmpty()) {
					ContextMenuAdapter adapter = new ContextMenuAdapter(activity);
					provider.populateObjectContextMenu(objects.get(0), adapter);
					activity.getMapActions().contextMenuPoint(latitude, longitude, adapter, objects.get(0));
					return true;
				}
			}
		}
		activity.getMapActions().contextMenuPoint(latitude, longitude);
		return true;
	}
}
