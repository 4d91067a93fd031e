package android.support.v4.app;

import android.content.Intent;

/**
 * Stand-in for the old support library's Fragment, with only the members zxing's IntentIntegrator
 * 3.5.0 links against (see FragmentActivity beside it). The app hands the integrator an Activity,
 * never a support Fragment.
 */
public class Fragment {

	public FragmentActivity getActivity() {
		return null;
	}

	public void startActivityForResult(Intent intent, int requestCode) {
	}

	public void startActivity(Intent intent) {
	}
}
