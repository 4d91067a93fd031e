/*
 * Shows a screen with one padded text view. The view holds the full version that
 * Version.getFullVersion gives for the running application, and the build_info string on the line
 * below it.
 */
package net.norlalix.plus.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.Version;

/**
 * Shows the version of the installed application and its build.
 */
public class ContributionVersionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Converts 16 dp to pixels. At density 2.0 the padding is 32 px on each side.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		TextView text = new TextView(this);
		text.setPadding(padding, padding, padding, padding);
		text.setText(Version.getFullVersion((OsmandApplication) getApplication()) + "\n"
				+ getString(R.string.build_info));
		setContentView(text);
	}
}
