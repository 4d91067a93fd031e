package com.zenlavan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.zenlavan.activities.LoginActivity;
import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.TestBackend;

/**
 * Starts the app as a user does, under Robolectric (its host here): the server settings point at
 * the backend stand-in on this machine (-Dgnat.port of a running one, else one started here on a
 * copy of stubs/backend/data.json), the user (-Dgnat.user, -Dgnat.password) logs in, and each
 * screen is saved to target/screenshots/. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = null;
        String port = System.getProperty("gnat.port", "");
        if (port.isEmpty())
            server = TestBackend.start(new File("target/backend-data.json"));
        else
            TestBackend.pointAt(port);
        try {
            OsmandApplication app = (OsmandApplication) org.robolectric.RuntimeEnvironment.getApplication();

            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the 300 ms switch to the login view
            assertTrue(login.findViewById(R.id.user_edit_text).isShown() && login.findViewById(R.id.pass_edit_text).isShown());
            screenshot(login, "login");
            ((EditText) login.findViewById(R.id.user_edit_text)).setText(System.getProperty("gnat.user", "jperez"));
            ((EditText) login.findViewById(R.id.pass_edit_text)).setText(System.getProperty("gnat.password", "jperez123"));
            login.findViewById(R.id.btn_login_accept_b).performClick();

            Intent next = null;
            long end = SystemClock.uptimeMillis() + 30000;
            while (SystemClock.uptimeMillis() < end && (next == null || next.getComponent() == null)) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                next = shadowOf(app).getNextStartedActivity();
            }
            ShadowLooper.idleMainLooper();
            screenshot(login, "login-result");
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(screen, next).setup().visible().get();
                ShadowLooper.idleMainLooper();
                screenshot(activity, screen.getSimpleName());
            }
        } finally {
            if (server != null)
                server.stop();
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: " + out);
    }
}
