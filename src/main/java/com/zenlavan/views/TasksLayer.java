/*
 * Draws a map marker for each task point held by the task manager, choosing the icon by the task's
 * state and schedule and overlaying a colored square when the task has a tag color. It also finds
 * tasks near a screen point, which serves both the tap toast and the map's context menu, whose
 * open entry launches the task's form. initLayer must run before drawing or hit testing, because
 * it sets the map view, the task manager and the icons that the other methods read.
 */
package com.zenlavan.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.activities.FormDataActivity;
import com.zenlavan.gnatmobile5.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.norlalix.access.AccessibleToast;
import net.norlalix.plus.ContextMenuAdapter;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.views.ContextMenuLayer;
import net.norlalix.plus.views.OsmandMapLayer;
import net.norlalix.plus.views.OsmandMapTileView;

import use.net.osmand.osm.LatLon;
import use.net.osmand.plus.OsmandSettings;

public class TasksLayer extends OsmandMapLayer implements ContextMenuLayer.IContextMenuProvider {

	private OsmandMapTileView view;
	private Paint paint;
	private Bitmap taskIcon;
	private Bitmap scheduledTaskIcon;
	private Bitmap completedTaskIcon;
	/**
	 * Below zoom level 6 no task markers are drawn.
	 */
	private static final int startZoom = 6;
	private TaskManager taskMgr;
	private MapActivity activity;
	private DisplayMetrics dm;
	private OsmandSettings settings;

