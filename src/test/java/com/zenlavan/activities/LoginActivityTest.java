/*
 * Robolectric tests of the login screen, each building its own LoginActivity. Without server data
 * it shows the key-file view; with a TestBackend started first it reaches the user login view,
 * accepts the right password and refuses a wrong one. startAgainstBackend keeps the started server
 * in a field that stopServer stops after each test. logIn fills both text fields before tapping
 * accept, and waitFor then turns the main looper until the outcome shows, since the login's result
 * only appears after further looper turns.
 */
package com.zenlavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlavan.db.table.TranslationManager;
import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    @After
    public void stopServer() {
        // The field stays null in tests that never start a backend, such as the first one.
        if (server != null)
            server.stop();
    }

    @Test
    public void startsOnLoginScreenAskingForServerData() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.getApplication() instanceof OsmandApplication);
        // No server data yet: a release build offers only the key file.
        assertEquals(View.VISIBLE, login.findViewById(R.id.view_server_data_file).getVisibility());
    }

    /** Points the app's server settings at the backend stand-in on this machine, then starts it. */
    private LoginActivity startAgainstBackend() throws Exception {
        // The data file is created under the TemporaryFolder rule, so each test gets a fresh one
        // that JUnit deletes afterwards.
        server = TestBackend.start(tmp.newFile("data.json"));
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void startsOnTheLoginViewWithStoredServerData() throws Exception {
        LoginActivity login = startAgainstBackend();
        // Advancing the main looper by one second runs the delayed work the activity posted at
        // start before the view is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, login.findViewById(R.id.view_login_user).getVisibility());
    }

    private static void logIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.user_edit_text)).setText(user);
        ((EditText) login.findViewById(R.id.pass_edit_text)).setText(password);
        login.findViewById(R.id.btn_login_accept_b).performClick();
    }

    private static void waitFor(BooleanSupplier condition) {
        // The deadline is measured on SystemClock.uptimeMillis; the condition is polled every 50
        // ms and the loop fails with "timed out" once that clock passes the deadline.
        long end = SystemClock.uptimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            // Idling runs the callbacks already posted to the main thread, which is where the
            // login's answers update the screen.
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    @Test
    public void logsInAgainstTheBackendAndOpensTheMainMenu() throws Exception {
        LoginActivity login = startAgainstBackend();
        logIn(login, "jperez", "jperez123");
        OsmandApplication app = (OsmandApplication) login.getApplication();
        // A one-slot array lets the lambda store the intent it reads, since a lambda may only
        // capture effectively final locals. getNextStartedActivity removes the intent it returns,
        // so each poll consumes one and started screens other than the main menu are dropped.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null
                && NewMainMenuActivity.class.getName().equals(next[0].getComponent().getClassName()));
        // A successful login leaves the user name in the settings, the backend's translations in
        // the translation table and the user_display_name global variable stored.
        assertEquals("jperez", app.getSettings().CENTRALITY_USER_NAME.get());
        assertEquals("Asignada", new TranslationManager(app).getTranslation("state_task::assigned").getLabel());
        assertNotNull(app.getGlobalVariablesManager().getGlobalVariable("user_display_name"));
    }

    @Test
    public void showsTheBackendsRefusalOfAWrongPassword() throws Exception {
        LoginActivity login = startAgainstBackend();
        logIn(login, "jperez", "wrong");
        TextView error = login.findViewById(R.id.error_text_view);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString(), error.getText().toString().contains("incorrectos"));
        // A refused login stores no user name; the setting stays empty.
        assertEquals("", ((OsmandApplication) login.getApplication()).getSettings().CENTRALITY_USER_NAME.get());
    }
}
