package com.zenlavan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.zenlavan.activities.LoginActivity;
import com.zenlavan.activities.NewMainMenuActivity;
import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.TestBackend;

/**
 * Starts the app as a user does, under Robolectric (its host here): the server settings point at
 * the backend stand-in on this machine (-Dgnat.port of a running one, else one started here on a
 * copy of stubs/backend/data.json), the user (-Dgnat.user, -Dgnat.password) logs in, and the login
 * screen and each screen that the login starts, in the order started, are saved to target/screenshots/
 * with the dialogs they show. Run by the README's start command, not by the tests.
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

            List<Intent> started = new ArrayList<>(); // what the login starts, in the order started
            long end = System.currentTimeMillis() + 30000; // the wall clock: Robolectric's SystemClock stands still here
            while (true) {
                ShadowLooper.idleMainLooper();
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                    if (next.getComponent() != null)
                        started.add(next);
                if (System.currentTimeMillis() > end || startsMainMenu(started) && !app.getTaskJSONParser().itsSynchronizing())
                    break;
                Thread.sleep(50);
            }
            screenshot(login, "login-result");
            for (Intent next : started) {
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

    private static boolean startsMainMenu(List<Intent> started) {
        for (Intent intent : started)
            if (NewMainMenuActivity.class.getName().equals(intent.getComponent().getClassName()))
                return true;
        return false;
    }

    /** Draws the screen and, over it, each dialog that it shows (centred, behind its dim), as the device shows them. */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity))
                owner = ((ContextWrapper) owner).getBaseContext();
            if (owner != activity || !dialog.isShowing())
                continue;
            View window = dialog.getWindow().getDecorView();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb(Math.round(255 * params.dimAmount), 0, 0, 0));
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: " + out);
    }
}
