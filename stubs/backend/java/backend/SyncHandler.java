// Stand-in for the company backend, which can't be had: a small working replacement for tests and local runs.
package backend;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code action=sync} (params usrname, usrpwd, mode, token, pending_activity_sync_token, pending_messages,
 * remote_forms, location_data, shift_events, user_activity_log, terminal_events, device_info, battery_status).
 * Applies what the app sends: each task activity sets the state (and form data) of the task it names, a task
 * created on the device with its task_data joins the tasks, and everything sent is
 * kept under the user's {@code received}. Then it serves the items of {@code news} (tasks, form_definitions,
 * work_orders, messages) whose {@code token} is above the app's token; remote_task_types, global_variables and
 * map_objects, which the app takes as the whole set, go whole when one of their items is above it and are left
 * out otherwise; and the {@code pending_activities} above its pending_activity_sync_token; a task with an
 * {@code owner} goes only to that user. {@code server_time} is now, shifted by the data file's
 * {@code server_clock_offset_seconds}; {@code settings} and {@code old_version} are passed on when set.
 */
public final class SyncHandler implements ActionHandler {

    static final String[] NEWS = {"tasks", "form_definitions", "remote_task_types", "work_orders", "messages",
            "global_variables", "map_objects"};
    static final List<String> WHOLE = Arrays.asList("remote_task_types", "global_variables", "map_objects");
    static final String[] RECEIVED = {"remote_forms", "location_data", "shift_events", "user_activity_log",
            "terminal_events"};

    @Override
    public JSONObject handle(BackendRequest request, BackendData data) throws JSONException {
        String name = request.param("usrname");
        JSONObject user = data.authenticate(name, request.param("usrpwd"));
        if (user == null)
            return BackendServer.fail(LoginHandler.BAD_CREDENTIALS)
                    .put("data", new JSONObject().put("authentication_error", true));

        JSONObject root = data.root();
        JSONObject news = root.optJSONObject("news");
        if (news == null) root.put("news", news = new JSONObject());
        JSONObject received = user.optJSONObject("received");
        if (received == null) user.put("received", received = new JSONObject());

        JSONArray messages = new JSONArray(orEmpty(request.param("pending_messages")));
        for (int i = 0; i < messages.length(); i++) {
            JSONArray activities = messages.getJSONObject(i).getJSONArray("task_activities");
            for (int j = 0; j < activities.length(); j++) {
                JSONObject activity = activities.getJSONObject(j);
                append(received, "task_activities", activity);
                JSONObject task = find(news.optJSONArray("tasks"), activity.getString("business_id"));
                if (task == null && activity.optJSONObject("task_data") != null) {
                    // a task created on the device joins the backend's tasks (token 0: nothing to send back)
                    task = BackendData.copy(activity.getJSONObject("task_data")).put("business_id", activity.getString("business_id"))
                            .put("owner", name).put("token", 0);
                    if (!news.has("tasks")) news.put("tasks", new JSONArray());
                    news.getJSONArray("tasks").put(task);
                }
                if (task != null && !"task_update".equals(activity.getString("action")))
                    task.put("state", activity.getString("action"));
                if (task != null && activity.optJSONObject("form_data") != null)
                    task.put("form_data", activity.getJSONObject("form_data"));
            }
        }
        for (String key : RECEIVED) {
            JSONArray items = new JSONArray(orEmpty(request.param(key)));
            for (int i = 0; i < items.length(); i++) append(received, key, items.get(i));
        }
        if (request.param("device_info") != null) received.put("device_info", new JSONObject(request.param("device_info")));

        long token = toLong(request.param("token"));
        long newToken = token;
        JSONObject reply = new JSONObject();
        for (String key : NEWS) {
            JSONArray items = news.optJSONArray(key);
            if (items == null) continue;
            JSONArray out = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                long t = item.optLong("token", 0);
                if (t <= token) continue;
                if ("tasks".equals(key) && item.has("owner") && !item.getString("owner").equals(name)) continue;
                out.put(item);
                newToken = Math.max(newToken, t);
            }
            if (!WHOLE.contains(key))
                reply.put(key, out);
            else if (out.length() > 0)
                reply.put(key, items);
        }
        reply.put("token", newToken);

        long paToken = toLong(request.param("pending_activity_sync_token"));
        long newPaToken = paToken;
        JSONArray pending = root.optJSONArray("pending_activities");
        JSONArray paOut = new JSONArray();
        for (int i = 0; pending != null && i < pending.length(); i++) {
            JSONObject item = pending.getJSONObject(i);
            if (item.optLong("token", 0) <= paToken) continue;
            paOut.put(item);
            newPaToken = Math.max(newPaToken, item.optLong("token", 0));
        }
        reply.put("pending_activities", paOut).put("pending_activity_sync_token", newPaToken);

        long offset = root.optLong("server_clock_offset_seconds", 0);
        reply.put("server_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX")
                .format(new Date(System.currentTimeMillis() + offset * 1000)));
        if (root.has("settings")) reply.put("settings", root.get("settings"));
        if (root.has("old_version")) reply.put("old_version", root.get("old_version"));
        return BackendServer.ok(reply);
    }

    static JSONObject find(JSONArray items, String businessId) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++)
            if (businessId.equals(items.getJSONObject(i).optString("business_id"))) return items.getJSONObject(i);
        return null;
    }

    private static void append(JSONObject o, String key, Object value) throws JSONException {
        if (!o.has(key)) o.put(key, new JSONArray());
        o.getJSONArray(key).put(value);
    }

    private static String orEmpty(String json) {
        return json == null || json.isEmpty() || "null".equals(json) ? "[]" : json;
    }

    private static long toLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
