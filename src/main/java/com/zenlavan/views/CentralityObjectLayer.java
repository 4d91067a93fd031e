/*
 * Map layer that draws two sets of objects and answers taps and context menus for them. The first
 * set is objects added by addObject: unique by business id and always drawn with the pin icon. The
 * second set is copied from the application's CentralityObjectOnMapManager on every draw and drawn
 * with an icon chosen by type. Hit testing checks both sets and feeds three paths. A single tap
 * shows a toast of business ids. The context-menu provider can return a selected id to the
 * MapActivity's caller, or open an HTML info screen.
 */
package com.zenlavan.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.Toast;

import com.zenlavan.CentralityObject;
import com.zenlavan.CentralityObjectOnMapManager;
import com.zenlavan.activities.ShowHtmlInfoActivity;
import com.zenlavan.gnatmobile5.R;

import java.util.ArrayList;
import java.util.List;

import net.norlalix.access.AccessibleToast;
import net.norlalix.plus.ContextMenuAdapter;
import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.views.ContextMenuLayer;
import net.norlalix.plus.views.OsmandMapLayer;
import net.norlalix.plus.views.OsmandMapTileView;

import use.net.osmand.osm.LatLon;

public class CentralityObjectLayer extends OsmandMapLayer implements ContextMenuLayer.IContextMenuProvider
{
	public final static String TYPE_WORKER = "worker";
	public final static String TYPE_CREW = "crew";
	public final static String TYPE_MARKER = "marker";
	
	/**
	 * Pin bitmap used for every object added through addObject. It is also the fallback when a map
	 * object's type is null or unrecognised.
	 */
	private Bitmap icon;
	private Bitmap iconWorker;
	private Bitmap iconCrew;
	private Bitmap iconMarker;
	/**
	 * Owned by the layer. It only grows through addObject and empties only through clearObjects.
	 */
	private List<CentralityObject> objects;
	/**
	 * A snapshot of the manager's objects taken at the last draw. Hit tests use this snapshot, so
	 * taps see the objects as they were last drawn.
	 */
	private List<CentralityObject> centralityObjectsOnMap;
	private OsmandMapTileView view;
	private Paint bitmapPaint;
	private MapActivity mapActivity;
	private CentralityObjectOnMapManager centralityObjectOnMapMgr;

	@Override
	public void destroyLayer()
	{
	}

	/**
	 * Must run before any draw, tap or add, because the lists, icons and manager reference are
	 * only created here.
	 */
	@Override
	public void initLayer(OsmandMapTileView view)
	{
		this.view = view;
		
		// Create bitmaps
		icon = BitmapFactory.decodeResource(view.getResources(), R.drawable.pin);
		iconWorker = BitmapFactory.decodeResource(view.getResources(), R.drawable.worker);
		iconCrew = BitmapFactory.decodeResource(view.getResources(), R.drawable.crew);
		iconMarker = BitmapFactory.decodeResource(view.getResources(), R.drawable.poi_marker);

		bitmapPaint = new Paint();
		bitmapPaint.setDither(true);
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);

		objects = new ArrayList<CentralityObject>();
		
