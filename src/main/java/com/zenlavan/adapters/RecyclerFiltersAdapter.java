/*
 * Lists named filters, each with an image button whose icon shows the filter's state: icon_map
 * when enabled, start_work_order_mode_icon when off. A button click flips the ItemFilter's enabled
 * flag in place and swaps the icon directly. getFiltersSelected reads the flags back by position,
 * and clean turns every filter off and redraws. The ItemFilter objects in the constructor's list
 * are the shared state, so anyone holding that list sees the toggles.
 */
package com.zenlavan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavan.gnatmobile5.R;
import com.zenlavan.model.ItemFilter;

import java.util.ArrayList;

public class RecyclerFiltersAdapter extends RecyclerView.Adapter<RecyclerFiltersAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<ItemFilter> data;

    public RecyclerFiltersAdapter(Context context, ArrayList<ItemFilter> filterList) {
        mContext = context;
        // Stores the caller's list itself, so toggles change the caller's ItemFilter objects.
        data = filterList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter,parent,
                false);
        return new ViewHolder(v);
    }

    public void onBindViewHolder(ViewHolder holder, final int position) {
        ItemFilter item = data.get(position);

        if (item.isEnabledFilter()) {
            holder.imageButtonFilter.setBackground(
                    ContextCompat.getDrawable(mContext, R.drawable.icon_map));
        } else {
            holder.imageButtonFilter.setBackground(
                    ContextCompat.getDrawable(mContext, R.drawable.start_work_order_mode_icon));
        }
        holder.nameFilter.setText(item.getNameFilter());

        // The listener is replaced on every bind, so a recycled holder toggles the filter at its
        // current position.
        setButtonAndSetListener(mContext, holder.imageButtonFilter, position );
    }

    public int getItemCount() {
        return data.size();
    }

    private void setButtonAndSetListener(final Context mContex, final ImageButton btn,
                                         final int pos) {
        btn.setOnClickListener(new View.OnClickListener() {
            // Captured when the listener is created; the click sets the icon itself without
            // notifyDataSetChanged, drawing what onBindViewHolder would draw for the new state.
            ItemFilter item = data.get(pos);
            public void onClick(View view) {
                // toggle the filter and its icon
                if (item.isEnabledFilter()) {
                    btn.setBackground(
                            ContextCompat.getDrawable(mContex, R.drawable.start_work_order_mode_icon));
                    item.setEnabledFilter(false);
                } else {
                    btn.setBackground(
                            ContextCompat.getDrawable(mContex, R.drawable.icon_map));
                    item.setEnabledFilter(true);

                }

            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        // init the item view's
        TextView nameFilter;
        ImageButton imageButtonFilter;


        public ViewHolder(View itemView) {
            super(itemView);
            // get the reference of item view's
            nameFilter = itemView.findViewById(R.id.name_filter);
            imageButtonFilter = itemView.findViewById(R.id.image_filter);

        }
    }

    public boolean[] getFiltersSelected() {
        // Index i of the result matches index i of data; an empty list gives an empty array.
        boolean[] selected = new boolean[data.size()];
        for(int i = 0; i < data.size(); i++) {
            selected[i] = data.get(i).isEnabledFilter();
        }

        return selected;
    }

    public void clean() {
        for (ItemFilter filter : data) {
            filter.setEnabledFilter(false);
        }

        // Rebinds every row so all icons show the cleared state.
        notifyDataSetChanged();
    }
}
