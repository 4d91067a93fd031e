// Stand-in for the company backend, which can't be had: a small working replacement for tests and local runs.
package backend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code action=login} (params terminal_identifier, stateless, usrname, usrpwd). A good pair gets the
 * shared {@code login_data} merged with the user's own, plus user_display_name, terminal_id and crew_members
 * from the user's record. The connection settings (server_hostname/port, database) are not sent unless the
 * data file puts them in {@code configuration}, so the app keeps what the user typed.
 */
public final class LoginHandler implements ActionHandler {

    static final String BAD_CREDENTIALS = "Usuario o contrase\u00f1a incorrectos.";

    @Override
    public JSONObject handle(BackendRequest request, BackendData data) throws JSONException {
        String name = request.param("usrname");
        JSONObject user = data.authenticate(name, request.param("usrpwd"));
        if (user == null) return BackendServer.fail(BAD_CREDENTIALS);

        JSONObject reply = BackendData.merge(BackendData.copy(data.root().optJSONObject("login_data")),
                user.optJSONObject("login_data"));
        reply.put("user_display_name", user.optString("display_name", name));
        if (user.has("terminal_id")) reply.put("terminal_id", user.get("terminal_id"));
        if (user.has("crew_members")) reply.put("crew_members", user.get("crew_members"));
        if (!reply.has("configuration")) reply.put("configuration", new JSONObject()); // always one: only with it does the app keep the server data typed at a first login
        return BackendServer.ok(reply);
    }
}
