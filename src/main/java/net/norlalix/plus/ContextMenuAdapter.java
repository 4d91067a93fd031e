package net.norlalix.plus;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a context menu: a string resource id naming each item, an optional icon and an
 * optional click handler.
 */
public class ContextMenuAdapter {

	public interface OnContextMenuClick {
		void onContextMenuClick(int itemId, int pos, boolean isChecked, DialogInterface dialog);
	}

	private final Context ctx;
	private final List<Integer> items = new ArrayList<Integer>();
	private final List<Integer> images = new ArrayList<Integer>();
	private final List<OnContextMenuClick> listeners = new ArrayList<OnContextMenuClick>();

	public ContextMenuAdapter(Context ctx) {
		this.ctx = ctx;
	}

	public void registerItem(int stringResId, int icon) {
		registerItem(stringResId, icon, null, -1);
	}

	/**
	 * A negative pos adds the item at the end.
	 */
	public void registerItem(int stringResId, int icon, OnContextMenuClick listener, int pos) {
		if (pos < 0 || pos > items.size()) {
			pos = items.size();
		}
		items.add(pos, stringResId);
		images.add(pos, icon);
		listeners.add(pos, listener);
	}

	public int getItemId(int pos) {
		return items.get(pos);
	}

	public String getItemName(int pos) {
		return ctx.getString(items.get(pos));
	}

	public String[] getItemNames() {
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = getItemName(i);
		}
		return names;
	}

	/**
	 * 0 when the item has no icon.
	 */
	public int getImageId(int pos) {
		return images.get(pos);
	}

	/**
	 * null when the item has no handler of its own.
	 */
	public OnContextMenuClick getClickAdapter(int pos) {
		return listeners.get(pos);
	}
}
