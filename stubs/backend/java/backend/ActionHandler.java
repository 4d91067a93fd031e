// Stand-in for the company backend, which can't be had: a small working replacement for tests and local runs.
package backend;

import org.json.JSONObject;

/**
 * Answers one {@code action}. Runs while holding the data's lock. Returns the whole reply:
 * {@link BackendServer#ok(JSONObject)} or {@link BackendServer#fail(String)}.
 */
public interface ActionHandler {
    JSONObject handle(BackendRequest request, BackendData data) throws Exception;
}
