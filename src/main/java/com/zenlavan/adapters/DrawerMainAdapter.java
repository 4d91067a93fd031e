/*
 * Builds the rows of a navigation drawer from a list of entries, using four row layouts (header,
 * separator, icon item, sub-item) chosen by each entry's getType(). The constructor scans the list
 * once and keeps references to the entries with certain ids. enabledTaskAndForms and
 * updateWorkOrder then change those entries in place and call notifyDataSetChanged to redraw. Text
 * colors follow the night-mode bits of the current configuration. Each row's clickability and
 * sub-item greying both come from the entry's own enabled flag.
 */
package com.zenlavan.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenlavan.gnatmobile5.R;
import com.zenlavan.model.ItemMainNavigationDrawer;

import java.util.ArrayList;

/**
 * Custom ArrayAdapter to create views in Navigation Drawer.
 */
public class DrawerMainAdapter extends ArrayAdapter<ItemMainNavigationDrawer> {

    //Constants for create views.
    private static final int TYPE_HEADER = 0;
    /**
     * These values must match what entries return from getType() and stay within 0 to
     * getViewTypeCount() minus one, because ListView uses them to pick which recycled views to
     * reuse.
     */
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_SUB_ITEM = 3;

    //Constants to identify important items in drawer.
    private static final int HEADER_ID = 98;
    /**
     * Compared with getId() in the constructor. If no entry has an id, its field stays null; if
     * several share one, the last match is kept.
     */
    private static final int WORK_ORDER_MODE_ID = 52;
    private static final int FORMS_ID = 300;
    private static final int START_WORK_SHIFT_ID = 800;
    private static final int TASKS_ID = 400;
    private static final int SYNC_SERVICE_ID=58;
    private static final int PENDING_ID=59;

    //LayoutInflater to create views.
    private LayoutInflater mInflater;

    //Context and data.
    private Context mContext;
    private ArrayList<ItemMainNavigationDrawer> data;

    //Items to update status.
    private ItemMainNavigationDrawer forms;
    private ItemMainNavigationDrawer tasks;
    private ItemMainNavigationDrawer inWorkOrder;
    private ItemMainNavigationDrawer startShiftWork;
    private ItemMainNavigationDrawer syncService;
    private ItemMainNavigationDrawer pendActService;

