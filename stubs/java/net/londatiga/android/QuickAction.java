// Stand-in for the londatiga QuickAction popup library's QuickAction, which this project doesn't hold;
// written from its callers.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup anchored below a view that lists action items, each with its icon and title. Clicking an
 * item runs its listener; the popup stays open until dismiss() or a touch outside it.
 */
public class QuickAction {
	private final View anchor;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private PopupWindow window;

	public QuickAction(View anchor) {
		this.anchor = anchor;
	}

	/**
	 * Inserts the item at the given position of the list; 0 puts it first.
	 */
	public void addActionItem(ActionItem item, int position) {
		items.add(position, item);
	}

	public void show() {
		Context context = anchor.getContext();
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);

		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(padding, padding, padding, padding);
		for (final ActionItem item : items) {
			TextView row = new TextView(context);
			row.setText(item.getTitle());
			row.setTextColor(Color.BLACK);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			row.setCompoundDrawablePadding(padding);
			row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			if (item.getListener() != null) {
				row.setOnClickListener(item.getListener());
			}
			list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is needed for touches outside the popup to dismiss it.
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (window != null) {
			window.dismiss();
		}
	}
}
