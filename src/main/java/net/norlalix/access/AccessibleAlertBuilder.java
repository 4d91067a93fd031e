/*
 * An AlertDialog.Builder that adds nothing and builds exactly as its superclass does.
 */
package net.norlalix.access;

import android.app.AlertDialog;
import android.content.Context;

public class AccessibleAlertBuilder extends AlertDialog.Builder {

	public AccessibleAlertBuilder(Context context) {
		super(context);
	}
}
