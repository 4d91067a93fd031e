/*
 * Lets JavaScript in a WebView move the app's map. Each bridge method logs the call and stores a
 * target location in the shared settings; pinOnPoint also stores a point name. It then brings the
 * map activity to the front, where that location is shown. setExtent reduces a bounding box to its
 * midpoint and hands it to center.
 */
package com.zenlavan.web;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import net.norlalix.plus.activities.MapActivity;

import use.net.osmand.plus.OsmandSettings;

public class BaseWebAppInterface {

    Activity activity;
    OsmandSettings settings;
    WebView webView;

    public BaseWebAppInterface(Activity activity, OsmandSettings settings, WebView webView) {
        this.activity = activity;
        this.settings = settings;
        this.webView = webView;
    }

    @JavascriptInterface
    public void center(double latitude, double longitude) {
        Log.i("GNAT Mobile", "center() {" + latitude + ", " + longitude + "}");
        // The zoom is never below 15: a closer last-known zoom such as 17 is kept, while a last
        // zoom of 10 is raised to 15.
        this.settings.setMapLocationToShow(latitude, longitude, Math.max(15, this.settings.getLastKnownMapZoom()));
        MapActivity.launchMapActivityMoveToTop(activity);
    }

    @JavascriptInterface
    public void setExtent(double y1, double x1, double y2, double x2) {
        Log.i("GNAT Mobile", "setExtent() [{" + y1 + ", " + x1 + "},{" + y2 + ", " + x2 + "}]");
        // Midpoint of the box, whichever corner comes first: y1=40, y2=42 gives 40+1=41, and
        // y1=42, y2=40 gives 42-1=41.
        double latitude = y1 + (y2 - y1) / 2;
        double longitude = x1 + (x2 - x1) / 2;
        center(latitude, longitude);
    }

    @JavascriptInterface
    public void pinOnPoint(double latitude, double longitude, String pointName) {
        Log.i("GNAT Mobile", "pinOnPoint() {" + latitude + ", " + longitude + "} - " + pointName);
        this.settings.setMapLocationToShow(latitude, longitude, Math.max(15, this.settings.getLastKnownMapZoom()), pointName, pointName, webView);
        MapActivity.launchMapActivityMoveToTop(activity);
    }
}
