/*
 * Shows one card per remote document type with its display name, a description saying remote task
 * or remote form, and a create button. The button hands the document type to the hosting
 * RemoteFormActivity: remote tasks go to createTaskDialog and forms to startFormDataActivity.
 * updateItems swaps in a new list and rebinds every card.
 */
package com.zenlavan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavan.RemoteDocumentType;
import com.zenlavan.activities.RemoteFormActivity;
import com.zenlavan.gnatmobile5.R;

import java.util.ArrayList;

public class RecyclerFormAdapter extends RecyclerView.Adapter<RecyclerFormAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<RemoteDocumentType> data;

    public RecyclerFormAdapter(Context context, ArrayList<RemoteDocumentType> documentTypes) {
        data = documentTypes;
        mContext = context;
    }

    @Override
    public int getItemCount() { return data.size();}

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflates the card layout for each item

        View mView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.card_view_form, parent, false);

        return new ViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.tvTitle.setText(data.get(position).getDisplayName());
        holder.tvDescription.setText(
                data.get(position).isRemoteTask() ?
                        mContext.getString(R.string.remote_task) :
                        mContext.getString(R.string.remote_form)
                );

        holder.btnCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The casts need mContext to be a RemoteFormActivity, or the click throws
                // ClassCastException; data is read at click time with the bound position.
                if (data.get(position).isRemoteTask()) {
                    ((RemoteFormActivity) mContext).createTaskDialog(data.get(position));
                } else {
                    ((RemoteFormActivity) mContext).startFormDataActivity(data.get(position));
                }

            }
        });


    }

    public void updateItems(ArrayList<RemoteDocumentType> list) {
        // Keeps the given list itself rather than copying it; notifyDataSetChanged then rebinds
        // all cards against it.
        data = list;
        notifyDataSetChanged();
    }


    // inner class to initialize the views of in the list
    public static class ViewHolder extends RecyclerView.ViewHolder {


        TextView tvTitle;
        TextView tvDescription;
        Button btnCreate;

        public ViewHolder(View itemView) {
            super(itemView);

            tvTitle= (TextView)itemView.findViewById(R.id.card_title);
            tvDescription = (TextView)itemView.findViewById(R.id.card_text_description);
            btnCreate = (Button) itemView.findViewById(R.id.button);

        }
    }
}
