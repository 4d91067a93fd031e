/*
 * Lists the centrality messages held by the application's CentralityMessageManager in a read-only
 * ListView and keeps that list current while the screen is visible. onCreate fetches the messages
 * once and wraps them in CentralityMessageAdapter. From onStart to onStop a local broadcast
 * receiver listens for ACTION_NEW_CENTRALITY_MESSAGES and makes the adapter clear itself and
 * refill from the manager. Each row shows date, sender and text beside a coloured square that
 * stands for the message importance. onResume hands the application's visual-notification handler
 * to GNATUtils, and onPause drops everything queued on that handler.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.GNATUtils;
import com.zenlavan.db.table.CentralityMessage;
import com.zenlavan.db.table.CentralityMessageManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.ColorAndStyleAdmin;
import com.zenlavan.views.CentralityNotifications;
import com.zenlavan.widget.GeneralMenu;

import java.util.List;

import net.norlalix.plus.OsmandApplication;

public class CentralityMessageListActivity extends ListActivity
{
    /**
     * Broadcasts must carry exactly this action string, because the receiver compares it with
     * equals before reloading.
     */
    public static final String ACTION_NEW_CENTRALITY_MESSAGES = "com.zenlavan.intent.action" +
            ".NEW_CENTRALITY_MESSAGES";
    private CentralityMessageAdapter centralityMessageAdapter;
    private CentralityMessageManager centralityMessageMgr;
    private OsmandApplication app;

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, so it can touch the
     * adapter directly. Any other action is logged and ignored. It relies on
     * centralityMessageAdapter having been set in onCreate, which always runs before onStart
     * registers the receiver.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            Log.i("GNAT Mobile", "intent: " + intent);
            if(ACTION_NEW_CENTRALITY_MESSAGES.equals(intent.getAction()))
                centralityMessageAdapter.reloadMessages();

        }
    };


    /**
     * Built in onCreateOptionsMenu. onPrepareOptionsMenu and onOptionsItemSelected call into it,
     * so they depend on the menu having been created first.
     */
    private GeneralMenu generalMenu = null;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        app = ((OsmandApplication) getApplication());
        centralityMessageMgr = app.getCentralityMessageManager();
        // The adapter must exist before onStart registers the receiver; otherwise an incoming
        // broadcast would reach a null adapter.
        centralityMessageAdapter = getCentralityMessageAdapter();
        setListAdapter(centralityMessageAdapter);

        ColorAndStyleAdmin.ColorLayoutFixer.upperColorManager(this);
    }

    @Override protected void onResume()
    {
        super.onResume();
        // get rid of possible pending taps on the CentralityNotification
        CentralityNotifications.clearCentralityMessagesNotification(this);
        GNATUtils.setBorderVisualNotification(this, app.getHandlerVisualNotification());
    }

    @Override protected void onStart()
    {
        super.onStart();

        // Registering here and unregistering in onStop are paired. The list therefore reloads only
        // while the activity is visible, and the receiver is not left registered after the
        // activity stops.
        final IntentFilter filter = new IntentFilter(ACTION_NEW_CENTRALITY_MESSAGES);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override protected void onStop()
    {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override protected void onPause()
    {
        super.onPause();
        // This is the same handler that onResume passes to GNATUtils. Passing a null token to
        // removeCallbacksAndMessages empties its whole queue, so nothing queued on it runs while
        // the activity is paused.
        Handler handlerVisualNotification = app.getHandlerVisualNotification();
        if(handlerVisualNotification != null)
            handlerVisualNotification.removeCallbacksAndMessages(null);
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        generalMenu = new GeneralMenu(this, menu);
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        generalMenu.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        return generalMenu.onOptionsItemSelected(item);
    }

    private CentralityMessageAdapter getCentralityMessageAdapter()
    {
        return new CentralityMessageAdapter(getMessagesForAdapter());
    }

    private List<CentralityMessage> getMessagesForAdapter()
    {
        return centralityMessageMgr.getMessageList();
    }

    class CentralityMessageAdapter extends ArrayAdapter<CentralityMessage>
    {
        /**
         * Holds the same list object that was handed to the superclass; getCentralityMessage
         * indexes into it with the row position.
         */
        private List<CentralityMessage> sourceList;

        public CentralityMessageAdapter(List<CentralityMessage> cms)
        {
            super(CentralityMessageListActivity.this, R.layout.centrality_message_list_item, cms);
            sourceList = cms;
        }
        private CentralityMessage getCentralityMessage(int index)
        {
            return sourceList.get(index);
        }

        /**
         * Clears the adapter's items and adds a fresh list from the manager. It then notifies the
         * ListView so it redraws its rows with the new content.
         */
        public void reloadMessages()
        {
            clear();
            addAll(getMessagesForAdapter());
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolderCentralityMessage currentViewHolder;
            // Rows are recycled. A new row is inflated and its four child views are cached in a
            // holder stored as the view's tag. A recycled row reuses that holder and skips the
            // findViewById lookups.
            if (null == view)
            {
                LayoutInflater mInflater = CentralityMessageListActivity.this.getLayoutInflater();
                view = mInflater.inflate(R.layout.centrality_message_list_item, parent, false);

                currentViewHolder = new ViewHolderCentralityMessage();
                currentViewHolder.checkBox = view.findViewById(R.id.checkBox);
                currentViewHolder.date = view.findViewById(R.id.lblDate);
                currentViewHolder.sender = view.findViewById(R.id.lblSender);
                currentViewHolder.message = view.findViewById(R.id.lblMessage);

                view.setTag(currentViewHolder);
            }
            else
            {
                currentViewHolder = (ViewHolderCentralityMessage) view.getTag();
            }

            CentralityMessage item = getCentralityMessage(position);

            currentViewHolder.date.setText("(" + GNATUtils.calendarDateTimeToDisplayString(item.getDate()) +
                    ")");
            currentViewHolder.sender.setText(item.getSender());
            currentViewHolder.message.setText(item.getMessage());

            int colorResource;
            // Importance is matched case-sensitively: "high" gives red, "normal" gives dark
            // yellow, and any other value, for example "low" or "HIGH", falls through to green.
            if (item.getImportance().equals("high"))
                colorResource = R.color.color_centrality_red;
            else if (item.getImportance().equals("normal"))
                colorResource = R.color.color_centrality_yellow_dark;
            else
                colorResource = R.color.color_centrality_green;

            // setWidth and setHeight take pixels, so the 20 dp side is first passed through
            // GNATUtils.dpToPx with the adapter's context.
            final int dp = 20;
            int px = GNATUtils.dpToPx(dp, getContext());
            currentViewHolder.checkBox.setWidth(px);
            currentViewHolder.checkBox.setHeight(px);

            // The same colour fills both the check box's button drawable and its background, so
            // the box is drawn as one solid coloured square instead of the usual check graphic.
            ColorDrawable dr = new ColorDrawable(getResources().getColor(colorResource));
            currentViewHolder.checkBox.setButtonDrawable(dr);
            currentViewHolder.checkBox.setBackgroundColor(getContext().getResources().getColor(
                    colorResource));

            return view;
        }

        /**
         * Returning false for every position makes all rows non-clickable, so the list is
         * display-only.
         */
        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }

        private class ViewHolderCentralityMessage
        {
            CheckBox checkBox;
            TextView date;
            TextView sender;
            TextView message;
        }

    }
}
