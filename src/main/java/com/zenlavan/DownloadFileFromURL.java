// Plainest compiling form: the download of pending-activity files is asked by the sync issue.
package com.zenlavan;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Downloads the files of pending activities.
 */
public class DownloadFileFromURL extends AsyncTask<PendingActivity, Integer, Long> {

	private final Context context;

	public DownloadFileFromURL(Context context) {
		this.context = context;
	}

	@Override
	protected Long doInBackground(PendingActivity... pendingActivities) {
		return 0L;
	}
}
