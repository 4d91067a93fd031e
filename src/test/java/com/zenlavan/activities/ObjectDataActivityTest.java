/*
 * Robolectric tests that open ObjectDataActivity for a business id against a local backend started
 * on a fresh temporary file, with the login and page settings written first. One test replays the
 * login form that the activity loads into its web view as an HTTPS POST, and checks that the
 * backend's reply names the business id and the user. The other fires the web view's download
 * listener and waits until the downloaded PDF is handed to a viewer. Both tests share the server
 * field, which the @After method stops.
 */
package com.zenlavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.util.Base64;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.norlalix.plus.OsmandApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import backend.TestBackend;
import use.net.osmand.plus.OsmandSettings;

@RunWith(RobolectricTestRunner.class)
public class ObjectDataActivityTest {
    private BackendServer server;

    @After
    public void stopServer() {
        // The null check covers a test that failed before openObjectData reached
        // TestBackend.start.
        if (server != null)
            server.stop();
    }

    /**
     * Returns capture group 1 of the first match, with HTML entities decoded by Html.fromHtml, so
     * an escaped attribute value comes back as typed; when nothing matches, the test fails with
     * the pattern as its message.
     */
    private static String field(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(regex, m.find());
        return Html.fromHtml(m.group(1), Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /** Points the server settings at the backend stand-in, logged in, and opens the page as the task's object-data button does. */
    private ObjectDataActivity openObjectData(String businessId) throws Exception {
        // Each call gets its own temporary file, so each test starts its backend on separate data;
        // deleteOnExit removes the file when the JVM ends.
        File data = File.createTempFile("data", ".json");
        data.deleteOnExit();
        server = TestBackend.start(data);
        // The settings are written before the activity is built so they are in place while setup()
        // drives it through its lifecycle.
        OsmandSettings settings = ((OsmandApplication) RuntimeEnvironment.getApplication()).getSettings();
        settings.CENTRALITY_USER_NAME.set("jperez");
        settings.CENTRALITY_PASSWORD.set("jperez123");
        settings.CENTRALITY_OBJECT_DATA_PAGE.set("object_data.php");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ObjectDataActivity.class);
        intent.putExtra("BUSINESS_ID", businessId);
        // setup() takes the activity through creation to resumed and visible, and the tests read
        // its web view as soon as this returns.
        return Robolectric.buildActivity(ObjectDataActivity.class, intent).setup().get();
    }

    @Test
    public void objectDataPageAsksTheBackendForTheBusinessIdItWasGiven() throws Exception {
        ObjectDataActivity page = openObjectData("OBJ-7");

        // The web view posts its login form; Robolectric's runs no page, so the form is posted here.
        String form = new String(Base64.decode(shadowOf(page.webView).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        // The action URL and both input values are read from the loaded HTML, so the test posts to
        // whatever address and credentials the activity wrote into the form.
        HttpsURLConnection post = (HttpsURLConnection) new URL(field(form, "action=\"([^\"]*)\"")).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The values are sent exactly as read, joined as usrname=...&usrpwd=... with no URL
            // encoding.
            out.write(("usrname=" + field(form, "name=\"usrname\" value=\"([^\"]*)\"") + "&usrpwd="
                    + field(form, "name=\"usrpwd\" value=\"([^\"]*)\"")).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request and waits for the backend's reply.
        String answer = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("Datos del objeto OBJ-7 para jperez"));
    }

    @Test
    public void aLinkedDocumentIsDownloadedFromTheBackendAndOpened() throws Exception {
        ObjectDataActivity page = openObjectData("OBJ-7");
        // The Download directory under external storage is created up front, because the final
        // assert reads ficha.pdf from it.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();

        // The user taps the page's link to the object's sheet.
        shadowOf(page.webView).getDownloadListener().onDownloadStart("[[URL_BASE]]files/ficha.pdf?[[SECURITY_TOKEN]]",
                "OsmAnd~", "attachment; filename=\"ficha.pdf\"", "application/pdf", 0);

        // The one-slot array holds the latest started intent, assigned inside the loop condition.
        Intent[] opened = new Intent[1];
        // The loop polls against a 10 second uptime deadline, idling the main looper each round so
        // work posted back from the download can run and start the viewer; the 20 ms sleep leaves
        // time for background work.
        long end = SystemClock.uptimeMillis() + 10000;
        while ((opened[0] = shadowOf(page).getNextStartedActivity()) == null) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The viewer intent must be ACTION_VIEW with type application/pdf, and the saved file must
        // begin with the %PDF signature.
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("application/pdf", opened[0].getType());
        assertTrue(new String(Files.readAllBytes(new File(downloads, "ficha.pdf").toPath())).startsWith("%PDF"));
    }
}
