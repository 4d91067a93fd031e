/*
 * Shows the user activity log as a list and puts the entry count in the action bar title. onCreate
 * reads the entries from the application's log manager into an inner ArrayAdapter. Between onStart
 * and onStop, a local broadcast receiver listens for ACTION_NEW_USER_ACTIVITY, and each matching
 * broadcast makes the adapter refetch the entries, redraw and update the title. Each row shows a
 * date, a description and a small square that is orange for unsynchronized entries and green for
 * synchronized ones. Tapping an entry that has a business id opens ObjectDataActivity with that id
 * under "BUSINESS_ID".
 */
package com.zenlavan.activities;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.GNATUtils;
import com.zenlavan.db.table.UserActivityLog;
import com.zenlavan.db.table.UserActivityLogManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.ColorAndStyleAdmin;
import com.zenlavan.widget.GeneralMenu;

import java.util.List;

import net.norlalix.plus.OsmandApplication;

public class UserActivityLogListActivity extends ListActivity {
    private OsmandApplication app;
    private UserActivityLogManager userActivityLogMgr;
    private UserActivityLogAdapter userActivityLogAdapter;
    /**
     * Local broadcasts must carry exactly this action to trigger a reload; onStart also uses it to
     * build the receiver's filter.
     */
    public static final String ACTION_NEW_USER_ACTIVITY = "com.zenlavan.intent.action.NEW_USER_ACTIVITY";
    /**
     * Registered only while started, so broadcasts sent while the activity is stopped are not seen
     * and the list refreshes only on the next broadcast. The action is checked again here before
     * reloading.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("GNAT Mobile", "intent: " + intent);
            if (ACTION_NEW_USER_ACTIVITY.equals(intent.getAction())) {
                userActivityLogAdapter.reloadUserActivities();
            }
        }
    };

    private GeneralMenu generalMenu = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        app = (OsmandApplication) getApplication();

        userActivityLogMgr = app.getUserActivityLogManager();
        // Must come after userActivityLogMgr is assigned, because building the adapter reads the
        // list from it. reloadTitle must come after this, because it reads the adapter's count.
        userActivityLogAdapter = getUserActivityLogAdapter();
        setListAdapter(userActivityLogAdapter);
        reloadTitle();
        ColorAndStyleAdmin.ColorLayoutFixer.upperColorManager(this);
    }

    /**
     * With five entries in the adapter, the title becomes the user_activity_log string followed by
     * " (5)". Called on create and after every reload.
     */
    private void reloadTitle() {
        getActionBar().setTitle(
                getString(R.string.user_activity_log) + " ("
                        + userActivityLogAdapter.getCount() + ")");
    }

    @Override
    protected void onResume() {
        super.onResume();
        GNATUtils.setBorderVisualNotification(this, app.getHandlerVisualNotification());
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ACTION_NEW_USER_ACTIVITY);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing a null token to removeCallbacksAndMessages drops every pending callback and
        // message on the shared notification handler, which onResume hands back to
        // setBorderVisualNotification.
        Handler h = app.getHandlerVisualNotification();
        if (h != null)
            h.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // generalMenu exists only after this runs. onPrepareOptionsMenu and onOptionsItemSelected
        // both delegate to it.
        generalMenu = new GeneralMenu(this, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        generalMenu.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        item.getItemId();

        // The id read above is discarded; GeneralMenu decides how every item is handled.
        return generalMenu.onOptionsItemSelected(item);
    }

    private UserActivityLogAdapter getUserActivityLogAdapter() {
        UserActivityLogAdapter list = new UserActivityLogAdapter(getUserActivitiesForAdapter());
        return list;
    }

    private List<UserActivityLog> getUserActivitiesForAdapter() {
        List<UserActivityLog> retVal = userActivityLogMgr.getUserActivitiesList();
        return retVal;
    }

    @Override
    protected void onListItemClick(ListView l, View view, int position, long id) {
        GNATUtils.delayEnabledControl(l, 300);
        UserActivityLog userActivityLog = userActivityLogAdapter.getItem(position);

        // Taps on entries without a business id do nothing.
        if (userActivityLog.getBusinessId() != null) {
            Intent intent = new Intent(UserActivityLogListActivity.this, ObjectDataActivity.class);
            Bundle b = new Bundle();
            b.putString("BUSINESS_ID", userActivityLog.getBusinessId());
            intent.putExtras(b);
            startActivity(intent);

        }
    }

    class UserActivityLogAdapter extends ArrayAdapter<UserActivityLog> {
        /**
         * ArrayAdapter keeps a reference to the list it is given, so clear and addAll in
         * reloadUserActivities change this same list. That keeps getUserActivityLog consistent
         * with getCount.
         */
        private List<UserActivityLog> sourceList;

        public UserActivityLogAdapter(List<UserActivityLog> list) {
            super(UserActivityLogListActivity.this, R.layout.user_activity_list_item, list);
            sourceList = list;
        }

        private UserActivityLog getUserActivityLog(int position) {

            return sourceList.get(position);

        }

        /**
         * Replaces the whole contents with a fresh read from the manager instead of appending,
         * then redraws and refreshes the count in the title.
         */
        public void reloadUserActivities() {
            clear();
            addAll(getUserActivitiesForAdapter());
            notifyDataSetChanged();
            reloadTitle();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // ViewHolder will buffer the assess to the individual fields of the row
            // layout
            ViewHolderUserActivity holder;
            // Recycle existing view if passed as parameter
            // This will save memory and time on Android
            // This only works if the base layout for all classes are exactly the same
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.user_activity_list_item, parent, false);

                holder = new ViewHolderUserActivity();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                holder.date = (TextView) convertView.findViewById(R.id.lblDate);
                holder.description = (TextView) convertView.findViewById(R.id.lblDescription);
                convertView.setTag(holder);
            } else {
                // view already defined, retrieve view holder
                holder = (ViewHolderUserActivity) convertView.getTag();
            }


            UserActivityLog userActivityLog = getUserActivityLog(position);

            holder.date.setText(GNATUtils.calendarDateTimeToDisplayString(userActivityLog.getDate()));

            holder.description.setText(userActivityLog.getDescription());

            // Holds a color resource id, not a color value; the id is resolved to a color through
            // getResources().getColor below.
            int color = 0;
            if (!userActivityLog.wasSynchronized()) {
                color = R.color.color_dark_orange;
            } else {
                color = R.color.color_dark_green;
            }

            // 20 dp is converted to pixels for this device's density, so the square keeps the same
            // physical size on every screen.
            int size = GNATUtils.dpToPx(20, getContext());
            holder.checkBox.setWidth(size);
            holder.checkBox.setHeight(size);
            ColorDrawable myColor = new ColorDrawable(getResources().getColor(color));
            // The button drawable and the background use the same color, so the checkbox shows as
            // a plain colored square instead of a tick box.
            holder.checkBox.setButtonDrawable(myColor);

            holder.checkBox.setBackgroundColor(
                    getContext().getResources().getColor(color));
            return convertView;
        }

        private class ViewHolderUserActivity {
            CheckBox checkBox;
            TextView date;
            TextView description;

        }

    }
}
