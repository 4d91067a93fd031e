/*
 * Shows task points as grid rows and either opens a task's form on click or offers map directions
 * on long-click. Each bound row is styled in turn: bold italic when it matches the search text,
 * then a gray, alternating or highlighted background, then a colored tag. The adapter shares
 * several persisted settings with the screens it opens: the next element for agil processing, the
 * currently selected element and the sorted flag. Clicks record the following row's business id,
 * and a later construction in work order mode reads it back and opens that task at once. filter
 * does not remove rows; it only restores the full list and sets the text that bind-time styling
 * highlights.
 */
package com.zenlavan.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlavan.TaskManager;
import com.zenlavan.TaskPoint;
import com.zenlavan.activities.FormDataActivity;
import com.zenlavan.activities.NewMainMenuActivity;
import com.zenlavan.activities.TaskListGridViewActivity;
import com.zenlavan.gnatmobile5.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.londatiga.android.QuickAction;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.MapActivityActions;

import use.net.osmand.osm.LatLon;
import use.net.osmand.plus.OsmandSettings;

public class GridViewAdapter extends RecyclerView.Adapter<GridViewAdapter.ViewHolder> {

    /**
     * mData is the caller's own list, not a copy, so filter clears and refills it in place.
     */
    private List<TaskPoint> mData;
    private LayoutInflater mInflater;

    private Context mContext;
    private OsmandApplication app;
    private OsmandSettings settings;
    private TaskManager taskManager;

    private ItemClickListener mClickListener;
    /**
     * Lowercased filter query; it stays null until filter is first called, and while null the bind
     * step leaves row typefaces untouched.
     */
    private String textToFind;
    private ArrayList<TaskPoint> arraylist;
    /**
     * onOpenTask opens the form only while this is false; otherwise it restarts the grid activity.
     */
    private boolean endOfList = false;
    private GridViewAdapterEvents gridViewAdapterEvents;

    // Agil variables
    private String nextElement;
    /**
     * Index in mData of the task named by the stored next-element setting, found in the
     * constructor; it stays 0 when nothing from index 1 on matches, and onOpenTask then recomputes
     * it from the task it is given.
     */
    private int currentPosition;

    public interface GridViewAdapterEvents {
        void onItemClicked(TaskPoint taskPoint);
    }

    // data is passed into the constructor
    public GridViewAdapter(Context context, List<TaskPoint> data, boolean isWorkOrderMode,
                           GridViewAdapterEvents gridViewAdapterEvents) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mContext = context;
        this.app = (OsmandApplication) mContext.getApplicationContext();
        this.settings = app.getSettings();
        this.taskManager = ((OsmandApplication) context.getApplicationContext())
                .getTaskManager();

        // Element copy taken at construction; long-click looks up the reported task here, and
        // filter refills mData from it.
        this.arraylist = new ArrayList<TaskPoint>();
        this.arraylist.addAll(mData);
        this.gridViewAdapterEvents = gridViewAdapterEvents;

        // INIT AGIL TASKS PROCESSING
        if (settings.CENTRALITY_AGIL_TASK_PROCESSING.get() && isWorkOrderMode) {
            // The search for the stored id starts at index 1, so a match at index 0, or no match
            // at all, leaves currentPosition at 0.
            try {
                nextElement = settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.get();
                for (int i = 1; i < mData.size(); i++) {
                    if (mData.get(i).getBusinessId().equals(nextElement)) {
                        currentPosition = i;
                    }
                }

                // With four rows and the stored id at index 3, 3+1 equals 4 and that task opens
                // with the stored value unchanged; with the id at index 1, the id at index 2 is
                // stored first and then index 1 opens.
                if (currentPosition + 1 == mData.size()) {
                    onOpenTask(mData.get(currentPosition), context);
                } else if (currentPosition + 1 != mData.size()) {
                    settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.set(
                            mData.get(currentPosition + 1).getBusinessId());
                    onOpenTask(mData.get(currentPosition), context);
                }

            } catch (IndexOutOfBoundsException e) {
                // Reached when a get runs past the list, as on an empty list, where either
                // branch's get throws; the user is sent to the main menu instead.
                mContext.startActivity(new Intent(mContext, NewMainMenuActivity.class));
            }
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.grid_view_row, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;

    }

