/*
 * Token input view whose tokens are crew members, each shown as a small view with the member's
 * name.
 */
package com.zenlavan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavan.db.table.CrewMember;
import com.zenlavan.gnatmobile5.R;
import com.tokenautocomplete.TokenCompleteTextView;

import net.norlalix.plus.OsmandApplication;

public class MembersCompletionView extends TokenCompleteTextView<CrewMember> {

    public MembersCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs );
    }

    @Override
    protected CrewMember defaultObject(String completionText) {
        // Turns typed text into a token by asking the application's crew member manager for the
        // CrewMember matching that text.
        OsmandApplication app = (OsmandApplication) getContext().getApplicationContext();
        return app.getCrewMemberManager().getCrewMember( completionText );
    }

    @Override
    protected View getViewForObject(CrewMember object) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the parent only for layout parameters; false keeps it unattached, and the
        // returned view is what the token shows.
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.member_token, (ViewGroup) getParent(), false);
        ((TextView)view.findViewById(R.id.name)).setText(object.getName());
        return view;
    }
}
