// Stand-in for the company backend, which can't be had: a small working replacement for tests and local runs.
package backend;

import org.json.JSONException;
import org.json.JSONObject;

/** {@code action=change_password} (usrname, usrpwd = the present password, new_password): changes the user's password. */
public final class ChangePasswordHandler implements ActionHandler {

    @Override
    public JSONObject handle(BackendRequest request, BackendData data) throws JSONException {
        JSONObject user = data.authenticate(request.param("usrname"), request.param("usrpwd"));
        if (user == null) return BackendServer.fail("La contrase\u00f1a actual no es correcta.");
        String newPassword = request.param("new_password");
        if (newPassword == null || newPassword.isEmpty()) return BackendServer.fail("La nueva contrase\u00f1a est\u00e1 vac\u00eda.");
        user.put("password", newPassword);
        return BackendServer.ok(new JSONObject());
    }
}