    /**
     * Scratch fields overwritten on every onBindViewHolder call, so they hold the values of the
     * most recently bound row only.
     */
    private int itemWorkOrderStep;
    private String itemBusinessId;
    private String itemAddressStreet;
    private int itemAddressNumber;
    private String itemAddressOthers;
    private String itemTextToSearch;
    private long taskId;



    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        itemWorkOrderStep = mData.get(position).getWorkOrderStep();
        itemBusinessId = mData.get(position).getBusinessId();
        itemAddressStreet = mData.get(position).getAddressStreet();
        itemAddressNumber = mData.get(position).getAddressNumber();
        itemAddressOthers = mData.get(position).getAddressOthers();
        itemTextToSearch = mData.get(position).getTextToSearch();
        taskId = mData.get(position).getId();

        // Numbers pass through String.valueOf because setText with an int would be taken as a
        // string resource id.
        holder.workOrderStep.setText(String.valueOf(itemWorkOrderStep));
        holder.businessId.setText(itemBusinessId);
        holder.addressStreet.setText(" " + itemAddressStreet);
        holder.addressNumber.setText(String.valueOf(itemAddressNumber));
        holder.addressOthers.setText(itemAddressOthers);
        holder.textToSearch.setText(itemTextToSearch);

        // Paint and bold query coincidence
        initRowColorAndSelected(holder, position);
    }

    /**
     * Steps run in a fixed order: typeface, then state or alternating background, then the color
     * tag, and last the selected-row highlight, which therefore overrides every other background.
     */
    private void initRowColorAndSelected(ViewHolder holder, int position) {
        // Paint and bold query coincidence
        if (holder.textToSearch.getText().toString() != null
                && (textToFind != null)) {
            // Case-insensitive substring test: the row text is lowercased here and the query was
            // lowercased in filter, so "Av" matches "Avenida 5". An empty query never highlights,
            // and non-matching rows are reset to normal because holders are recycled.
            if (holder.textToSearch.getText().toString().toLowerCase().contains(textToFind) && !textToFind.equals("")) {
                holder.workOrderStep.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.businessId.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.addressStreet.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.addressNumber.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.addressOthers.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.textToSearch.setTypeface(null, Typeface.BOLD_ITALIC);
            } else {
                holder.workOrderStep.setTypeface(null, Typeface.NORMAL);
                holder.businessId.setTypeface(null, Typeface.NORMAL);
                holder.addressStreet.setTypeface(null, Typeface.NORMAL);
                holder.addressNumber.setTypeface(null, Typeface.NORMAL);
                holder.addressOthers.setTypeface(null, Typeface.NORMAL);
                holder.textToSearch.setTypeface(null, Typeface.NORMAL);
            }
        }

        // Taks completed and pre completed color
        if (mData.get(position).getState().equals("pre_completed")
                || mData.get(position).getState().equals("completed")) {
            // Task state is preCompleted or completed
            holder.itemView.setBackgroundColor(
                    mContext.getResources().getColor(R.color.color_medium_gray));
        } else {
            // Paint the rows
            setRowColors(holder, String.format("#%06X", (0xFFFFFF & (position % 2 == 0 ?
                    mContext.getResources().getColor(R.color.GNATMobileFlatTertiaryColor) :
                    mContext.getResources().getColor(R.color.color_white)))));
        }

        String taksColor = mData.get(position).getTaskColor();
        // A null or empty color hides the tag symbol. A value Color.parseColor rejects is
        // logged and also hides the symbol.
        if (taksColor != null && !taksColor.equals("")){
            try {
                holder.gridViewTagSymbol.setTextColor(Color.parseColor(taksColor));
                holder.gridViewTagSymbol.setVisibility(View.VISIBLE);
            } catch (IllegalArgumentException e){
                e.printStackTrace();
                holder.gridViewTagSymbol.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.gridViewTagSymbol.setVisibility(View.INVISIBLE);
        }

        // Calling equals on the row's business id requires it to be non-null.
        if (mData.get(position).getBusinessId().equals(settings.CENTRALITY_CURRENT_SELECTED_ELEMENT.get())) {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.priority_medium));
        }
    }


    /**
     * The caller masks a resource color with 0xFFFFFF to drop alpha and formats six hex digits, so
     * 0xFF336699 arrives as "#336699" and parses back as opaque. Even positions get the tertiary
     * color and odd ones white; completed and pre_completed rows are gray instead.
     */
    private void setRowColors(ViewHolder holder, String color) {
        holder.itemView.setBackgroundColor(Color.parseColor(color));

    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Follows mData, so after a filter call it equals the size of the copy made at
        // construction.
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * Non-static inner class, so its handlers reach the adapter's settings, mData, arraylist
         * and event listener.
         */
        TextView gridViewTagSymbol;
        TextView businessId;
        TextView workOrderStep;
        TextView addressStreet;
        TextView addressNumber;
        TextView addressOthers;
        TextView textToSearch;

        ViewHolder(View itemView) {
            super(itemView);

            gridViewTagSymbol = itemView.findViewById(R.id.itemGridViewTagSymbol);
            businessId = itemView.findViewById(R.id.itemBusinessId);
            addressStreet = itemView.findViewById(R.id.itemAddressStreet);
            addressNumber = itemView.findViewById(R.id.itemAddressNumber);
            addressOthers = itemView.findViewById(R.id.itemAddressOthers);
            textToSearch = itemView.findViewById(R.id.itemTextToSearch);
            workOrderStep= itemView.findViewById(R.id.itemWorkOrderStep);


            // columnWidth is a static field on TaskListGridViewActivity; when positive, all six
            // text columns take that width so they line up, while the tag symbol keeps its layout
            // width.
            if (TaskListGridViewActivity.columnWidth > 0) {
                ViewGroup.LayoutParams p = addressStreet.getLayoutParams();
                ViewGroup.LayoutParams p1 = addressNumber.getLayoutParams();
                ViewGroup.LayoutParams p2 = addressOthers.getLayoutParams();
                ViewGroup.LayoutParams p3 = textToSearch.getLayoutParams();
                ViewGroup.LayoutParams p4 = businessId.getLayoutParams();
                ViewGroup.LayoutParams p5 = workOrderStep.getLayoutParams();

                p5.width = TaskListGridViewActivity.columnWidth;
                p4.width = TaskListGridViewActivity.columnWidth;
                p3.width = TaskListGridViewActivity.columnWidth;
                p2.width = TaskListGridViewActivity.columnWidth;
                p1.width = TaskListGridViewActivity.columnWidth;
                p.width = TaskListGridViewActivity.columnWidth;
            }

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The listener gets the task from arraylist and the menu uses mData at the
                    // same position; both point to the same row while mData holds the elements
                    // copied into arraylist.
                    int currentPosition = getAdapterPosition();
                    gridViewAdapterEvents.onItemClicked(
                            arraylist.get(
                                    currentPosition
                            )
                    );

                    onListItemLongClick(
                            v,
                            currentPosition,
                            1

                    );
                    // Returning true consumes the long click, so onClick does not also fire.
                    return true;
                }
            });

        }

        @Override
        public void onClick(View v) {
            settings.CENTRALITY_SORTED_METHOD_APPLIED.set(false);

            int clickedPosition = getAdapterPosition();

            // AGIL TASK PROCESSING
            if (clickedPosition + 1 != mData.size()) {
                // For a row that is not last, agil processing is switched on and the next row's id
                // is stored; clicking index 2 of five stores the id at index 3. For the last row
                // the stored id is cleared.
                settings.CENTRALITY_AGIL_TASK_PROCESSING.set(true);
                settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.set(
                        mData.get(clickedPosition + 1).getBusinessId());
            } else {
                settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.set("");
            }

            // onOpenTask decides whether this is the last task from the position of the task it
            // is given in mData.
            onOpenTask(mData.get(clickedPosition), mContext);
        }
    }

    // Allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public void onOpenTask(TaskPoint taskPoint, Context context) {

        // One-based position, equal to the size only for the last row: index 3 of four gives 4. A
        // task not in mData gives indexOf -1 and positionItem 0, so it counts as last only on an
        // empty list.
        int positionItem = mData.indexOf(taskPoint) + 1;
        boolean lastTask = false;


        // current position is 0 when the next element does not exists in the sorted mData
        if (currentPosition == 0) {
            // Only currentPosition changes here; positionItem already equals this index plus one.
            int position = mData.indexOf(taskPoint);
            if (position != currentPosition) {
                currentPosition = position;
                positionItem = currentPosition + 1;
            }
        }

        // The last task ends agil processing, and FormDataActivity is told so through the lastTask
        // extra.
        if (positionItem == mData.size()) {
            settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.set("");
            settings.CENTRALITY_AGIL_TASK_PROCESSING.set(false);
            lastTask = true;
        }

        if (endOfList == false) {

            // A record id of 0 is treated as no record and only a toast is shown; otherwise the
            // selected element is updated if it differs and the form opens with that id.
            if (taskManager.getRecordId(taskPoint.getBusinessId()) != 0L) {

                if (settings.CENTRALITY_CURRENT_SELECTED_ELEMENT.get() == null
                        || !settings.CENTRALITY_CURRENT_SELECTED_ELEMENT.get().equals(taskPoint.getBusinessId()))
                    setSelectedElement(taskPoint.getBusinessId());

                Intent newIntent = new Intent(context, FormDataActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("access_from", "task");
                bundle.putString("titleFromRouteView", taskPoint.getTextToSearch());
                bundle.putBoolean("accessFromGridView", true);
                bundle.putBoolean("lastTask", lastTask);
                bundle.putLong("ID", taskManager.getRecordId(taskPoint.getBusinessId()));
                newIntent.putExtras(bundle);
                context.startActivity(newIntent);

            } else {
                Toast.makeText(context,
                        context.getResources().getString(R.string.msg_task_dont_exists), Toast.LENGTH_LONG).show();
            }
        } else {
            Intent i = new Intent(mContext, TaskListGridViewActivity.class);
            mContext.startActivity(i);
        }
    }

    private void setSelectedElement(String businessId) {
        settings.CENTRALITY_CURRENT_SELECTED_ELEMENT.set(businessId);
    }

    public void filter(String query) {
        // Lowercased with the default locale, like the row text in initRowColorAndSelected; a null
        // query throws NullPointerException here.
        textToFind = query.toLowerCase(Locale.getDefault());

        mData.clear();
        mData.addAll(arraylist);

        notifyDataSetChanged();
    }


    private boolean onListItemLongClick(View v, int position, long id) {

        settings.CENTRALITY_SORTED_METHOD_APPLIED.set(false);

        QuickAction quickAction = new QuickAction(v);
        // position must be a valid index in mData. The next-element setting is then updated as on
        // a click: cleared and disabled for the last row, otherwise set to the following row's id.
        TaskPoint selectedTaskPoint = mData.get(position);

        if (taskManager.existsTaskById(selectedTaskPoint.getId())) {

            setSelectedElement(selectedTaskPoint.getBusinessId());

            // AGIL TASK PROCESSING
            int positionItem = position + 1;
            if (positionItem == mData.size()) {
                settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.set("");
                settings.CENTRALITY_AGIL_TASK_PROCESSING.set(false);
            } else {
                settings.CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING.set(
                        mData.get(positionItem).getBusinessId());
            }

            final LatLon latLon = new LatLon(selectedTaskPoint.getLatitude(), selectedTaskPoint.getLongitude());
            final View.OnClickListener dismissMapClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    settings.SHOW_TASKS.set(true);
                }
            };

            // mContext is cast to Activity, so long clicks need the adapter built with an Activity
            // context; the listener passed in sets SHOW_TASKS to true when invoked.
            MapActivityActions.createDirectionsActions(quickAction, latLon, selectedTaskPoint,
                    selectedTaskPoint.getDescriptionToMap(mContext),
                    settings.getLastKnownMapZoom(), (Activity) mContext, true,
                    dismissMapClickListener);

            quickAction.show();
        } else {
            Toast.makeText(mContext, "La tarea ya no existe.", Toast.LENGTH_LONG).show();
        }

        // Always true, whether or not the task still exists.
        return true;
    }
}
