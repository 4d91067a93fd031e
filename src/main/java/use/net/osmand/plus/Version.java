package use.net.osmand.plus;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

public class Version {

	/**
	 * The application name followed by its version name, e.g. "GNAT Mobile 5.1.16".
	 */
	public static String getAppVersion(OsmandApplication app) {
		return app.getString(R.string.app_name) + " " + getPackageInfo(app).versionName;
	}

	/**
	 * getAppVersion with the version code added, e.g. "GNAT Mobile 5.1.16 #534".
	 */
	public static String getFullVersion(OsmandApplication app) {
		return getAppVersion(app) + " #" + getPackageInfo(app).versionCode;
	}

	/**
	 * There is no free edition of this application.
	 */
	public static boolean isFreeVersion(OsmandApplication app) {
		return false;
	}

	private static PackageInfo getPackageInfo(OsmandApplication app) {
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// the running package is always known
			throw new IllegalStateException(e);
		}
	}
}
