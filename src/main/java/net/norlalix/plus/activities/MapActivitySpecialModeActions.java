/*
 * Replaces the map's normal actions while the activity runs in a special mode where the user only
 * picks something for the caller. A context-menu point reaches contextMenuPoint. In lat/lon mode
 * the coordinates go straight back as the activity result. In object-selection mode a menu offers
 * a lookup of stored objects near the point, a clearing action and any items plugins add. Checking
 * exactly one nearby object returns its business_id. The options menu stays disabled throughout.
 */
package net.norlalix.plus.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavan.CentralityObjectOnMapManager;
import com.zenlavan.gnatmobile5.R;

import java.util.ArrayList;
import java.util.List;

import net.norlalix.plus.ContextMenuAdapter;
import net.norlalix.plus.OsmandPlugin;

import use.net.osmand.plus.OsmandSettings;
import use.net.osmand.plus.routing.RoutingHelper;

public class MapActivitySpecialModeActions extends MapActivityActions {
	private final MapActivity mapActivity;
	private OsmandSettings settings;
	private RoutingHelper routingHelper;
	
	public MapActivitySpecialModeActions(MapActivity activity) {
		super(activity);
		mapActivity = activity;
		// Settings are read once at construction and later turn on the object layer when objects
		// are picked.
		settings = mapActivity.getMyApplication().getSettings();
		routingHelper = mapActivity.getMyApplication().getRoutingHelper();
	}

