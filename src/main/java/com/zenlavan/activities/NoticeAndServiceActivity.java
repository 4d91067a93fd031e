/*
 * Opens a page in the shared web-view base activity: the "message_page" extra when present,
 * otherwise the notification history page from settings. Back is intercepted by asking the loaded
 * page whether its notice dialog is visible before closing.
 */
package com.zenlavan.activities;

import android.os.Bundle;

import com.zenlavan.web.BaseWebViewActivity;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

public class NoticeAndServiceActivity extends BaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OsmandSettings settings = ((OsmandApplication) getApplication()).getSettings();

        Bundle extras = getIntent().getExtras();
        // Null extras or a missing key both fall back to the settings page.
        if (extras != null && extras.containsKey("message_page")) {
            useWebViewWithParams(extras.getString("message_page"), null, false);
        } else {
            useWebViewWithParams(settings.CENTRALITY_NOTIFICATION_HISTORY_PAGE.get(), null, false);
        }
    }

    @Override
    public void onBackPressed() {
        String javascript = "var div = document.getElementById('notice-dialog');" +
                "var visibility = window.getComputedStyle(div).getPropertyValue('visibility');" +
                "visibility;";

        // evaluateJavascript hands back the script's last expression JSON-encoded, so a visible
        // result arrives with its quotes, as "\"visible\"".
        webView.evaluateJavascript(javascript, s -> {
            // While the page's dialog is visible, back does nothing at this level.
            if (!s.equals("\"visible\"")) {
                finish(); // The back button will be overrode only when the dialog is visible.
            }
        });
    }
}
