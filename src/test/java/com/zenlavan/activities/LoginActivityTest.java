package com.zenlavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startsOnLoginScreenAskingForServerData() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.getApplication() instanceof OsmandApplication);
        // No server data yet: a release build offers only the key file.
        assertEquals(View.VISIBLE, login.findViewById(R.id.view_server_data_file).getVisibility());
    }
}
