// Stand-in for the company backend, which can't be had: a small working replacement for tests and local runs.
package backend;

import org.json.JSONException;
import org.json.JSONObject;

/** {@code action=confirm_password} (usrname, usrpwd): success when the pair is right. */
public final class ConfirmPasswordHandler implements ActionHandler {

    @Override
    public JSONObject handle(BackendRequest request, BackendData data) throws JSONException {
        if (data.authenticate(request.param("usrname"), request.param("usrpwd")) == null)
            return BackendServer.fail(LoginHandler.BAD_CREDENTIALS);
        return BackendServer.ok(new JSONObject());
    }
}
