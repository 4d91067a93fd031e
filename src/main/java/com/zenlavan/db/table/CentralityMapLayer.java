/*
 * Holds one map tile layer's settings as stored in the centrality_map_layer table, plus two
 * runtime attachments, a ListPreference and a MapTileLayer. CentralityMapLayerManager builds
 * instances from database rows and writes their fields back. The tile layer object exists only
 * after createLayer is called or one is passed in through the setter.
 */
package com.zenlavan.db.table;

import android.preference.ListPreference;

import net.norlalix.plus.views.MapTileLayer;

public class CentralityMapLayer {

    /**
     * Acts as the row key: the manager's update, delete and getLayer match rows on this name, so
     * renaming an object and then updating it targets the row with the new name.
     */
    private String name;
    private String displayName;
    private String urlTemplate;
    private String ext;
    private int minZoom;
    private int maxZoom;
    private int zOrder;
    /**
     * Stored as 1 or 0; the manager's list queries filter on it to separate base maps from
     * overlays.
     */
    private boolean isBaseMap;
    private boolean isActive;

    private ListPreference preference;

    /**
     * Static and not final, so one value is shared by every layer and any code can change it.
     */
    public static int TRANSPARENCY = 255;

    /**
     * Stays null until createLayer or setMapTileLayer runs, so getMapTileLayer can return null
     * before then.
     */
    private MapTileLayer mapTileLayer;

    public CentralityMapLayer(String name, String displayName, String urlTemplate, String ext,
                              int minZoom, int maxZoom, int zOrder, boolean isBaseMap, boolean isActive) {

        this.name = name;
        this.displayName = displayName;
        this.urlTemplate = urlTemplate;
        this.ext = ext;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.zOrder = zOrder;
        this.isBaseMap = isBaseMap;
        this.isActive = isActive;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUrlTemplate() {
        return this.urlTemplate;
    }

    public void setUrlTemplate(String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }

    public String getExt() {
        return this.ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public int getMinZoom() {
        return this.minZoom;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public int getMaxZoom() {
        return this.maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public int getzOrder() {
        return this.zOrder;
    }

    public void setzOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public boolean isBaseMap() {
        return this.isBaseMap;
    }

    public void setBaseMap(boolean isBaseMap) {
        this.isBaseMap = isBaseMap;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * Each call replaces any existing tile layer with a new one.
     */
    public void createLayer() {
        mapTileLayer = new MapTileLayer(false);
    }

    public MapTileLayer getMapTileLayer() {
        return mapTileLayer;
    }

    public void setMapTileLayer(MapTileLayer mapTileLayer) {
        this.mapTileLayer = mapTileLayer;
    }

    public ListPreference getListPreference() {
        return preference;
    }

    public void setListPreference(ListPreference preference) {
        this.preference = preference;
    }
}