	@Override
	public void contextMenuPoint(final double latitude, final double longitude, final ContextMenuAdapter exisItens, Object selectedObj){	
		// The point is written as extras on the activity's own launching intent and special mode
		// is cleared, so the caller receives RESULT_OK with those extras once the activity
		// finishes.
		if (mapActivity.isInGettingLatLonMode()) {
			Intent intent = mapActivity.getIntent();
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			mapActivity.setResult(Activity.RESULT_OK, intent);
			mapActivity.setSpecialMode(null);
			mapActivity.finish();
		} else if (mapActivity.isInSelectionObjectMode()) {
			final ContextMenuAdapter adapter;
			// Items the caller already registered are reused, so the fixed entries below come
			// after them; with null a fresh adapter is made.
			if (exisItens != null) {
				adapter = exisItens;
			} else {
				adapter = new ContextMenuAdapter(mapActivity);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mapActivity, R.style.CustomRoundAlertDialog);
		
			adapter.registerItem(R.string.context_menu_item_we_have_here, R.drawable.list_view_search_near_here);
			// The clear entry is offered only while the centrality layer holds objects.
			if(!mapActivity.getMapLayers().getCentralityObjectLayer().isEmptyObjects()){
				adapter.registerItem(R.string.context_menu_clean_objects, R.drawable.list_context_menu_delete);
			}
			// Plugins add their items to the same adapter before the names are read for the list.
			OsmandPlugin.registerMapContextMenu(mapActivity, latitude, longitude, adapter, selectedObj);
			builder.setAdapter(new ArrayAdapter<String>(mapActivity, R.layout.layers_list_activity_item, androidx.media.R.id.title, adapter.getItemNames()) {
						// Each row shows the item's label and icon. An image id of 0 gets a
						// transparent placeholder so labels stay aligned, and the checkbox is
						// hidden because this is a plain action list.
						public View getView(final int position, View convertView, final ViewGroup parent) {
							View view = super.getView(position, convertView, parent);
							TextView tv = ((TextView) view.findViewById(androidx.media.R.id.title));
							String itemName = adapter.getItemName(position);
							tv.setText(itemName);
							if (adapter.getImageId(position) != 0) {
								tv.setCompoundDrawablesWithIntrinsicBounds(adapter.getImageId(position), 0, 0, 0);
							} else {
								tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_activities_transparent, 0, 0, 0);
							}
							((CheckBox)view.findViewById(R.id.check_item)).setVisibility(View.GONE);
							return view;
						}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int resId = adapter.getItemId(which);
					// A handler supplied with an item takes priority; the two built-in entries are
					// matched by string resource id only when there is none.
					ContextMenuAdapter.OnContextMenuClick click = adapter.getClickAdapter(which);
					if (click != null) {
						click.onContextMenuClick(resId, which, false, dialog);
					} else if (resId == R.string.context_menu_item_we_have_here) {
						CentralityObjectOnMapManager tdbManager = new CentralityObjectOnMapManager(mapActivity);
						
						List<Integer> idsObj = new ArrayList<Integer>();
						List<String> bidsObj = new ArrayList<String>();
						List<CharSequence> descsObj = new ArrayList<CharSequence>();
						List<Integer> selectedObjects = new ArrayList<Integer>();
						// Rows near the point fill parallel lists indexed by dialog position, so
						// checklist entry i maps to idsObj.get(i) and bidsObj.get(i).
						Cursor dbc = tdbManager.getWeHaveHereDBCursor(latitude, longitude,0.0001);
						if (dbc.moveToFirst()) {
							do {
								idsObj.add(dbc.getInt(dbc.getColumnIndex("rowid")));
								bidsObj.add(dbc.getString(dbc.getColumnIndex("business_id")));
								String tdType = dbc.getString(dbc.getColumnIndex("type"));
								// For example business_id B7, type shop and description corner
								// give "B7(shop): corner"; a type that is null, the text "null" or
								// empty gives "B7: corner".
								String descO = dbc.getString(dbc.getColumnIndex("business_id"))
									+ ((tdType != null && 
											!tdType.equals("null") && 
											tdType.length() > 0)?"(" + tdType + ")":"")+": "
											+dbc.getString(dbc.getColumnIndex("description"));
								
								descsObj.add(descO);
							} while (dbc.moveToNext());
						}
						selectedObjects.clear();
						dbc.close();	
						AlertDialog.Builder builder =new AlertDialog.Builder(mapActivity, R.style.CustomRoundAlertDialog);
						builder.setTitle(R.string.we_have_here);
						
						if(descsObj.size() > 0){
							builder.setMultiChoiceItems(descsObj.toArray(new CharSequence[descsObj.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog, int which, boolean isChecked) {
									// Removing by Integer value rather than int index drops the
									// unchecked position: unchecking entry 2 removes the value 2,
									// not whatever sits at index 2.
									if (isChecked) selectedObjects.add(which);
									else selectedObjects.remove(Integer.valueOf(which));
								}
							});
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Only a single selection is returned to the caller
									if(selectedObjects.size() == 1){
										Intent intent = mapActivity.getIntent();
										intent.putExtra("business_id", bidsObj.get(selectedObjects.get(0)));
										mapActivity.setResult(Activity.RESULT_OK, intent);
										mapActivity.setSpecialMode(null);
										mapActivity.finish();
									}									
									// Whatever the count, the layer is bound to this activity and
									// the checked positions go to the manager. With one or more
									// checked, the object layer is also switched on and the map
									// redrawn.
									mapActivity.getMapLayers().getCentralityObjectLayer().setMapActivity(mapActivity);
									if(selectedObjects.size() > 0){
										settings.SHOW_CENTRALITY_OBJECTS.set(true);
										mapActivity.getMapLayers().updateLayers(mapActivity.getMapView());
										mapActivity.getMapView().refreshMap();
									}
									tdbManager.addSelectedObjectInCentralityObjectLayer(selectedObjects, bidsObj, idsObj, mapActivity);
									dialog.cancel();
								}
							});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
								}
							});
						}else{
							// With nothing found, only a message and an OK button are shown, so
							// there is nothing to select.
							builder.setMessage("No se encontraron objetos cerca.");
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
						}
						builder.show();

					} else if (resId == R.string.context_menu_clean_objects) {
						// Empties the object layer and redraws so the removed objects disappear at
						// once.
						mapActivity.getMapLayers().getCentralityObjectLayer().clearObjects();
						mapActivity.refreshMap();
					}
				}
				
			});
					
			// The menu is built and shown only in selection mode; in any other mode a context-menu
			// point does nothing.
			AlertDialog alert = builder.create();
			alert.show();
		}		
	}

	@Override
	public void contextMenuPoint(double latitude, double longitude) {
		// This overload has no prior items and no selected object, so a fresh adapter is used.
		contextMenuPoint(latitude, longitude, null, null);
	}

	/**
	 * Left empty so the base class's menu preparation does not run in special mode.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu optionsMenu) {
	}


	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		//blokea la función de los menu items
		Toast.makeText(mapActivity, "Función bloqueada. Seleccione un punto.", Toast.LENGTH_SHORT).show();
		// On Android, returning false here keeps the options menu from being shown.
		return false;
	}
	
	/**
	 * Returning false reports every item as unhandled, so no menu action runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//blokea las opciones del menu
		return false;
	}
	
	
}
