package com.zenlavan.activities;

// Plainest compiling form: drawing and saving the signature is asked by the forms issue.

import android.app.Activity;

/**
 * Screen where a signature is drawn.
 */
public class SignatureGenerator extends Activity {
}
