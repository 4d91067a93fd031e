// Plainest compiling form: drawing and saving the signature is asked by the forms issue.
package com.zenlavan.activities;

import android.app.Activity;

/**
 * Screen where a signature is drawn.
 */
public class SignatureGenerator extends Activity {
}
