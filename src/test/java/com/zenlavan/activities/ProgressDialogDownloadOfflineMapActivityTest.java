/*
 * Builds ProgressDialogDownloadOfflineMapActivity and checks that its message mentions WiFi or 3G,
 * then idles the main looper every 20 ms until the activity finishes itself, failing after 10
 * seconds of wall-clock time.
 */
package com.zenlavan.activities;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zenlavan.gnatmobile5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogDownloadOfflineMapActivityTest {

    /** The blocking screen names the network and closes itself once the raster plugin is not downloading. */
    @Test
    public void closesWhenNoOfflineMapIsDownloading() {
        ProgressDialogDownloadOfflineMapActivity dialog = Robolectric.buildActivity(ProgressDialogDownloadOfflineMapActivity.class).setup().get();
        String message = ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString();
        assertTrue(message, message.contains("WiFi") || message.contains("3G"));
        long end = System.currentTimeMillis() + 10000;
        while (!dialog.isFinishing()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            // An interrupt during the wait is rethrown unchecked, since the test method declares
            // no checked exceptions.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
