/*
 * Activity hosting a WebView that shows one of two things: supplied HTML resolved against the
 * app's assets, or a self-submitting form that posts the stored credentials to a path under the
 * configured base URL. onCreate must run first, since it sets the layout, the settings and
 * defaultURL. Callers then call useWebViewWithParams, which prepares the content and calls
 * initWebView to wire the JavaScript bridge, clients, downloads, title bar and progress bar, then
 * load. A subclass named SearchCentralityOnlineActivity supplies its own client through
 * setWebViewClient.
 */
package com.zenlavan.web;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavan.DownloadDocummentFromURL;
import com.zenlavan.GNATUtils;
import com.zenlavan.gnatmobile5.R;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

public class BaseWebViewActivity extends Activity {

    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING_UTF8 = "UTF-8";
    /**
     * Base URL for loadDataWithBaseURL, so relative links and resources in htmlInfo resolve
     * against files bundled in the app's assets.
     */
    private static final String BASE_URL_ANDROID_ASSET = "file:///android_asset/";

    public static final String NO_HEADER = "no_header";

    private Activity activity;

    private String webViewTitle;

    private TextView title;
    private String defaultURL;

    private ProgressBar progressBar;

    public WebView webView;

    private OsmandSettings settings;

    public TextView titleActivity;

    private Button btnClose;

    private WebViewClient webViewClient;

    /**
     * Campo html utilizado. El browser lo utiliza como un string entero
     */
    private String htmlInfo;

    /**
     * Campo html mediante el cual se inicia sesión en la web
     */
    private String htmlLogin;

    /**
     * Plantilla html utilizada para el login.
     */
    private String htmlLoginTemplate = "<html><body onload=\"document.getElementById(''form'').submit();\"><form action=\"{0}\" method=\"post\" name=\"form\" id=\"form\"><input type=\"hidden\" name=\"usrname\" value=\"{1}\"/><input type=\"hidden\" name=\"usrpwd\" value=\"{2}\"/></form></body></html>";

    /**
     * When true, htmlInfo is HTML rendered as-is; when false, htmlInfo is a path appended to
     * defaultURL and used as the login form's action.
     */
    boolean baseURL;

    /**
     * Holds only the most recently started download task; each new download replaces the
     * reference.
     */
    private AsyncTask<String, Integer, Long> download = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView in useLayout, because Android
        // rejects feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        settings = ((OsmandApplication) getApplication()).getSettings();
        activity = this;

        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        useLayout();
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // defaultURL is read here, so useWebViewWithParams must not run before onCreate or the
        // form action would start with "null".
        defaultURL = GNATUtils.getURLBase(settings);
    }

    public String getHtmlLogin() {
        return htmlLogin;
    }

    public WebViewClient getWebViewClient() {
        return webViewClient;
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    public void useWebViewWithParams(String htmlInfo, String appTitle, boolean baseURL) {
        this.baseURL = baseURL;
        this.webViewTitle = appTitle;

        if (baseURL) {
            this.htmlInfo = htmlInfo;
        } else {
            // Values are HTML-escaped so that quotes or tags cannot break the generated form
            this.htmlLogin = MessageFormat.format(this.htmlLoginTemplate,
                    TextUtils.htmlEncode(String.valueOf(defaultURL + htmlInfo)),
                    TextUtils.htmlEncode(String.valueOf(settings.CENTRALITY_USER_NAME.get())),
                    TextUtils.htmlEncode(String.valueOf(settings.CENTRALITY_PASSWORD.get())));
        }

        // initWebView loads the page immediately, so every field it reads has to be set above.
        initWebView();
    }

    public void useLayout() {
        setContentView(R.layout.base_web_view);
        this.titleActivity = this.findViewById(R.id.txtTitle);
        this.webView = this.findViewById(R.id.webView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            // Releases the WebView's resources; it must not be used after this.
            webView.destroy();
        }
    }

    public void initWebView() {
        // For SearchCentralityOnlineActivity the field keeps whatever client was given to
        // setWebViewClient beforehand. The match is by simple class name only.
        if (!this.isChildSearchOnline()) {
            webViewClient = new BaseWebViewClient(activity, settings);
        }

        // Page scripts reach BaseWebAppInterface as the global GNATMobile object, which is why
        // JavaScript is enabled below.
        this.webView.addJavascriptInterface(new BaseWebAppInterface(activity, settings, this.webView), "GNATMobile");

        WebSettings webSettings = this.webView.getSettings();

        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(false);
        // Cached resources are used even if expired, and the network is used only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        //Set web view client
        this.webView.setWebViewClient(webViewClient);

        // Downloads / Descargas
        this.webView.setDownloadListener((String url, String userAgent, String contentDisposition, String mimeType, long contentLength) -> {
            // Allowed types have their URL rewritten with the terminal's backend data and are
            // downloaded in the background. Other types only log a warning and show a toast,
            // naming the file when Content-Disposition yields one and otherwise passing an empty
            // name.
            if (GNATUtils.isMimeTypeAllowed(mimeType)) {
                url = GNATUtils.replaceWithTerminalBackendData(settings, url);
                download = new DownloadDocummentFromURL(this).execute(url);
            } else {
                Log.w("GNAT Mobile", getString(R.string.cannot_download_file, url, mimeType));
                String fileName = GNATUtils.getFileNameFromContentDisposition(contentDisposition);

                if (fileName != null && !fileName.equals("")) {
                    Toast.makeText(activity, activity.getString(R.string.cannot_download_file_toast, fileName), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.cannot_download_file_toast, ""), Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.btnClose = this.findViewById(R.id.btnClose);

        this.title = this.findViewById(R.id.txtTitle);

        // A null or empty title hides both the title and the close button; a non-empty title is
        // shown and the close button finishes the activity.
        if ((this.webViewTitle == null) || (this.webViewTitle.equals(""))) {
            if ((this.title != null) && (this.btnClose != null)) {
                this.title.setVisibility(View.GONE);
                this.btnClose.setVisibility(View.GONE);
            }
        } else {
            this.title.setText(this.webViewTitle);
            this.btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        this.progressBar = this.findViewById(R.id.progressBar);

        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Resetting to 0 and then incrementing by newProgress leaves the bar at exactly
                // newProgress; at 100 the bar is hidden.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);

                activity.setProgress(newProgress * 1000);
                progressBar.incrementProgressBy(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        if (this.baseURL) {
            this.webView.loadDataWithBaseURL(BASE_URL_ANDROID_ASSET, this.htmlInfo, MIME_TYPE, ENCODING_UTF8, null);
        } else {
            // The form is loaded as base64 so characters such as # or % are not read as URL syntax
            // by loadData; htmlLogin then holds the encoded text, so getHtmlLogin returns base64
            // after this point.
            this.htmlLogin = Base64.encodeToString(this.htmlLogin.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING);
            this.webView.loadData(this.htmlLogin, "text/html; charset=utf-8", "base64");
        }
    }

    /**
     * True only when the runtime class's simple name is exactly SearchCentralityOnlineActivity, so
     * subclasses with any other name get the default client.
     */
    private boolean isChildSearchOnline() {
        boolean searchCentralityExists = false;

        if (this.getClass().getSimpleName().equals("SearchCentralityOnlineActivity")) {
            searchCentralityExists = true;
        }

        return searchCentralityExists;
    }
}
