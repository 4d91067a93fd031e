// Stand-in for the company backend, which can't be had: a small working replacement for tests and local runs.
package backend;

import java.util.Collections;
import java.util.Map;

/** One POST to /backend/{db}/{page}: the path parts and the form pairs (a repeated name keeps its last value). */
public final class BackendRequest {
    public final String db;
    public final String page;
    public final Map<String, String> params;

    public BackendRequest(String db, String page, Map<String, String> params) {
        this.db = db;
        this.page = page;
        this.params = Collections.unmodifiableMap(params);
    }

    /** The parameter's value, or null if it was not sent. */
    public String param(String name) {
        return params.get(name);
    }
}
