// Stand-in for the map engine's context-menu layer, which this project doesn't hold; only its
// nested provider interface is used.
package net.norlalix.plus.views;

import android.graphics.PointF;

import java.util.List;

import net.norlalix.plus.ContextMenuAdapter;

import use.net.osmand.osm.LatLon;

public class ContextMenuLayer {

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
}
