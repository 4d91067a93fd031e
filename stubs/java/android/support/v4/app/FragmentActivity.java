package android.support.v4.app;

/**
 * Stand-in for the old support library's FragmentActivity (not served where we reach): zxing's
 * IntentIntegrator 3.5.0 names it in forSupportFragment, which the app never calls, so the class
 * must only exist for the integrator to load.
 */
public class FragmentActivity extends android.app.Activity {
}
