/*
 * Holds one map marker: a business id, a position, a type, a description, HTML info and an
 * is-remote flag, with plain getters and setters. Two objects count as the same marker in
 * isContainedInList when their business ids are equal, and no other field is compared.
 */
package com.zenlavan;

import java.util.Iterator;
import java.util.List;

import use.net.osmand.osm.LatLon;

public class CentralityObject {

    private String businessId;
    private LatLon latLon;
    private String type;
    private String description;
    private String htmlInfo;
    /**
     * The map manager stores this flag in the is_remote column as 1 or 0.
     */
    private boolean isRemote;

    /*---------- constructor ----------*/
    public CentralityObject(String businessId, LatLon latLon, String type, String description, String htmlInfo, boolean isRemote) {
        this.businessId = businessId;
        this.latLon = latLon;
        this.type = type;
        this.description = description;
        this.htmlInfo = htmlInfo;
        this.isRemote = isRemote;
    }

    /*---------- getters and setters ----------*/
    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public LatLon getLatLon() {
        return latLon;
    }

    public void setLatLon(LatLon latLon) {
        this.latLon = latLon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHtmlInfo() {
        return htmlInfo;
    }

    public void setHtmlInfo(String htmlInfo) {
        this.htmlInfo = htmlInfo;
    }

    public boolean isRemote() {
        return isRemote;
    }

    public void setIsRemote(boolean remote) {
        isRemote = remote;
    }

    @Override
    public String toString() {
        return "CentralityObject [businessId=" + businessId + ", latLon=" + latLon + ", type=" + type
               + ", description=" + description + ", htmlInfo=" + htmlInfo + ", isRemote=" + isRemote + "]";
    }

    /*---------- utils ----------*/
    public boolean isContainedInList(List<? super CentralityObject> list) {
        // Walks the list and stops at the first element with an equal business id; an empty list
        // gives false.
        Iterator<? super CentralityObject> it = list.iterator();
        while (it.hasNext()) {
            // Each element is cast to CentralityObject, so an element of another type throws
            // ClassCastException. A null business id on this object throws NullPointerException.
            if (getBusinessId().equals(((CentralityObject) it.next()).getBusinessId())) {
                return true;
            }
        }
        return false;
    }
}
