/*
 * WebView client for pages with back and forward buttons. After each page load it enables each
 * button only when the WebView has history in that direction. It inherits the SSL and load-error
 * dialogs from BaseWebViewClient.
 */
package com.zenlavan.web;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Button;

import use.net.osmand.plus.OsmandSettings;

public class BaseWebSearchCentralityOnlineClient extends BaseWebViewClient {

    Button btnGoBack;
    Button btnGoForward;

    public BaseWebSearchCentralityOnlineClient(Activity activity, OsmandSettings settings, Button btnGoBack, Button btnGoForward) {
        super(activity, settings);
        this.btnGoBack = btnGoBack;
        this.btnGoForward = btnGoForward;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // If either button is null, neither is updated.
        if (btnGoBack != null && btnGoForward != null) {
            this.btnGoBack.setEnabled((view.canGoBack()) ? true : false);
            this.btnGoForward.setEnabled((view.canGoForward()) ? true : false);
        }
    }
}