		centralityObjectsOnMap = new ArrayList<CentralityObject>();
		centralityObjectOnMapMgr = view.getApplication().getCentralityObjectOnMapManager();
	}

	@Override
	public boolean onLongPressEvent(PointF point)
	{
		return false;
	}
	
	/**
	 * Collects every object under the point and joins their business ids with blank lines. For
	 * example, two hits "A1" and "B2" give "A1\n\nB2". It returns true only when something was
	 * hit, so an empty tap falls through to other handlers.
	 */
	@Override
	public boolean onSingleTap(PointF point)
	{
	    List<CentralityObject> list = new ArrayList<CentralityObject>();
		getObjectFromPoint(point, list);
		boolean single = !list.isEmpty();
	    if (single) 
	    {
		    StringBuilder message = new StringBuilder();
		    int i = 0;
		    for (CentralityObject object : list)
		    {
                if(i++ > 0)
                    message.append("\n\n");
			    message.append(object.getBusinessId());
		    }
		    AccessibleToast.makeText(this.view.getContext(), message.toString(), Toast.LENGTH_LONG).show();
	    } 
	    return single;
	}
	
	@Override
	public void onDraw(Canvas canvas, RectF tileRect, RectF latlonRect, DrawSettings settings)
	{
		if (centralityObjectsOnMap != null)
		{
			// Clearing before addAll makes the list mirror the manager on each frame instead of
			// piling up duplicates.
			centralityObjectsOnMap.clear();
			
			centralityObjectsOnMap.addAll(centralityObjectOnMapMgr.getObjectsOnMap());

			drawObjects(canvas, centralityObjectsOnMap, true);
		}

		if (objects != null)
		{
			drawObjects(canvas, objects, false);
		}
	}

	/**
	 * When objectOnMap is true, the icon is looked up in centralityObjectsOnMap at the same index,
	 * so true is only correct when that list is the one passed in. Points that fall outside the
	 * rotated map are skipped.
	 */
	private void drawObjects(Canvas canvas, List<CentralityObject> objects, boolean objectOnMap)
	{
		int i = 0;
		
		for(i=0; i<objects.size(); i++)
		{
			LatLon latLon = objects.get(i).getLatLon();
            double latitude = latLon.getLatitude();
            double longitude = latLon.getLongitude();
            int x = (int) view.getMapXForPoint(longitude);
            int y = (int) view.getMapYForPoint(latitude);

            if (view.isPointOnTheRotatedMap(latitude, longitude))
            {
	            int width = 0;
	            int height = 0;
	            int halfWidth = 0;
	            Bitmap bitmap;
	            
	            if (objectOnMap)
	            {
	            	bitmap = getIconToShow(centralityObjectsOnMap.get(i));
	            	width = bitmap.getWidth();
	            	halfWidth = width / 2;
	            	height = bitmap.getHeight();
	            }
	            else
	            {
	            	bitmap = icon;
	            	halfWidth = bitmap.getWidth() / 2;
	    			height = bitmap.getHeight();
	            }
	            
	            // Draw the icon upright, anchored at its bottom center
	            canvas.rotate(-view.getRotate(), x, y);
	    		// Rotating by the negative map angle before drawing, then back afterwards, keeps
	    		// the icon upright and restores the canvas for the next object. Subtracting half
	    		// the width and the full height puts the bottom centre on the point. For example,
	    		// a 32x48 icon at (100,200) is drawn from (84,152).
	    		canvas.drawBitmap(bitmap, x - halfWidth, y - height, bitmapPaint);
	    		canvas.rotate(view.getRotate(), x, y);
            }
		}
	}
	
	/**
	 * Types are matched by exact, case-sensitive equality with the three constants. A null or
	 * unknown type keeps the pin.
	 */
	private Bitmap getIconToShow(CentralityObject centralityObject)
	{
		Bitmap iconToShow;
		
		iconToShow = this.icon;
		
		if(centralityObject.getType() != null && centralityObject.getType().equals(TYPE_WORKER))
			iconToShow = this.iconWorker;
		else if(centralityObject.getType() != null && centralityObject.getType().equals(TYPE_CREW))
			iconToShow = this.iconCrew;
		else if(centralityObject.getType() != null && centralityObject.getType().equals(TYPE_MARKER))
			iconToShow = this.iconMarker;
		
		return iconToShow;
	}

	/**
	 * An object whose business id is already listed is rejected with a long toast naming that id.
	 * Otherwise it is appended and the map is refreshed so it shows at once.
	 */
	public void addObject(CentralityObject object)
	{
		if(existObjectInList(object) == false)
		{
			objects.add(object);
			view.refreshMap();
		}
		else
			AccessibleToast.makeText(	view.getContext(), 
					"El objeto '" + object.getBusinessId() + "' ya se esta mostrando"
					, Toast.LENGTH_LONG) .show();
	}
	
	private boolean existObjectInList(CentralityObject object)
	{
		boolean exist = false;
		
		for(CentralityObject centralityObject : objects)
		{
			if(centralityObject.getBusinessId().equals(object.getBusinessId()))
			{
				exist = true;
				break;
			}
		}
		
		return exist;
	}
	
	/**
	 * The map is not refreshed here, so cleared objects stay visible until the next redraw.
	 */
	public void clearObjects()
	{
		objects.clear();
	}
	
	public boolean isEmptyObjects()
	{
		return (objects.isEmpty());
	}

	/**
	 * Added objects are checked before map objects, so they come first in the result. The 80-pixel
	 * cap limits the hit area even for large icons.
	 */
	public void getObjectFromPoint(PointF point, List<? super CentralityObject> objects)
	{
        int ex = (int) point.x;
        int ey = (int) point.y;
        int compare = 80;

        addObjectsToObjectFromPoint(this.objects, objects, ex, ey, compare);
        addObjectsToObjectFromPoint(this.centralityObjectsOnMap, objects, ex, ey, compare);
    }

    /**
     * An object is a hit when the tap is within one icon width horizontally and one icon height
     * vertically of the anchor point, on either side, and also closer than compare on both axes.
     * For example, a 40x50 icon with dx 30 and dy -20 is added; dx 45 fails the width test. The
     * size comes from the type-based icon even for added objects, which are drawn with the pin.
     */
    private void addObjectsToObjectFromPoint(List<CentralityObject> inputObjects, List<? super CentralityObject> outputObjects,
                                             int ex, int ey, float compare)
    {
        int width;
        int height;
        int x;
        int y;

        for (CentralityObject centralityObject : inputObjects)
        {
            Bitmap iconToShow = getIconToShow(centralityObject);
            width = iconToShow.getWidth();
            height = iconToShow.getHeight();

            x = view.getRotatedMapXForPoint(centralityObject.getLatLon().getLatitude(), centralityObject.getLatLon().getLongitude());
            y = view.getRotatedMapYForPoint(centralityObject.getLatLon().getLatitude(), centralityObject.getLatLon().getLongitude());
	
	        int dx = x - ex;
	        if (Math.abs(dx) <= width)
	        {
	            int dy = y - ey;
	            if (Math.abs(dy) <= height)
	            {
	                if (Math.max(Math.abs(dx), Math.abs(dy)) < compare)
	                {
	                    if (!outputObjects.contains(null) && !centralityObject.isContainedInList(outputObjects))
	                        outputObjects.add(centralityObject);
	                }
	            }
	        }
        }
    }

	@Override
	public boolean drawInScreenPixels()
	{
		return false;
	}

	@Override
	public String getObjectDescription(Object o)
	{
		if(o instanceof CentralityObject)
		{
			CentralityObject object = (CentralityObject) o;
			// Business id and description on separate lines.
			return object.getBusinessId() + '\n' + object.getDescription();
		}
		
		return null;
	}

	@Override
	public void collectObjectsFromPoint(PointF point, List<Object> res)
	{
		getObjectFromPoint(point, res);
	}

	@Override
	public LatLon getObjectLocation(Object o)
	{
		if(o instanceof CentralityObject)
		{
			CentralityObject object = (CentralityObject) o;
			// Returns a new LatLon built from the coordinates rather than the object's own
			// instance.
			return new LatLon(object.getLatLon().getLatitude(), object.getLatLon().getLongitude());
		}
		
		return null;
	}

	@Override
	public String getObjectName(Object o)
	{
		if(o instanceof CentralityObject)
		{
			CentralityObject object = (CentralityObject) o;
			return object.getBusinessId();
		}
		
		return null;
	}
	
	/**
	 * The "select" item is offered only when a MapActivity has been set. On click it puts
	 * business_id into that activity's intent, sets RESULT_OK, clears the special mode and
	 * finishes, which hands the id back to the activity that started it for a result. The "more
	 * info" item is added only when the HTML info is non-null, and the click checks again that it
	 * is non-empty.
	 */
	@Override
	public void populateObjectContextMenu(final Object o, ContextMenuAdapter adapter) 
	{
		if(o instanceof CentralityObject)
		{
			final CentralityObject object = (CentralityObject)o;
			
	    	if (getMapActivity() != null)
	    	{
		    	adapter.registerItem(R.string.context_menu_select_object, R.drawable.list_view_select_map_object, 
		        		new ContextMenuAdapter.OnContextMenuClick() 
		        		{
		        			@Override
				            public void onContextMenuClick(int resId, int pos, boolean isChecked, DialogInterface dialog)
				            {
		        				if(resId == R.string.context_menu_select_object)
		        				{
		        					// Return the selected object id to the caller
		        					// of the MapActivity:
		    		                Intent intent = mapActivity.getIntent();
		    		                
		    		                intent.putExtra("business_id", object.getBusinessId());
		    		                
		    		                // Set the activity result:
		    		                mapActivity.setResult(Activity.RESULT_OK, intent);
		    		                
		    		                mapActivity.setSpecialMode(null);
		    		                
		    		                mapActivity.finish();
		        				}
				            }}, 
		        		-1);
	    	}
			
		    // add menu item depending on context
	    	if(object.getHtmlInfo() != null)
	    	{
		    	adapter.registerItem(R.string.context_menu_object_more_info, R.drawable.list_view_centrality_object, 
		        		new ContextMenuAdapter.OnContextMenuClick() 
		        		{
		        			@Override
				            public void onContextMenuClick(int resId, int pos, boolean isChecked, DialogInterface dialog)
				            {
		        				if(resId == R.string.context_menu_object_more_info)
		        				{
		        					String html = object.getHtmlInfo();
		        					if(html != null && html.length() > 0)
		        					{
		        						// Create an intent to show object html info:
		        						Intent intent = new Intent(view.getContext(), ShowHtmlInfoActivity.class);
		        		                
		        		                // Add parameters bundle to intent:
		    					        Bundle bundle = new Bundle();
		    					        
		    					        // Add object info:
		    					        bundle.putString("TYPE", "object");
		    					        // Only the type tag and business id go into the bundle;
		    					        // the HTML text itself is not passed.
		    					        bundle.putString("ID", object.getBusinessId());
		    					        
		    					        intent.putExtras(bundle);
		    					        
		    					        view.getContext().startActivity(intent);
		        					}
		        				}
				            }}, 
		        		-1);
	    	}
		}
	}
	
	/**
	 * Needed before the "select" context-menu item can appear, and that item uses this activity
	 * when it finishes.
	 */
	public void setMapActivity(MapActivity mapActivity)
	{
		this.mapActivity = mapActivity;
	}
	
	public MapActivity getMapActivity()
	{
		return mapActivity;
	}
}
