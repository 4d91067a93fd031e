/*
 * Shows the online search page in a WebView. onCreate builds the page address from the
 * CENTRALITY_SEARCH_PAGE setting with no_header=1 appended, wires the back, forward, clear and
 * full-screen buttons, installs a BaseWebSearchCentralityOnlineClient that gets the back and
 * forward buttons, and loads the page through the base class. The reference point is set in
 * onResume from intent extras, the parent SearchActivity or the last map location, and is replaced
 * by locationUpdate. Dialogs still showing are dismissed on destroy.
 */
package net.norlalix.plus.activities.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zenlavan.GNATUtils;
import com.zenlavan.activities.ShowHtmlInfoActivity;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.web.BaseWebSearchCentralityOnlineClient;
import com.zenlavan.web.BaseWebViewActivity;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.osm.LatLon;
import use.net.osmand.plus.OsmandSettings;

public class SearchCentralityOnlineActivity extends BaseWebViewActivity {
    // region instance variables
    private OsmandSettings settings;
    private LatLon location;
    private String defaultURL;
    private String searchPage;

    private Button btnClearSearch, btnFullScreen;
    /**
     * Public and handed to the web view client together with this activity.
     */
    public Button btnGoBack, btnGoForward;

    private WebViewClient localWebViewClient;

    //AlertDialog
    AlertDialog onReceivedErrorDialog,alertDialog;

    private Activity activity;


    // endregion -----------------------------------------------------------------------------------

    // region Android life cycle methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = ((OsmandApplication) getApplication()).getSettings();
        activity = this;

        defaultURL = GNATUtils.getURLBase(this.settings);

        // The query string asks the page to be served without its header.
        searchPage = settings.CENTRALITY_SEARCH_PAGE.get() + "?no_header=1";

        setContentView(R.layout.search_centrality_online);

        // Must run before the client is built, since the client receives btnGoBack and
        // btnGoForward.
        initButtonsForSearchOnline();

        // region WebView
        localWebViewClient = getWebViewClient();
        localWebViewClient = new BaseWebSearchCentralityOnlineClient(activity, settings,btnGoBack,btnGoForward );
        setWebViewClient(localWebViewClient);

        useWebViewWithParams(searchPage, null, false);

        // endregion -----------------------------------------------------------------------------------
    }

    // region initButtonsForSearchOnline

    private void initButtonsForSearchOnline(){

        // webView is assigned here, before any of the listeners below that use it can fire.
        webView = (WebView) findViewById(R.id.webView);
        btnGoBack = (Button) findViewById(R.id.btnGoBack);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        })
        ;
        btnGoForward = (Button) findViewById(R.id.btnGoForward);
        btnGoForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        })
        ;

        btnClearSearch = (Button) findViewById(R.id.btnClearSearch);
        btnClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clear loads the HTML from getHtmlLogin as base64-encoded data instead of
                // reloading the search page.
                webView.loadData(getHtmlLogin(), "text/html; charset=utf-8", "base64");
            }
        });

        btnFullScreen = (Button) findViewById(R.id.btnFullScreen);
        btnFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GNATUtils.delayEnabledControl(v, 500);

                // Opens the page currently shown in ShowHtmlInfoActivity, passing TYPE by_url, the
                // URL and a title string id.
                Intent intent = new Intent(activity, ShowHtmlInfoActivity.class);
                Bundle extras = new Bundle();
                extras.putString("TYPE", "by_url");
                extras.putString("url", webView.getUrl());
                extras.putInt("title_id", R.string.centrality_search_online_desc);
                intent.putExtras(extras);

                startActivity(intent);
            }
        });

    }

    // endregion initButtonsForSearchOnline

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();

        if (intent != null) {
            // Same rule as the offline search: a pair of zeros counts as no coordinates, and the
            // fallbacks follow.
            double lat = intent.getDoubleExtra("net.norlalix.search_lat", 0);
            double lon = intent.getDoubleExtra("net.norlalix.search_lon", 0);

            if (lat != 0 || lon != 0) {
                location = new LatLon(lat, lon);
            }
        }

        if (location == null && getParent() instanceof SearchActivity) {
            location = ((SearchActivity) getParent()).getSearchPoint();
        }

        if (location == null) {
            location = settings.getLastKnownMapLocation();
        }
    }

    /**
     * Unlike the offline screen, every update is taken; a null l falls back to the parent's search
     * point, and the value is only stored and logged.
     */
    public void locationUpdate(LatLon l) {
        this.location = l;
        if (this.location == null && getParent() instanceof SearchActivity) {
            this.location = ((SearchActivity) getParent()).getSearchPoint();
        }

        Log.i("GNAT Mobile", "SearchCentralityOnline (locationUpdate): " + ((this.location!=null)?this.location.toString():"null"));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Closes dialogs that are still showing so they do not outlive the activity.
        if (onReceivedErrorDialog != null && onReceivedErrorDialog.isShowing()) {
            onReceivedErrorDialog.dismiss();
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

    }

    // endregion -----------------------------------------------------------------------------------

}
