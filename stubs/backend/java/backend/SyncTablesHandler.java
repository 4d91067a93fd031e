// Stand-in for the company backend, which can't be had: a small working replacement for tests and local runs.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code action=sync_tables} (usrname, usrpwd, token_table_def): serves one page of the data file's
 * {@code data_tables} items whose {@code token} is above the app's token_table_def, each
 * {@code {name, action (drop/create/full_update/update_data), fields?, indexes?, rows?, deleted_rows?}};
 * a page holds {@code table_page_size} items (default 10); {@code has_more} says another page follows.
 */
public final class SyncTablesHandler implements ActionHandler {

    @Override
    public JSONObject handle(BackendRequest request, BackendData data) throws JSONException {
        if (data.authenticate(request.param("usrname"), request.param("usrpwd")) == null)
            return BackendServer.fail(LoginHandler.BAD_CREDENTIALS)
                    .put("data", new JSONObject().put("authentication_error", true));
        long token;
        try {
            token = Long.parseLong(request.param("token_table_def"));
        } catch (RuntimeException e) {
            token = 0;
        }
        JSONArray tables = data.root().optJSONArray("data_tables");
        int pageSize = data.root().optInt("table_page_size", 10);
        JSONArray page = new JSONArray();
        long newToken = token;
        boolean hasMore = false;
        for (int i = 0; tables != null && i < tables.length(); i++) {
            JSONObject t = tables.getJSONObject(i);
            if (t.optLong("token", 0) <= token) continue;
            if (page.length() == pageSize) {
                hasMore = true;
                break;
            }
            page.put(t);
            newToken = Math.max(newToken, t.optLong("token", 0));
        }
        return BackendServer.ok(new JSONObject().put("table_defs", page).put("token_table_def", newToken)
                .put("has_more", hasMore).put("has_more_token_table_def", hasMore ? newToken : JSONObject.NULL));
    }
}
