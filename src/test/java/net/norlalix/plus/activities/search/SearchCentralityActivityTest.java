/*
 * Checks the offline search tab against a data table set up as the table sync would write it. The
 * test creates the table, its rows and a search definition whose SQL takes the typed text in place
 * of {0}. It then starts the search screen and its first tab and runs three searches. searchFor
 * types the text, presses Search and waits for the toast the search ends with, so each check reads
 * a finished result.
 */
package net.norlalix.plus.activities.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.zenlavan.TableDef;
import com.zenlavan.TableDefField;
import com.zenlavan.TableManager;
import com.zenlavan.gnatmobile5.R;

import java.util.ArrayList;
import java.util.Arrays;

import net.norlalix.plus.activities.OsmandIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchCentralityActivityTest {
    /**
     * The tab activity is held in a field so searchFor can reach its views.
     */
    private SearchCentralityActivity search;

    /** A data table and its offline search, as the table sync writes them; then the drawer's Search. */
    @Test
    public void findsTheRowOfTheSyncedTableOrSaysNothingWasFound() {
        TableManager tables = new TableManager(RuntimeEnvironment.getApplication());
        tables.createTable(new TableDef("wfm_dt_cliente", "1", new ArrayList<>(Arrays.asList(
                new TableDefField("name", "text"), new TableDefField("lat", "real"), new TableDefField("lon", "real")))));
        // Rows are given as a ready SQL values list; the first value of each is the id.
        tables.insertMassiveRows("wfm_dt_cliente", "(1,'Juan Gomez',-34.6,-58.38),(2,'Ana Díaz',-34.61,-58.39)");
        tables.insertMassiveRows("wfm_offline_search_definition", "(1,'Clientes','SELECT name AS title, lat AS latitude,"
                + " lon AS longitude FROM wfm_dt_cliente WHERE name LIKE ''''%{0}%''''',1)");
        Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OsmandIntents.getSearchActivity())).setup();
        // Robolectric starts no tab activities: the first tab is started as its TabHost would.
        search = Robolectric.buildActivity(SearchCentralityActivity.class).setup().get();

        searchFor("Gomez");
        ListAdapter result = search.getListAdapter();
        // Only "Juan Gomez" contains Gomez, so exactly one row is listed and the toast reports one
        // item.
        assertEquals(1, result.getCount());
        assertEquals("1 items found", ShadowToast.getTextOfLatestToast());
        searchFor("Ana Díaz"); // a space and an accent are searched as typed
        assertEquals(1, search.getListAdapter().getCount());

        // No row matches Perez, so the screen's nothing-found message is shown.
        searchFor("Perez");
        assertEquals(search.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());
    }

    private void searchFor(String text) {
        // Resetting the toast count first makes the wait below see only the toast from this
        // search.
        ShadowToast.reset();
        ((EditText) search.findViewById(R.id.SearchText)).setText(text);
        search.findViewById(R.id.SearchButton).performClick();
        long end = SystemClock.uptimeMillis() + 10000;
        // The result arrives after posted work, so the loop idles the main looper and sleeps 20 ms
        // per pass until a toast appears. The test fails once 10 seconds have passed.
        while (ShadowToast.shownToastCount() == 0) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
