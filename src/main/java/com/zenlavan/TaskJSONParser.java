// Plainest compiling form: the sync with the backend is asked by the sync issue.
package com.zenlavan;

import android.app.Activity;

import net.norlalix.plus.OsmandApplication;

import org.json.JSONException;

/**
 * Synchronizes the terminal with the backend.
 */
public class TaskJSONParser {

	private final OsmandApplication app;
	private volatile boolean synchronizing = false;

	public TaskJSONParser(OsmandApplication app) {
		this.app = app;
	}

	public void sync(String mode, Activity activity, boolean a, boolean b) throws JSONException {
	}

	public boolean itsSynchronizing() {
		return synchronizing;
	}

	public void cancelSync() {
	}

	public void confirmPasswordInBackend(String password, Activity activity) {
	}

	public void confirmAndChangePassword() {
	}
}