	public TasksLayer(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void initLayer(OsmandMapTileView view) {
		this.view = view;
		dm = new DisplayMetrics();
		WindowManager wmgr = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
		wmgr.getDefaultDisplay().getMetrics(dm);
		settings = ((OsmandApplication) activity.getApplicationContext()).getSettings();

		// The same Paint draws the icons and is later changed by writeSymbolOnTaskIcon.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		taskMgr = view.getApplication().getTaskManager();
		taskIcon = BitmapFactory.decodeResource(view.getResources(), R.drawable.poi_task);
		scheduledTaskIcon = BitmapFactory.decodeResource(view.getResources(), R.drawable.poi_scheduled_task);
		completedTaskIcon = BitmapFactory.decodeResource(view.getResources(), R.drawable.poi_completed_task);
	}

	@Override
	public void destroyLayer() {
	}

	@Override
	public boolean drawInScreenPixels() {
		return false;
	}

	@Override
	public void onDraw(Canvas canvas, RectF latLonBounds, RectF tilesRect, DrawSettings settings) {
		if (view.getZoom() < startZoom) {
			return;
		}
		Iterator<TaskPoint> tasksPoints = taskMgr.getTaskPoints().iterator();
		TaskPoint task;
		int iconSizePixels = 0;
		double cLat;
		double cLon;

		while (tasksPoints.hasNext()) {
			task = tasksPoints.next();
			cLat = task.getLatitude();
			cLon = task.getLongitude();
			int x = view.getMapXForPoint(cLon);
			int y = view.getMapYForPoint(cLat);

			if (view.isPointOnTheRotatedMap(cLat, cLon)) {

				// Every icon is placed using taskIcon's size, anchored bottom-center on the point;
				// a 64x64 icon at (200, 300) is drawn from (168, 236).
				iconSizePixels = taskIcon.getHeight();
				int w = taskIcon.getWidth() / 2;

				// The canvas is turned against the map rotation around the point so the icon stays
				// upright, and is turned back afterwards.
				canvas.rotate(-view.getRotate(), x, y);
				// Tasks in state "pre_completed" get the completed icon; others get the scheduled
				// icon if a scheduled begin is set.
				if (task.getState().equals("pre_completed")) {
					canvas.drawBitmap(completedTaskIcon, x - w, y - iconSizePixels, paint);
				} else {
					canvas.drawBitmap(task.getScheduledBegin() != null ? scheduledTaskIcon : taskIcon, x - w,
							y - iconSizePixels, paint);
				}
				String color = taskMgr.getTagColorForTask(task.getId());
				if (color != null && !color.equals("")) {
					// Color.parseColor throws IllegalArgumentException for an unknown color
					// string; catching it lets the canvas rotation be restored and the other tasks
					// still be drawn.
					try {
						canvas = writeSymbolOnTaskIcon(canvas, x - w, y - iconSizePixels, paint, color);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				canvas.rotate(view.getRotate(), x, y);
			}

		}
	}

	/**
	 * Draws a filled square glyph in the tag color, then a white outline of it, at a fixed offset
	 * from the icon's top-left corner.
	 */
	private Canvas writeSymbolOnTaskIcon(Canvas canvas, float x, float y, Paint paint, String color) {
		paint.setTextSize(35);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor(color));
		canvas.drawText("\u25a0", x + 45, y + 30, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		canvas.drawText("\u25a0", x + 45, y + 30, paint);
		return canvas;
	}

	/**
	 * No tasks are returned while the activity is picking a location, selecting an object or only
	 * showing the map.
	 */
	public void getTaskFromPoint(PointF point, List<? super TaskPoint> res) {
		if (activity.isInGettingLatLonMode() || activity.isInSelectionObjectMode() || activity.isInOnlyShowMode()) {
			return;
		}
		int ex = (int) point.x;
		int ey = (int) point.y;
		int initW = taskIcon.getWidth();
		int initH = taskIcon.getHeight();
		Iterator<TaskPoint> tasksPoints = taskMgr.getTaskPoints().iterator();
		TaskPoint task;

		while (tasksPoints.hasNext()) {
			task = tasksPoints.next();
			int x = view.getRotatedMapXForPoint(task.getLatitude(), task.getLongitude());
			int y = view.getRotatedMapYForPoint(task.getLatitude(), task.getLongitude());
			// A task is hit when the point lies within twice the icon's width and height and its
			// larger axis distance is under 80 pixels; with a 40x50 icon, an offset of (10, 90)
			// passes the box test but fails because 90 is at least 80.
			if (Math.abs(x - ex) <= 2 * initW && Math.abs(y - ey) <= 2 * initH) {
				float rq = Math.max(Math.abs(x - ex), Math.abs(y - ey));
				if (rq < 80) {
					res.add(task);
				}
			}

		}
	}

	@Override
	public boolean onSingleTap(PointF point) {

		List<TaskPoint> taskPointList = new ArrayList<TaskPoint>();
		getTaskFromPoint(point, taskPointList);
		// Returning true consumes the tap only when a task was hit; the toast lists each hit
		// task's name, separated by blank lines.
		boolean res = !taskPointList.isEmpty();

		if (res) {
			int i = 0;
			StringBuilder bs = new StringBuilder();

			for (TaskPoint t : taskPointList) {
				if (i++ > 0) {
					bs.append("\n\n");
				}
				bs.append(getObjectName(t));
			}
			AccessibleToast.makeText(view.getContext(), bs.toString(), Toast.LENGTH_LONG).show();
		}
		return res;
	}

	@Override
	public boolean onLongPressEvent(PointF point) {
		return false;
	}

	@Override
	public String getObjectDescription(Object o) {
		if (o instanceof TaskPoint) {
			return ((TaskPoint) o).getDescriptionToMap(view.getContext());
		}
		return null;
	}

	@Override
	public String getObjectName(Object o) {
		if (o instanceof TaskPoint) {
			// Names take the form task type display name, " : ", then business id.
			return ((TaskPoint) o).getTaskTypeDisplayName() + " : " + ((TaskPoint) o).getBusinessId();
		}
		return null;
	}

	@Override
	public void collectObjectsFromPoint(PointF point, List<Object> objects) {
		// Uses the same hit test as a single tap, including its mode checks.
		getTaskFromPoint(point, objects);
	}

	@Override
	public LatLon getObjectLocation(Object o) {
		if (o instanceof TaskPoint) {
			TaskPoint t = (TaskPoint) o;
			return new LatLon(t.getLatitude(), t.getLongitude());
		}
		return null;
	}

	@Override
	public void populateObjectContextMenu(Object o, ContextMenuAdapter adapter) {
		if (o instanceof TaskPoint) {
			final TaskPoint t = (TaskPoint) o;

			adapter.registerItem(R.string.tasks_context_menu_open, R.drawable.list_activities_tasks,
					new ContextMenuAdapter.OnContextMenuClick() {
						@Override
						public void onContextMenuClick(int resId, int pos, boolean isChecked, DialogInterface dialog) {
							if (resId == R.string.tasks_context_menu_open) {
								// The task may have been removed after the menu was built; in that
								// case a message is shown and the manager's cached task is cleared
								// instead of opening the form.
								if (taskMgr.existsTaskById(t.getId())) {
									Intent intent = new Intent(view.getContext(), FormDataActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("access_from", "task");
									// The record id comes from the task itself or, failing that,
									// from a lookup by business id; if the lookup throws
									// ParseException, the form is still started without an ID.
									if (t.getRecord() != null) {
										bundle.putLong("ID", t.getRecord().getId());
									} else {
										try {
											bundle.putLong("ID",
													taskMgr.getTaskByBusinessId(t.getBusinessId()).getRecord().getId());
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
									intent.putExtras(bundle);
									view.getContext().startActivity(intent);
								} else {
									Toast.makeText(view.getContext(), "La tarea ya no existe.", Toast.LENGTH_LONG)
											.show();
									taskMgr.clearCachedTask();
								}
							}
						}
					}, -1);
		}
	}
}
