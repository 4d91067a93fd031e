/*
 * Stores map tile layers in the centrality_map_layer table and turns them into the forms the map
 * screen needs: CentralityMapLayer objects, TileSourceTemplate lists and a summary label. Every
 * database method gets a transaction from GNATDbHelper.beginTransaction, marks it successful only
 * if the body finishes, ends it in finally and releases the database reference. Inserting a layer
 * also checks its tile folder's .metainfo file and clears cached tiles whose template no longer
 * matches. The Runnable from getRunSelectCentralityMapLayers shows a checklist dialog whose Apply
 * button saves each layer's active flag and, on a MapActivity, refreshes the map layers.
 */
package com.zenlavan.db.table;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;
import com.zenlavan.gnatmobile5.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.norlalix.plus.activities.MapActivity;
import net.norlalix.plus.activities.MapActivityLayers;
import net.norlalix.plus.rastermaps.OsmandRasterMapsPlugin;
import net.norlalix.plus.views.OsmandMapTileView;

import use.net.osmand.map.TileSourceManager.TileSourceTemplate;
import use.net.osmand.util.Algorithms;

public class CentralityMapLayerManager {

    private GNATDbHelper gnatHelper;
    private Context context;
    private float screenDensityValue;

    public CentralityMapLayerManager(Context context) {
        this.context = context;
        // getInstance can throw the checked GNATDbHelperException; it is caught and printed here,
        // and construction goes on.
        try {
            gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
        screenDensityValue = GNATUtils.getDeviceScreenDensityValue(context);
    }

    public long insert(CentralityMapLayer cml) {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insert");
        long result = 0;
        try {

            ContentValues values = new ContentValues();
            values.put("name", cml.getName());
            values.put("display_name", cml.getDisplayName());
            values.put("url_template", cml.getUrlTemplate());
            values.put("ext", cml.getExt());
            values.put("min_zoom", cml.getMinZoom());
            values.put("max_zoom", cml.getMaxZoom());
            values.put("z_order", cml.getzOrder());
            values.put("is_base_map", cml.isBaseMap());
            values.put("is_active", cml.isActive());

            // SQLite's insert returns -1 on failure instead of throwing, and the check below
            // relies on that value.
            result = db.insert("centrality_map_layer", null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Released once the transaction has ended, before any file work on the tile folder starts.
        db.releaseReference();
        
        //Al cargar un nuevo puerto, se lee el layer y se compara su urlTemplate con la línea 2 del archivo .metainfo que tiene cada puerto. 
        //Si ésta no coincide, se borran todos los mapas viejos que existían previamente en dicha carpeta y sus subdirectorios.
        
        if(result != -1){
        	// The display name doubles as the layer's folder name under the tiles directory.
        	String folder = cml.getDisplayName();
        	String urlTemplate = cml.getUrlTemplate();
        	readPortFile(folder, urlTemplate);
        }
        return result;
    }
    
    public void readPortFile(String folder, String toCompare){
    	Log.i("GNAT Mobile", "readPortFile - folder: " + folder + " - toCompare: " + toCompare);
    	BufferedReader br = null;
        String filePath = "/sdcard/gnatmobile/tiles/" + folder + "/.metainfo";
        
        File directory = new File("/sdcard/gnatmobile/tiles/" + folder);
        File file = new File(filePath);

        // Runs before any reading or deleting, so a folder value such as "../x" that resolves
        // outside the tiles directory returns without touching files.
        if (!isInsideFolder(new File("/sdcard/gnatmobile/tiles"), directory)) {
            Log.w("GNAT Mobile", "readPortFile - folder fuera del directorio de tiles: " + folder);
            return;
        }

        int lineNumber = 1;
        StringBuilder stringBuilder = new StringBuilder();
        
        try {
		    br = new BufferedReader(new FileReader(file));
		    String line;
		
		    while ((line = br.readLine()) != null) {
		        if(lineNumber == 2){
		        	stringBuilder.append(line);
		        	break;
		        }
		        lineNumber++; 
		    }
		    
		    br.close();
		
		} catch (IOException ex) {
			// A missing or unreadable .metainfo is only logged, and execution falls through to the
			// comparison with whatever was read.
			Log.w("GNAT Mobile", "IOException: " + ex);
		}
        
        if(!toCompare.equals(stringBuilder.toString())){//Comparo los string, si son diferentes se borran todos los mapas del {Port} seleccionado.
        	if(Algorithms.removeAllFiles(directory)){//Borro los archivos
				Log.i("GNAT Mobile", "Directorio: " + directory + " borrado");
			}
        }

    }

    /**
     * Resolves both paths canonically, which collapses ".." and symbolic links, and appends a
     * separator to the base so a sibling such as tiles2 does not pass as inside tiles. The base
     * itself also fails, since its path lacks the trailing separator, and any IOException during
     * resolution counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the row whose name matches and returns how many rows went, 0 if none; tile files on
     * disk are not touched.
     */
    public int delete(CentralityMapLayer obj) {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "delete");
        int result = 0;

        try {
            String whereClause = "name = ?";
            String[] whereArgs = {obj.getName()};
            result = db.delete("centrality_map_layer", whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return result;
    }

    /**
     * Rewrites every column except name, which serves as the key; returns the number of rows
     * changed, so 0 means no layer had that name.
     */
    public int update(CentralityMapLayer obj) {
        int result = 0;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "update");
        try {
            ContentValues cv = new ContentValues();
            cv.put("display_name", obj.getDisplayName());
            cv.put("url_template", obj.getUrlTemplate());
            cv.put("ext", obj.getExt());
            cv.put("min_zoom", obj.getMinZoom());
            cv.put("max_zoom", obj.getMaxZoom());
            cv.put("z_order", obj.getzOrder());
            cv.put("is_base_map", obj.isBaseMap());
            cv.put("is_active", obj.isActive());

            String whereClause = "name = ?";
            String[] whereArgs = {obj.getName()};
            result = db.update("centrality_map_layer", cv, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return result;
    }

    /**
     * Empties the table with no where clause; tile folders on disk stay.
     */
    public void deleteAllLayers() {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "deleteAllLayers");

        try {
            db.delete("centrality_map_layer", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
    }

    /**
     * Returns null when no row has that name. The SELECT column order fixes the cursor indexes 0
     * to 7 that feed the constructor, so adding or reordering columns means changing both
     * together. Each flag is true only when stored as exactly 1.
     */
    public CentralityMapLayer getLayer(String layerName) {
        CentralityMapLayer obj = null;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getLayer");
        try {
            String sql = "SELECT display_name, url_template, ext, min_zoom, max_zoom, ";
            sql += " z_order, is_base_map, is_active";
            sql += " FROM centrality_map_layer WHERE name = ?";
            String[] params = {layerName};
            Cursor cur = db.rawQuery(sql, params);
            if (cur.moveToFirst()) {
                obj = new CentralityMapLayer(
                        layerName,
                        cur.getString(0),
                        cur.getString(1),
                        cur.getString(2),
                        cur.getInt(3),
                        cur.getInt(4),
                        cur.getInt(5),
                        cur.getInt(6) == 1,
                        cur.getInt(7) == 1);
            }
            cur.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return obj;
    }

    public List<CentralityMapLayer> getListAllLayersCentralityMapLayer() {
        return getListAllCentralityMapLayer(null);
    }

    public List<CentralityMapLayer> getListAllBaseMapCentralityMapLayer() {
        return getListAllCentralityMapLayer(true);
    }

    public List<CentralityMapLayer> getListAllOverlayCentralityMapLayer() {
        return getListAllCentralityMapLayer(false);
    }

    /**
     * The Boolean has three states: null lists every layer, true only base maps, false only
     * overlays. The last two bind "1" or "0" to match how the flags are stored. The query fetches
     * only names and then calls getLayer for each, so n layers cost n+1 queries; an empty table
     * gives an empty list.
     */
    public List<CentralityMapLayer> getListAllCentralityMapLayer(Boolean isBaseMap) {
        List<CentralityMapLayer> result = new ArrayList<CentralityMapLayer>();
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getListAllCentralityMapLayer");

        try {
            String sql = "SELECT name FROM centrality_map_layer";
            String[] params = null;
            if (isBaseMap != null) {
                sql += " WHERE is_base_map = ?";
                params = (isBaseMap == true) ? new String[]{"1"} : new String[]{"0"};
            }
            Cursor cur = db.rawQuery(sql, params);
            if (cur.moveToFirst()) {
                do {
                    result.add(getLayer(cur.getString(0)));
                } while (cur.moveToNext());
            }
            cur.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return result;
    }

    public List<TileSourceTemplate> getAllLayersListTileSourceTemplate() {
        return getLayersListTileSourceTemplate(null);
    }

    public List<TileSourceTemplate> getAllBaseMapMapLayersListTileSourceTemplate() {
        return getLayersListTileSourceTemplate(true);
    }

    public List<TileSourceTemplate> getAllOverlayMapLayersListTileSourceTemplate() {
        return getLayersListTileSourceTemplate(false);
    }

    /**
     * Uses the same filter as getListAllCentralityMapLayer, but turns each layer into a
     * TileSourceTemplate from its display name, URL template, extension and zoom limits; the last
     * three arguments are the same for every layer.
     */
    private List<TileSourceTemplate> getLayersListTileSourceTemplate(Boolean isBaseMap) {
        List<TileSourceTemplate> result = new ArrayList<TileSourceTemplate>();
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getLayersListTileSourceTemplate");

        try {
            String sql = "SELECT name FROM centrality_map_layer";
            String[] params = null;
            if (isBaseMap != null) {
                sql += " WHERE is_base_map = ?";
                params = (isBaseMap == true) ? new String[]{"1"} : new String[]{"0"};
            }
            Cursor cur = db.rawQuery(sql, params);
            if (cur.moveToFirst()) {
                do {
                    CentralityMapLayer cml = getLayer(cur.getString(0));
                    TileSourceTemplate tst = new TileSourceTemplate(
                            cml.getDisplayName(),
                            cml.getUrlTemplate(),
                            cml.getExt(),
                            cml.getMaxZoom(),
                            cml.getMinZoom(),
                            256, 16, 18000);
                    result.add(tst);
                } while (cur.moveToNext());
            }
            cur.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return result;
    }
    
    /**
     * Writes only is_active for the layer's name and leaves the other columns as they are; the
     * dialog's Apply button calls it once per layer.
     */
    public void setLayerUpdateActiveData(CentralityMapLayer layer) {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "setLayerUpdateActiveData");
        
        try {
            ContentValues cv = new ContentValues();
            cv.put("is_active", layer.isActive());
            String whereClause = "name = ?";
            String[] whereArgs = {layer.getName()};
            db.update("centrality_map_layer", cv, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
    }

    /**
     * Nothing is built until run() is called; the plugin, list and view are captured as finals so
     * the dialog listeners can use them later.
     */
    public Runnable getRunSelectCentralityMapLayers(
            final OsmandRasterMapsPlugin mapsPlugin,
            final List<CentralityMapLayer> listCentralityMapLayers,
            final OsmandMapTileView mapView) {

        return new Runnable() {
            public void run() {

                List<String> listNames = new ArrayList<String>();
                List<String> listDisplayNames = new ArrayList<String>();
                List<Boolean> listEnabled = new ArrayList<Boolean>();
                // The three lists stay index-aligned with listCentralityMapLayers, which lets a
                // checkbox index map straight back to a layer.
                for (int i = 0; i < listCentralityMapLayers.size(); i++) {
                    listNames.add(listCentralityMapLayers.get(i).getName());
                    listDisplayNames.add(listCentralityMapLayers.get(i).getDisplayName());
                    listEnabled.add(listCentralityMapLayers.get(i).isActive());
                }

                // Starts as each layer's current active state; the checkbox listener edits this
                // array in place, and only Apply copies it into the layers.
                final boolean[] selectedItems = GNATUtils.toPrimitiveArray(listEnabled);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                		context, 
                		R.style.CustomRoundAlertDialog
                		);
                builder.setTitle(R.string.centrality_layers);
                // Not cancelable, so Back and taps outside do not close it; the user has to pick a
                // button.
                builder.setCancelable(false);
                if (listDisplayNames.size() > 0) {

                    builder.setMultiChoiceItems(
                            listDisplayNames.toArray(new CharSequence[listDisplayNames.size()]),
                            selectedItems,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean checked) {
                                    selectedItems[which] = checked;
                                }
                            });

                    builder.setPositiveButton(context.getText(R.string.default_buttons_apply),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "getRunSelectCentralityMapLayers");
                                    try {
                                        // Index i in selectedItems matches layer i because both
                                        // were built from the list in order. Each flag is set in
                                        // memory and saved through setLayerUpdateActiveData,
                                        // inside the outer transaction opened above.
                                        for (int i = 0; i < listCentralityMapLayers.size(); i++) {
                                        	listCentralityMapLayers.get(i).setActive(selectedItems[i]);
                                        	setLayerUpdateActiveData(listCentralityMapLayers.get(i));
                                        }
                                        db.setTransactionSuccessful();
                                    } finally {
                                        db.endTransaction();
                                    }
                                    db.releaseReference();
                                    
                                    // Map layers are refreshed only when the context is a
                                    // MapActivity; in any other context only the database and the
                                    // layer objects change.
                                    if (context instanceof MapActivity) {
                            			MapActivityLayers mapLayer = ((MapActivity) context).getMapLayers();
                            	        mapsPlugin.updateMapLayers(mapView, null, mapLayer);
                                    }

                                }
                            });

                    // Cancel closes without writing, so the layer objects and the database keep
                    // their old flags and the edited array is dropped.
                    builder.setNeutralButton(context.getText(R.string.default_buttons_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();

                    // The buttons are looked up after show(), once the dialog has created them;
                    // both get the same weight so they split the row evenly.
                    Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button neutralButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
                    lp.setMargins(0, 0, 0, 0);
                    positiveButton.setLayoutParams(lp);
                    neutralButton.setLayoutParams(lp);

                } else {
                    // With no layers, a plain message with a single OK button replaces the
                    // checklist, and that button is stretched to full width.
                    builder.setMessage(R.string.not_has_found_centrality_layers);
                    builder.setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                    Button neutralButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, 0, 0);
                    neutralButton.setLayoutParams(lp);
                }
            }
        };
    }

    /**
     * Builds a label such as "Capas: (2) A, B" from all display names: GROUP_CONCAT joins them
     * with commas and each comma is then widened to ", ". The aggregate query always returns one
     * row; on an empty table the count is 0 and the concatenation is null, so the fixed "Capas:
     * (0)" text is used and replace is never called on null.
     */
    public String getWebMapLayersToDisplay() {
        String result = "";
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getWebMapLayersToDisplay");
        try {

            String sql = "SELECT GROUP_CONCAT(display_name) AS layers, count(1) AS total FROM centrality_map_layer";
            Cursor cur = db.rawQuery(sql, null);
            if (cur.moveToFirst()) {
                String dbLayers = cur.getString(0);
                int cantLayers = cur.getInt(1);
                result = cantLayers != 0 ? "Capas: ("+cantLayers+") "+dbLayers.replace(",", ", ") : "Capas: (0)";
            }

            cur.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
            // Unlike the other methods, this one also closes the database after releasing its
            // reference.
            db.close();
        }
        return result;
    }
}
