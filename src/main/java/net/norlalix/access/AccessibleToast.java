/*
 * Static passthroughs to Toast.makeText, taking the text as a CharSequence or as a string resource
 * id; the toast returned is not shown yet.
 */
package net.norlalix.access;

import android.content.Context;
import android.widget.Toast;

public class AccessibleToast {

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return Toast.makeText(context, resId, duration);
	}
}
