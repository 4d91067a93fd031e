/*
 * Checks the online search tab, whose web view first loads a login form aimed at the configured
 * search page. The test decodes that load to find the page, fills the view's history with two
 * pages and uses the back and forward buttons. It also uses full screen, which opens the current
 * page by URL, and clear, which reloads the first login. The login data read at the start is kept
 * and compared at the end.
 */
package net.norlalix.plus.activities.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.zenlavan.activities.ShowHtmlInfoActivity;
import com.zenlavan.gnatmobile5.R;

import java.nio.charset.StandardCharsets;

import net.norlalix.plus.OsmandApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import use.net.osmand.plus.OsmandSettings;

@RunWith(RobolectricTestRunner.class)
public class SearchCentralityOnlineActivityTest {

    /** The online tab posts its login to the configured search page; back, forward, clear and full screen act on its web view. */
    @Test
    public void opensTheSearchPageWithBackForwardClearAndFullScreen() {
        OsmandSettings settings = ((OsmandApplication) RuntimeEnvironment.getApplication()).getSettings();
        // The service host and the page name together give the address the login form posts to.
        settings.CENTRALITY_URL_SERVICE.set("localhost");
        settings.CENTRALITY_SEARCH_PAGE.set("busqueda.php");
        // Robolectric starts no tab activities: the online tab is started as its TabHost would.
        SearchCentralityOnlineActivity search = Robolectric.buildActivity(SearchCentralityOnlineActivity.class).setup().get();
        WebView webView = search.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        String login = web.getLastLoadData().data;
        // The login is loaded as Base64 data, so it is decoded before checking that it targets the
        // page with no_header=1.
        String form = new String(Base64.decode(login, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(form, form.contains("busqueda.php?no_header=1"));

        web.pushEntryToHistory("https://localhost/resultado1");
        web.pushEntryToHistory("https://localhost/resultado2");
        search.findViewById(R.id.btnGoBack).performClick();
        // The shadow only counts calls, so one back click and one forward click each show up as
        // one invocation.
        assertEquals(1, web.getGoBackInvocations());
        search.findViewById(R.id.btnGoForward).performClick();
        assertEquals(1, web.getGoForwardInvocations());

        search.findViewById(R.id.btnFullScreen).performClick();
        // Full screen hands the web view's current URL, the last entry pushed, to
        // ShowHtmlInfoActivity as a by_url page.
        Intent full = shadowOf(search).getNextStartedActivity();
        assertEquals(ShowHtmlInfoActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("by_url", full.getStringExtra("TYPE"));
        assertEquals("https://localhost/resultado2", full.getStringExtra("url"));

        webView.loadData("<p>resultado</p>", "text/html", null);
        search.findViewById(R.id.btnClearSearch).performClick();
        // Clear reloads exactly the login data loaded at the start, replacing the page loaded just
        // before.
        assertEquals(login, web.getLastLoadData().data);
    }
}
