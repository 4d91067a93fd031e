package com.zenlavan;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenlavan.activities.NewMainMenuActivity;
import com.zenlavan.views.CentralityNotifications;

import net.norlalix.plus.OsmandApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import use.net.osmand.plus.OsmandSettings;

/**
 * Downloads the files of pending activities: GET {@code https://host:port/backend/db/} + file_name (with
 * usrname/usrpwd when the activity asks for credentials), checks the md5, unzips a compressed file into
 * the activity's location (under the app's files) or else saves it there under the last segment of
 * file_name, backs up the file named backup_file_name to Download/gnatmobile, reloads the offline maps when the activity
 * asks for it, and then removes the pending activity. A file whose md5 does not match is discarded and
 * its activity kept for a later try. Returns the number of files saved. The download notification, whose action defers
 * the downloads, shows the file in progress until the run ends.
 */
public class DownloadFileFromURL extends AsyncTask<PendingActivity, Integer, Long> {

	private final Context context;

	public DownloadFileFromURL(Context context) {
		this.context = context;
	}

	@Override
	protected Long doInBackground(PendingActivity... pendingActivities) {
		OsmandApplication app = (OsmandApplication) context.getApplicationContext();
		OsmandSettings settings = app.getSettings();
		long saved = 0;
		CentralityNotifications.startPendingActivityNotification(context);
		for (int i = 0; i < pendingActivities.length && !isCancelled(); i++) {
			PendingActivity pendingActivity = pendingActivities[i];
			CentralityNotifications.progressUpdatePendingActivityNotification(context, 0, i + 1, pendingActivities.length);
			File folder = app.getAppPath(pendingActivity.getLocation());
			File temp = new File(folder, pendingActivity.getLocalFileName() + ".part");
			try {
				String url = GNATUtils.getURLBase(settings) + pendingActivity.getServerFileName();
				if (pendingActivity.needSendCredentials())
					url += "?usrname=" + URLEncoder.encode(settings.CENTRALITY_USER_NAME.get(), "UTF-8")
							+ "&usrpwd=" + URLEncoder.encode(settings.CENTRALITY_PASSWORD.get(), "UTF-8");
				HttpsURLConnection con = GNATUtils.getHttpsURLConnectionForDownloadFile(url, context, false);
				con.setRequestMethod("GET");
				if (con.getResponseCode() != HttpsURLConnection.HTTP_OK) {
					Log.i("GNAT Mobile", "No se pudo descargar " + pendingActivity.getServerFileName() + ": " + con.getResponseCode());
					con.disconnect();
					continue;
				}
				folder.mkdirs();
				try (InputStream is = con.getInputStream();
					 OutputStream os = new FileOutputStream(temp)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = is.read(buffer)) != -1; )
						os.write(buffer, 0, n);
				} finally {
					con.disconnect();
				}

				if (!GNATUtils.getMD5Checksum(temp.getPath()).equalsIgnoreCase(pendingActivity.getMd5())) {
					Log.i("GNAT Mobile", "md5 incorrecto: " + pendingActivity.getServerFileName());
					temp.delete();
					continue;
				}
				boolean ok;
				if (pendingActivity.isCompressed()) {
					ok = GNATUtils.unpackZip(app, folder.getPath() + "/", temp.getPath());
					temp.delete();
				} else {
					File target = new File(folder, pendingActivity.getLocalFileName());
					target.delete();
					ok = temp.renameTo(target);
				}
				if (ok) {
					// On the main thread: NewMainMenuActivity makes a Handler when its class is loaded.
					if (!pendingActivity.getBackupFileName().equals(""))
						new Handler(Looper.getMainLooper()).post(() -> {
							try {
								NewMainMenuActivity.backupPendingActivityFile(folder.getAbsolutePath(), pendingActivity.getBackupFileName(), context);
							} catch (IOException e) {
								e.printStackTrace();
							}
						});
					if (pendingActivity.needReloadMaps())
						app.getResourceManager().reloadIndexes(null);
					app.getPendingActivityManager().deletePendingActivity(pendingActivity);
					saved++;
				}
			} catch (Exception e) {
				e.printStackTrace();
				temp.delete();
			}
		}
		return saved;
	}

	@Override
	protected void onPostExecute(Long saved) {
		CentralityNotifications.clearPendingActivityNotification(context);
	}
}
