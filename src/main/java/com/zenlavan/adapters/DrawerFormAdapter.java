package com.zenlavan.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenlavan.GNATUtils;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.model.ItemMainNavigationDrawer;

import java.util.ArrayList;

import net.norlalix.plus.OsmandApplication;

/**
 * Custom ArrayAdapter to create views in Navigation Drawer.
 */
public class DrawerFormAdapter extends ArrayAdapter<ItemMainNavigationDrawer> {

    //Constants for create views.
    private static final int TYPE_HEADER = 0;
    /**
     * These must equal the values items return from getType() and lie within
     * 0..getViewTypeCount()-1, as ListView requires.
     */
    private static final int TYPE_SUB_ITEM = 1;

    //Constants to identify important items in drawer.
    private static final int WORK_ORDER_MODE_ID = 52;
    /**
     * Item ids are matched against these constants in the constructor.
     */
    private static final int SYNC_SERVICE_ID = 59;
    private static final int PENDING_ID = 60;

    //LayoutInflater to create views.
    private LayoutInflater mInflater;

    //Context and data.
    private Context mContext;
    private ArrayList<ItemMainNavigationDrawer> data;

    //Items to update status.
    private ItemMainNavigationDrawer inWorkOrder;
    private ItemMainNavigationDrawer syncService;
    private ItemMainNavigationDrawer pendActService;


    public DrawerFormAdapter(@NonNull Context context, ArrayList<ItemMainNavigationDrawer> data) {
        // The base adapter holds the same list, but getCount and getItem read data directly.
        super(context, 0, data);

        mContext = context;
        this.data = data;

        //Stored the important items.
        for (ItemMainNavigationDrawer item : data) {
            // The first matching id sets each field and a later item with the same id replaces it.
            // If an id is absent, its field stays null and the update method for that item throws
            // NullPointerException.
            if (item.getId() == WORK_ORDER_MODE_ID)
                inWorkOrder = item;
            else if (item.getId()==SYNC_SERVICE_ID)
                syncService=item;
            else if (item.getId()==PENDING_ID)
                pendActService=item;
        }

        // The context must be an Activity, or this cast throws ClassCastException.
        mInflater = ((Activity) mContext).getLayoutInflater();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        //Called getItemViewType() to create the correct view.
        int typeView = getItemViewType(position);
        // Views are created only for the two known types. Any other type leaves convertView null,
        // and the bind step then fails.
        if (convertView == null) {

            //For each type of view create a specific holder.
            switch (typeView) {
                case TYPE_HEADER:
                    ViewHolderHeader viewHolderH = new ViewHolderHeader();
                    // With no parent, the root layout_ attributes of nav_header_main are not
                    // applied.
                    convertView = mInflater.inflate(R.layout.nav_header_main, null);
                    viewHolderH.tvName = convertView.findViewById(R.id.nav_header_textView);
                    convertView.setTag(viewHolderH);
                    break;
                case TYPE_SUB_ITEM:
                    ViewHolderSubItem viewHolderSub = new ViewHolderSubItem();
                    convertView = mInflater.inflate(R.layout.list_view_item_sub_option, parent, false);
                    viewHolderSub.tvName = convertView.findViewById(R.id.textViewNameSubOption);
                    convertView.setTag(viewHolderSub);
                    break;
            }
        }

        //Get item for specific position and bind it.
        ItemMainNavigationDrawer item = data.get(position);
        // Binding runs for both new and recycled rows. getItemViewType ensures a recycled row has
        // the holder type matching this position.
        switch (typeView) {
            case TYPE_HEADER:
                ViewHolderHeader holderHeader = (ViewHolderHeader) convertView.getTag();
                holderHeader.tvName.setText(item.getName());
                break;
            case TYPE_SUB_ITEM:
                ViewHolderSubItem holderSub = (ViewHolderSubItem) convertView.getTag();
                holderSub.tvName.setText(item.getName());
                break;
        }
        convertView.setEnabled(isEnabled(position));
        return convertView;
    }

    @Nullable
    @Override
    public ItemMainNavigationDrawer getItem(int position) {
        return data.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return data.get(position) != syncService || syncService.isEnabled();
    }

    /**
     * Changes the text that indicates whether work order
     * mode is on or off.
     *
     * @param isInWorkOrder if work order mode is active.
     */
    public void updateWorkOrder(boolean isInWorkOrder) {
        if (isInWorkOrder)
            inWorkOrder.setName(mContext.getResources().getString(R.string.stop_work_order_mode));
        else
            inWorkOrder.setName(mContext.getResources().getString(R.string.start_work_order_mode));

        // Redraws the list so the renamed item shows at once.
        notifyDataSetChanged();
    }

    /**
     * Updates the name of the sync service item and disables it in work order mode.
     *
     * @param inWorkOrderMode true or false.
     * @param syncServiceRun  true if service is running.
     */
    public void updateItemSyncService(boolean inWorkOrderMode,boolean syncServiceRun){
        //Disables item in work order mode.
        syncService.setEnabled(!inWorkOrderMode);

        //Changes the name of the sync service item.
        if (syncServiceRun)
            syncService.setName(mContext.getResources().getString(R.string.stop_sync_service));
        else
            syncService.setName(mContext.getResources().getString(R.string.start_sync_service));

        notifyDataSetChanged();
    }

    /**
     * Only renames the item. In work order mode, "start" is set when the service is not running
     * and pending activities exist. Outside it, "stop" is set when the service is running. Every
     * other case leaves the name as it was. No notifyDataSetChanged follows, so the change shows
     * on the next redraw.
     */
    public void updateItemPendingActivityService(boolean isWorkOrderMode){
        if(isWorkOrderMode){
            OsmandApplication app = (OsmandApplication) mContext.getApplicationContext();
            boolean pendingActivity = app.getPendingActivityManager().existsPendingActivities();

            if(!GNATUtils.isServiceRunning(mContext, "com.zenlavan.PendingActivityService")
                    && pendingActivity)
                pendActService.setName(mContext.getResources().getString(R.string.start_pending_activity_service));
        }
        else if(GNATUtils.isServiceRunning(mContext,"com.zenlavan.PendingActivityService"))
            pendActService.setName(mContext.getResources().getString(R.string.stop_pending_activity_service));
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // Must count every value getType() can return, here 0 and 1.
        return 2;
    }


    private static class ViewHolderHeader {
        TextView tvName;
    }

    private static class ViewHolderSubItem {
        TextView tvName;
    }
}
