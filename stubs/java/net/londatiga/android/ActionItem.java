// Stand-in for the londatiga QuickAction popup library's ActionItem, which this project doesn't hold;
// written from its callers.
package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction popup: a title, an icon and the listener run when it is clicked.
 */
public class ActionItem {
	private String title;
	private Drawable icon;
	private View.OnClickListener listener;

	public void setTitle(String title) {
		this.title = title;
	}

	String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	Drawable getIcon() {
		return icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	View.OnClickListener getListener() {
		return listener;
	}
}
