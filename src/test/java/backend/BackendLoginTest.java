/*
 * Checks the login answer of BackendServer over HTTPS: each test writes a small JSON data file
 * with one user, starts a server on it, posts a login request in form-field syntax and reads the
 * JSON reply. The before and after methods give every test its own server and data file.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Login rule of the backend stand-in, over HTTPS (trust comes from surefire's javax.net.ssl.trustStore). */
public class BackendLoginTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void start() throws Exception {
        File data = tmp.newFile("data.json");
        // The JSON is written with single quotes and replace turns them into double quotes, so no
        // value in it may contain an apostrophe.
        Files.write(data.toPath(), ("{'database':'gnat','login_data':{'wfm_version':5,'translations':[{'name':'state_task::assigned','label':'Asignada'}]},"
                + "'users':{'ana':{'password':'pw1','display_name':'Ana','terminal_id':'T-9',"
                + "'crew_members':[{'name':'ana','description':'Ana','optional':false}]}}}").replace('\'', '"')
                .getBytes(StandardCharsets.UTF_8));
        // Port 0 is asked for, and post builds its URL from getPort rather than from a fixed
        // number.
        server = BackendServer.start(0, data);
    }

    @After
    public void stop() {
        server.stop();
    }

    private JSONObject post(String body) throws Exception {
        // The path carries gnat, the same name as the data file's database entry.
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:" + server.getPort() + "/backend/gnat/x").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream os = con.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, so both tests expect every login answer,
        // a refusal too, to arrive with a success status and a JSON body.
        try (InputStream in = con.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void goodPairGetsDataFromTheFile() throws Exception {
        JSONObject r = post("terminal_identifier=abc&stateless=1&usrname=ana&usrpwd=pw1&action=login");
        assertTrue(r.getBoolean("success"));
        JSONObject data = r.getJSONObject("data");
        assertEquals(5, data.getInt("wfm_version"));
        assertEquals("Ana", data.getString("user_display_name"));
        assertEquals("T-9", data.getString("terminal_id"));
        assertEquals("ana", data.getJSONArray("crew_members").getJSONObject(0).getString("name"));
        assertEquals("Asignada", data.getJSONArray("translations").getJSONObject(0).getString("label"));
        // configuration is not in the data file, so the server adds it to the login data by
        // itself.
        assertTrue(data.has("configuration"));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        JSONObject r = post("terminal_identifier=abc&stateless=1&usrname=ana&usrpwd=nope&action=login");
        assertFalse(r.getBoolean("success"));
        assertFalse(r.getString("msg").isEmpty());
        // A refusal carries a non-empty message and no data object.
        assertFalse(r.has("data"));
    }
}
