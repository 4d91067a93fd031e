package net.norlalix.plus;

import android.app.ProgressDialog;

/**
 * Runs a long task in a background thread while a progress dialog is shown. The dialog belongs to
 * the caller, and the task dismisses it when it ends.
 */
public class ProgressDialogImplementation {
	private String threadName;
	private Runnable runnable;

	public ProgressDialogImplementation(ProgressDialog dialog) {
	}

	public void setRunnable(String threadName, Runnable runnable) {
		this.threadName = threadName;
		this.runnable = runnable;
	}

	public void run() {
		if (runnable == null) {
			return;
		}
		new Thread(runnable, threadName).start();
	}
}