    /**
     * The context must be an Activity, because the constructor casts it to get the layout
     * inflater.
     */
    public DrawerMainAdapter(@NonNull Context context, ArrayList<ItemMainNavigationDrawer> data) {
        super(context, 0, data);

        mContext = context;
        this.data = data;

        //Stored the important items.
        for (ItemMainNavigationDrawer item : data) {
            // In this else-if chain each entry can fill at most one field.
            if (item.getId() == FORMS_ID)
                forms = item;
            else if (item.getId() == TASKS_ID)
                tasks = item;
            else if (item.getId() == START_WORK_SHIFT_ID)
                startShiftWork = item;
            else if (item.getId() == WORK_ORDER_MODE_ID)
                inWorkOrder = item;
            else if (item.getId() == SYNC_SERVICE_ID)
                syncService=item;
            else if (item.getId() == PENDING_ID)
                pendActService=item;

        }

        mInflater = ((Activity) mContext).getLayoutInflater();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Keeps only the night-mode bits of uiMode so they can be compared with UI_MODE_NIGHT_YES.
        int uiMode = mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        //Called getItemViewType() to create the correct view.
        int typeView = getItemViewType(position);
        if (convertView == null) {

            //For each type of view create a specific holder.
            switch (typeView) {
                case TYPE_HEADER:
                    ViewHolderHeader viewHolderH = new ViewHolderHeader();
                    convertView = mInflater.inflate(R.layout.nav_header_main, null);
                    viewHolderH.tvName = convertView.findViewById(R.id.nav_header_textView);
                    if (uiMode == Configuration.UI_MODE_NIGHT_YES)
                        viewHolderH.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
                    convertView.setTag(viewHolderH);
                    break;
                case TYPE_SUB_ITEM:
                    ViewHolderSubItem viewHolderSub = new ViewHolderSubItem();
                    convertView = mInflater.inflate(R.layout.list_view_item_sub_option, parent, false);
                    viewHolderSub.tvName = convertView.findViewById(R.id.textViewNameSubOption);
                    // Saves the layout's original text colors before any override, so a sub-item
                    // that is enabled in day mode can get them back when its view is reused.
                    viewHolderSub.defaultColors = viewHolderSub.tvName.getTextColors();
                    if (!data.get(position).isEnabled())
                        viewHolderSub.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_grey));
                    else if (uiMode == Configuration.UI_MODE_NIGHT_YES) {
                        viewHolderSub.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
                    }
                    convertView.setTag(viewHolderSub);
                    break;
                case TYPE_SEPARATOR:
                    // Separators get no holder or tag, and the binding switch below leaves them
                    // untouched.
                    convertView = mInflater.inflate(R.layout.layout_divider, parent, false);
                    break;
                case TYPE_ITEM:
                    ViewHolderItem viewHolderItem = new ViewHolderItem();
                    convertView = mInflater.inflate(R.layout.list_view_item, parent, false);
                    viewHolderItem.img = convertView.findViewById(R.id.imageViewIcon);
                    viewHolderItem.tvName = convertView.findViewById(R.id.textViewName);
                    if (uiMode == Configuration.UI_MODE_NIGHT_YES)
                        viewHolderItem.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
                    convertView.setTag(viewHolderItem);
                    break;
            }
        }

        //Get item for specific position and bind it.
        ItemMainNavigationDrawer item = data.get(position);
        // Runs for both new and recycled views. A recycled view always comes from a position with
        // the same view type, so the tag cast matches.
        switch (typeView) {
            case TYPE_HEADER:
                ViewHolderHeader holderHeader = (ViewHolderHeader) convertView.getTag();
                // For an entry named "admin", the header shows the centrality_login_user string,
                // then ": admin".
                String text = mContext.getResources().getString(R.string.centrality_login_user) + ": " + item.getName();
                holderHeader.tvName.setText(text);
                break;
            case TYPE_ITEM:
                ViewHolderItem holder = (ViewHolderItem) convertView.getTag();
                holder.img.setImageResource(item.getIcon());
                holder.tvName.setText(item.getName());
                break;
            case TYPE_SUB_ITEM:
                ViewHolderSubItem holderSub = (ViewHolderSubItem) convertView.getTag();
                holderSub.tvName.setText(item.getName());
                // All three branches set a color, because a reused view may still show grey from a
                // disabled entry or white from an earlier night-mode bind.
                if (!item.isEnabled())
                    holderSub.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.color_dark_grey));
                else if (uiMode == Configuration.UI_MODE_NIGHT_YES)
                    holderSub.tvName.setTextColor(ContextCompat.getColor(mContext, R.color.color_white));
                else
                    holderSub.tvName.setTextColor(holderSub.defaultColors);
                break;
        }
        return convertView;
    }

    @Nullable
    @Override
    public ItemMainNavigationDrawer getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Enables or disables the tasks and forms items.
     *
     * @param master true to enable them.
     */
    public void enabledTaskAndForms(boolean master) {
        // tasks is null-checked but forms is not, so data must contain an entry with FORMS_ID
        // before this is called.
        if (tasks != null)
            tasks.setEnabled(master);

        forms.setEnabled(master);

        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled entries cannot be clicked. The flag is read on each call, so changes from
        // enabledTaskAndForms apply as soon as the list redraws.
        return data.get(position).isEnabled();
    }

    /**
     * Changes the text that indicates whether work order
     * mode is on or off.
     *
     * @param isInWorkOrder if work order mode is active.
     */
    public void updateWorkOrder(boolean isInWorkOrder) {
        // Does nothing, not even a redraw, if the list has no work order entry.
        if (inWorkOrder != null) {
            if (isInWorkOrder)
                inWorkOrder.setName(mContext.getResources().getString(R.string.stop_work_order_mode));
            else
                inWorkOrder.setName(mContext.getResources().getString(R.string.start_work_order_mode));

            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants, because ListView keeps one pool of recycled
        // views for each type.
        return 4;
    }


    private static class ViewHolderHeader {
        TextView tvName;
    }

    private static class ViewHolderItem {
        ImageView img;
        TextView tvName;
    }

    private static class ViewHolderSubItem {
        TextView tvName;
        /**
         * Original colors saved when the row was inflated; getView restores them for enabled
         * sub-items outside night mode.
         */
        ColorStateList defaultColors;
    }
}
