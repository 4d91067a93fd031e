/*
 * Base for expandable list adapters that share one way of drawing each group's indicator icon.
 * adjustIndicator chooses it from the group's state: pushed when expanded, empty when collapsed
 * with no children, otherwise unpushed. The row view passed in must contain an explist_indicator
 * ImageView.
 */
package net.norlalix.plus.activities;

import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.zenlavan.gnatmobile5.R;

public abstract class OsmandBaseExpandableListAdapter extends BaseExpandableListAdapter {
	
	protected void adjustIndicator(int groupPosition, boolean isExpanded, View convertView){
		ImageView indicatorView = (ImageView) convertView.findViewById(R.id.explist_indicator);
		if (!isExpanded) {
			int childrenCount = this.getChildrenCount(groupPosition);
			if (childrenCount == 0) {
				indicatorView.setImageResource(R.drawable.expandable_category_empty);
			} else {
				indicatorView.setImageResource(R.drawable.expandable_category_unpushed);
			}
		} else {
			indicatorView.setImageResource(R.drawable.expandable_category_pushed);
		}
	}
}
