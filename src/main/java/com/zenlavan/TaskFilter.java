/*
 * Holds the task inbox filter state: on/off flags, most with a chosen value, each mirrored in an
 * entry of the application's OsmandSettings. Setters write the setting and the field together, so
 * settings act as the shared store, and other TaskFilter instances pick up changes through
 * refresh() or refreshFromGridView(). The full constructor seeds both store and fields from its
 * arguments, while the Context-only constructor loads the fields from settings. Static helpers
 * turn the option key arrays into localized menu labels, and the task type choices come from a
 * distinct query on the task table.
 */
package com.zenlavan;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavan.db.table.TranslationManager;
import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

/**
 * Instances keep copies of the settings in fields. A copy is brought up to date only by refresh(),
 * refreshFromGridView() or the two getters that re-read settings, so an instance kept across
 * screens can lag behind writes made through another instance.
 */
public class TaskFilter {

    /**
     * Keys that identify each filter option. getFilterOptionsFromStringValues maps each key to its
     * display label, and the two arrays below order the keys for the menu.
     */
    public static final String FILTER_BY_TASK_TYPE = "task_type";
    public static final String FILTER_BY_ACTIVE = "active";
    public static final String FILTER_BY_STARTED = "started";
    public static final String FILTER_BY_TASK_QUANTITY = "quantity";
    public static final String FILTER_BY_WORK_ORDER = "work_order";
    public static final String FILTER_BY_SUMMARY = "summary";
    public static final String FILTER_BY_TASK_ID = "task_id";
    public static final String FILTER_BY_SCHEDULED_BEGIN = "scheduled_begin";
    public static final String FILTER_BY_TASK_ADDRESS = "address";
    public static final String FILTER_BY_TASK_ADDRESS_PAIR = "address_pair";
    public static final String FILTER_BY_TASK_COMPLETENESS = "completeness";

    /**
     * Indexes of each key within principalOption: for example, FILTER_BY_SUMMARY_POSITION 5 is
     * principalOption[5]. They do not hold for principalOptionNotAllowsExecutionWorkOrder, where
     * summary sits at index 4 because work_order is absent.
     */
    public static final int FILTER_BY_TASK_TYPE_POSITION = 0;
    public static final int FILTER_BY_ACTIVE_POSITION = 1;
    public static final int FILTER_BY_STARTED_POSITION = 2;
    public static final int FILTER_BY_TASK_QUANTITY_POSITION = 3;
    public static final int FILTER_BY_WORK_ORDER_POSITION = 4;
    public static final int FILTER_BY_SUMMARY_POSITION = 5;
    public static final int FILTER_BY_TASK_ID_POSITION = 6;
    public static final int FILTER_BY_SCHEDULED_BEGIN_POSITION = 7;
    public static final int FILTER_BY_TASK_ADDRESS_POSITION = 8;
    public static final int FILTER_BY_TASK_ADDRESS_PAIR_POSITION = 9;
    public static final int FILTER_BY_TASK_COMPLETENESS_POSITION = 10;

    /**
     * Menu order for the full filter list, which must stay in step with the *_POSITION constants
     * above.
     */
    public static final String[] principalOption = {
            FILTER_BY_TASK_TYPE,
            FILTER_BY_ACTIVE,
            FILTER_BY_STARTED,
            FILTER_BY_TASK_QUANTITY,
            FILTER_BY_WORK_ORDER,
            FILTER_BY_SUMMARY,
            FILTER_BY_TASK_ID,
            FILTER_BY_SCHEDULED_BEGIN,
            FILTER_BY_TASK_ADDRESS,
            FILTER_BY_TASK_ADDRESS_PAIR,
            FILTER_BY_TASK_COMPLETENESS
    };

    /**
     * Same list without FILTER_BY_WORK_ORDER, so from index 4 on each key sits one place earlier
     * than in principalOption.
     */
    public static final String[] principalOptionNotAllowsExecutionWorkOrder = {
            FILTER_BY_TASK_TYPE,
            FILTER_BY_ACTIVE,
            FILTER_BY_STARTED,
            FILTER_BY_TASK_QUANTITY,
            FILTER_BY_SUMMARY,
            FILTER_BY_TASK_ID,
            FILTER_BY_SCHEDULED_BEGIN,
            FILTER_BY_TASK_ADDRESS,
            FILTER_BY_TASK_ADDRESS_PAIR,
            FILTER_BY_TASK_COMPLETENESS
    };

    /**
     * Shared by every instance and static call through getTranslationManager, and built lazily
     * from the first Context that asks for it.
     */
    private static TranslationManager translationManager = null;

    /**
     * Backing store for the filter flags and values; the fields below are cached copies of it.
     */
    private OsmandSettings settings;
    private boolean byTaskType;
    /**
     * Selected task type display names joined with '|', the form that getTaskTypeSelectedOptions
     * splits apart.
     */
    private String taskTypeSelectedValues;
    private boolean byActiveTask;
    private boolean byStartedTask;
    private boolean byTaskQuantity;
    /**
     * Index into taskQuantityOptions and taskQuantityValuesItems, not the count itself, so only 0
     * to 5 are valid.
     */
    private int taskQuantitySelectedItem;
    private boolean byWorkOrder;
    private String workOrderValue;
    private boolean bySummary;
    private String summaryValue;
    private boolean byTaskId;
    private String taskIdValue;
    private boolean byScheduledBegin;
    private boolean byAddress;
    private String addressValue;
    private boolean byAddressNumberPair;
    /**
     * Index into taskAddressNumberParityOptions. It is filled by the Context-only constructor, by
     * its setter and by getAddressNumberParityValue, which re-reads settings.
     */
    private int addressNumberParityValueItem;
    private boolean byCompleteness;
    /**
     * Completeness choice index, loaded and saved the same way as the parity item.
     */
    private int completenessValueItem;
    /**
     * Text search flag, value and mode. Neither constructor nor refresh loads them from settings,
     * so they start as false or null on each new instance.
     */
    private boolean byTTSearch;
    private String TTSearchValue;
    private String TTSearchMode;

    /**
     * Labels for the parity choice, indexed by addressNumberParityValueItem.
     */
    private static final String[] taskAddressNumberParityOptions = {"Par", "Impar"};
    /**
     * Display labels and numeric counts share indexes, so item 2 shows "15" and
     * getTaskQuantityValueItem(2) returns 15.
     */
    private static final String[] taskQuantityOptions = {"5", "10", "15", "20", "25", "30"};
    private static final int[] taskQuantityValuesItems = {5, 10, 15, 20, 25, 30};

    /**
     * Saves every argument to both its field and its setting, so constructing a filter also
     * persists it. The parity and completeness items are not touched here and stay 0 until their
     * getters re-read settings. ctx must be the OsmandApplication instance itself, or the cast
     * throws ClassCastException.
     */
    public TaskFilter(Context ctx,
                      boolean byTaskType, String taskTypeSelectedValues,
                      boolean byActiveTask, boolean byStartedTask, boolean byTaskQuantity,
                      int taskQuantitySelectedItem, String taskQuantityLastTaskIds,
                      boolean byWorkOrder, String workOrderValue,
                      boolean bySummary, String summaryValue,
                      boolean byTaskId, String taskIdValue,
                      boolean byScheduledBegin,
                      boolean byAddress, String addressValue, boolean byAddressNumberPair, boolean byCompleteness){

        settings = ((OsmandApplication) ctx).getSettings();

        this.byTaskType = byTaskType;
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_TYPE.set(byTaskType);
        this.taskTypeSelectedValues = taskTypeSelectedValues;
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_TYPE_VALUE.set(taskTypeSelectedValues);

        this.byActiveTask = byActiveTask;
        settings.CENTRALITY_INBOX_FILTER_BY_ACTIVE.set(byActiveTask);

        this.byStartedTask = byStartedTask;
        settings.CENTRALITY_INBOX_FILTER_BY_STARTED.set(byStartedTask);

        this.byTaskQuantity = byTaskQuantity;
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY.set(byTaskQuantity);
        this.taskQuantitySelectedItem = taskQuantitySelectedItem;
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY_VALUE.set(taskQuantitySelectedItem);
        // taskQuantityLastTaskIds goes only to settings and is kept in no field; this class never
        // reads it back.
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY_LAST_TASK_IDS.set(taskQuantityLastTaskIds);

        this.byWorkOrder = byWorkOrder;
        settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER.set(byWorkOrder);
        this.workOrderValue = workOrderValue;
        settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER_VALUE.set(workOrderValue);

        this.bySummary = bySummary;
        settings.CENTRALITY_INBOX_FILTER_BY_SUMMARY.set(bySummary);
        this.summaryValue = summaryValue;
        settings.CENTRALITY_INBOX_FILTER_BY_SUMMARY_VALUE.set(summaryValue);

        this.byTaskId = byTaskId;
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_ID.set(byTaskId);
        this.taskIdValue = taskIdValue;
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_ID_VALUE.set(taskIdValue);

        this.byScheduledBegin = byScheduledBegin;
        settings.CENTRALITY_INBOX_FILTER_BY_SCHEDULED_BEGIN.set(byScheduledBegin);

        this.byAddress = byAddress;
        settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS.set(byAddress);
        this.addressValue = addressValue;
        settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_VALUE.set(addressValue);

        this.byAddressNumberPair = byAddressNumberPair;
        settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_PAIR.set(byAddressNumberPair);

        this.byCompleteness = byCompleteness;
        settings.CENTRALITY_INBOX_FILTER_BY_COMPLETENESS.set(byCompleteness);
    }

    /**
     * Rebuilds a filter from the saved settings, including the parity and completeness items,
     * while the text search fields keep their defaults.
     */
    public TaskFilter(Context ctx){
        settings = ((OsmandApplication) ctx).getSettings();

        byTaskType = settings.CENTRALITY_INBOX_FILTER_BY_TASK_TYPE.get();
        taskTypeSelectedValues = settings.CENTRALITY_INBOX_FILTER_BY_TASK_TYPE_VALUE.get();

        byActiveTask = settings.CENTRALITY_INBOX_FILTER_BY_ACTIVE.get();
        byStartedTask = settings.CENTRALITY_INBOX_FILTER_BY_STARTED.get();

        byTaskQuantity = settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY.get();
        taskQuantitySelectedItem = settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY_VALUE.get();

        byWorkOrder = settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER.get();
        workOrderValue = settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER_VALUE.get();

        bySummary = settings.CENTRALITY_INBOX_FILTER_BY_SUMMARY.get();
        summaryValue = settings.CENTRALITY_INBOX_FILTER_BY_SUMMARY_VALUE.get();

        byTaskId = settings.CENTRALITY_INBOX_FILTER_BY_TASK_ID.get();
        taskIdValue = settings.CENTRALITY_INBOX_FILTER_BY_TASK_ID_VALUE.get();

        byScheduledBegin = settings.CENTRALITY_INBOX_FILTER_BY_SCHEDULED_BEGIN.get();

        byAddress = settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS.get();
        addressValue = settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_VALUE.get();

        byAddressNumberPair = settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_PAIR.get();
        addressNumberParityValueItem = settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_PARITY_ITEM.get();

        byCompleteness = settings.CENTRALITY_INBOX_FILTER_BY_COMPLETENESS.get();
        completenessValueItem = settings.CENTRALITY_INBOX_FILTER_BY_COMPLETENESS_ITEM.get();
    }

    public boolean getByAddressNumberPair(){return byAddressNumberPair;}

    public boolean getByTaskType() {
        return byTaskType;
    }

    /**
     * This setter and the others below write the persistent setting and the cached field together,
     * so later Context-only constructions and refresh calls see the new value.
     */
    public void setByTaskType(boolean newValue) {
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_TYPE.set(newValue);
        this.byTaskType = newValue;
    }

    public String getTaskTypeSelectedValues() {
        return taskTypeSelectedValues;
    }

    public void setTaskTypeSelectedValues(String newValue) {
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_TYPE_VALUE.set(newValue);
        this.taskTypeSelectedValues = newValue;
    }

    /**
     * Returns the distinct task type display names in ascending order. The result is an empty
     * array both when the table has no rows and when the helper throws GNATDbHelperException,
     * which is only printed, so callers cannot tell an empty table from a failure.
     */
    public String[] getTaskTypeOptions(){
        String[] options = new String[0];

        try {
            // The read runs inside a helper-managed transaction, and the finally block below ends
            // it whether or not the query succeeds.
            SQLiteDatabase db = GNATDbHelper.beginTransaction(GNATDbHelper.getInstance().getReadableDatabase(), "getTaskTypeOptions");

            try{
                String query = "SELECT DISTINCT task_type_display_name FROM task ORDER BY task_type_display_name ASC ";
                Cursor cursor = db.rawQuery(query, null);

                // The array is sized from getCount only after moveToFirst confirms a row, so an
                // empty result keeps the zero-length array made above.
                if (cursor.moveToFirst()){
                    int i = 0;
                    options = new String[cursor.getCount()];
                    do {
                        options[i++] = cursor.getString(0);
                    }while (cursor.moveToNext());
                }

                cursor.close();
            }finally {
                db.endTransaction();
            }

            db.releaseReference();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }

        return options;
    }

    /**
     * Returns one flag per entry of getTaskTypeOptions, true where that name appears among the
     * '|'-separated saved values. For options [A, B, C] and saved "A|C" the result is [true,
     * false, true]. Saved names no longer in the table are dropped, and matching is exact and
     * case-sensitive.
     */
    public boolean[] getTaskTypeSelectedOptions(){
        String[] optionsList = getTaskTypeOptions();
        boolean[] selectedOptions = new boolean[optionsList.length];
        // The pipe is escaped because split takes a regular expression, where a bare '|' matches
        // the empty string and would split between every character.
        String[] selectedOptionsList = taskTypeSelectedValues.split("\\|");

        for (int i = 0; i < optionsList.length; i++){
            selectedOptions[i] = false;
            // The loop runs over all saved values without breaking, and a flag only moves from
            // false to true, so duplicate saved names do no harm.
            for (int j = 0; j < selectedOptionsList.length ; j++){
                if (optionsList[i].equals(selectedOptionsList[j])){
                    selectedOptions[i] = true;
                }
            }
        }
        return selectedOptions;
    }

    public boolean getByActiveTask(){
        return byActiveTask;
    }

    public void setByActiveTask(boolean newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_ACTIVE.set(newValue);
        this.byActiveTask = newValue;
    }

    public boolean getByStartedTask(){
        return byStartedTask;
    }

    public void setByStartedTask(boolean newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_STARTED.set(newValue);
        this.byStartedTask = newValue;
    }

    public boolean getByTaskQuantity(){return byTaskQuantity;}

    public void setByTaskQuantity(boolean newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY.set(newValue);
        this.byTaskQuantity = newValue;
    }

    public int getTaskQuantitySelectedItem(){return taskQuantitySelectedItem;}

    /**
     * Reads the setting again on each call rather than trusting the field, so a value written
     * through another instance is seen here.
     */
    public int getAddressNumberParityValue() {
        addressNumberParityValueItem = settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_PARITY_ITEM.get();

        return addressNumberParityValueItem;
    }

    /**
     * Re-reads settings on each call, for the same reason as getAddressNumberParityValue.
     */
    public int getCompletenessValue(){
        completenessValueItem = settings.CENTRALITY_INBOX_FILTER_BY_COMPLETENESS_ITEM.get();

        return completenessValueItem;
    }

    public void setTaskQuantitySelectedItem(int newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY_VALUE.set(newValue);
        taskQuantitySelectedItem = newValue;
    }

    public void setAddressNumberParityValue(int value){
        settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_PARITY_ITEM.set(value);
        this.addressNumberParityValueItem = value;
    }

    public void setCompletenessValue(int value){
        settings.CENTRALITY_INBOX_FILTER_BY_COMPLETENESS_ITEM.set(value);
        this.completenessValueItem = value;
    }

    /**
     * Converts the stored item index to its count: item 3 gives 20. An index outside 0 to 5 makes
     * getTaskQuantityValueItem throw ArrayIndexOutOfBoundsException.
     */
    public int getTaskQuantityValue(){
        return  getTaskQuantityValueItem(taskQuantitySelectedItem);
    }

    public boolean getByWorkOrder(){
        return byWorkOrder;
    }

    public void setByWorkOrder(boolean newValue){
        this.byWorkOrder = newValue;
        settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER.set(newValue);
    }

    public String getWorkOrderValue(){
        return workOrderValue;
    }

    public void setWorkOrderValue(String newValue){
        this.workOrderValue = newValue;
        settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER_VALUE.set(newValue);
    }

    public boolean getBySummary(){
        return bySummary;
    }

    public void setBySummary(boolean newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_SUMMARY.set(newValue);
        this.bySummary = newValue;
    }

    public String getSummaryValue(){
        return summaryValue;
    }

    public void setSummaryValue(String newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_SUMMARY_VALUE.set(newValue);
        this.summaryValue = newValue;
    }

    public boolean getByAddress(){return byAddress;}

    public void setByAddressNumberPair(boolean newValue) {
        settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_PAIR.set(newValue);
        this.byAddressNumberPair = newValue;
    }

    public void setByAddress(boolean newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS.set(newValue);
        this.byAddress = newValue;
    }

    public String getAddressValue(){
        return addressValue;
    }

    public void setAddressValue(String newValue) {
        settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_VALUE.set(newValue);
        this.addressValue = newValue;
    }

    public boolean getByTaskId(){
        return byTaskId;
    }

    public void setByTaskId(boolean newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_ID.set(newValue);
        this.byTaskId = newValue;
    }

    public String getTaskIdValue(){
        return taskIdValue;
    }

    public void setTaskIdValue(String newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_ID_VALUE.set(newValue);
        this.taskIdValue = newValue;
    }

    public boolean getByScheduledBegin(){return byScheduledBegin;}

    public void setByScheduledBegin(boolean newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_SCHEDULED_BEGIN.set(newValue);
        this.byScheduledBegin = newValue;
    }

    public boolean getByCompleteness(){return byCompleteness;}

    public void setByCompleteness(boolean newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_COMPLETENESS.set(newValue);
        this.byCompleteness = newValue;
    }

    public boolean getByTTSearch(){
        return byTTSearch;
    }

    public void setByTTSearch(boolean newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_TEXT_TO_SEARCH.set(newValue);
        this.byTTSearch = newValue;
    }

    public String getTTSearchValue(){
        return TTSearchValue;
    }

    public void setTTSearchValue(String newValue){
        settings.CENTRALITY_INBOX_FILTER_BY_TEXT_TO_SEARCH_VALUE.set(newValue);
        this.TTSearchValue = newValue;
    }

    public String getTTSearchMode(){
        return TTSearchMode;
    }

    /**
     * Kept only in memory: unlike the other setters, this one writes nothing to settings.
     */
    public void setTTSearchMode(String newValue){
        this.TTSearchMode = newValue;
    }

    /**
     * Turns off filter flags in both fields and settings, but leaves byWorkOrder and byTTSearch as
     * they are. Selected values such as task types or summary text stay saved, so turning a flag
     * back on restores its previous value.
     */
    public void cleanFromGridView() {
        byTaskType = false;
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_TYPE.set(byTaskType);

        byActiveTask = false;
        settings.CENTRALITY_INBOX_FILTER_BY_ACTIVE.set(byActiveTask);

        byStartedTask = false;
        settings.CENTRALITY_INBOX_FILTER_BY_STARTED.set(byStartedTask);

        byTaskQuantity = false;
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY.set(byTaskQuantity);

        bySummary = false;
        settings.CENTRALITY_INBOX_FILTER_BY_SUMMARY.set(bySummary);

        byTaskId = false;
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_ID.set(byTaskId);

        byScheduledBegin = false;
        settings.CENTRALITY_INBOX_FILTER_BY_SCHEDULED_BEGIN.set(byScheduledBegin);

        byAddress = false;
        settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS.set(byAddress);

        byAddressNumberPair = false;
        settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_PAIR.set(byAddressNumberPair);

        byCompleteness = false;
        settings.CENTRALITY_INBOX_FILTER_BY_COMPLETENESS.set(byCompleteness);
    }

    /**
     * Same as cleanFromGridView but also turns off the work order filter. Only flags change, and
     * saved values stay.
     */
    public void clean(){
        byTaskType = false;
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_TYPE.set(byTaskType);

        byActiveTask = false;
        settings.CENTRALITY_INBOX_FILTER_BY_ACTIVE.set(byActiveTask);

        byStartedTask = false;
        settings.CENTRALITY_INBOX_FILTER_BY_STARTED.set(byStartedTask);

        byTaskQuantity = false;
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY.set(byTaskQuantity);

        byWorkOrder = false;
        settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER.set(byWorkOrder);

        bySummary = false;
        settings.CENTRALITY_INBOX_FILTER_BY_SUMMARY.set(bySummary);

        byTaskId = false;
        settings.CENTRALITY_INBOX_FILTER_BY_TASK_ID.set(byTaskId);

        byScheduledBegin = false;
        settings.CENTRALITY_INBOX_FILTER_BY_SCHEDULED_BEGIN.set(byScheduledBegin);

        byAddress = false;
        settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS.set(byAddress);

        byAddressNumberPair = false;
        settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_PAIR.set(byAddressNumberPair);

        byCompleteness = false;
        settings.CENTRALITY_INBOX_FILTER_BY_COMPLETENESS.set(byCompleteness);
    }

    /**
     * Reloads flags and values from settings, for use after another instance has written them. The
     * parity and completeness items are not reloaded here because their getters read settings
     * directly.
     */
    public void refresh(){
        byTaskType = settings.CENTRALITY_INBOX_FILTER_BY_TASK_TYPE.get();
        taskTypeSelectedValues = settings.CENTRALITY_INBOX_FILTER_BY_TASK_TYPE_VALUE.get();

        byActiveTask = settings.CENTRALITY_INBOX_FILTER_BY_ACTIVE.get();
        byStartedTask = settings.CENTRALITY_INBOX_FILTER_BY_STARTED.get();

        byTaskQuantity = settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY.get();
        taskQuantitySelectedItem = settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY_VALUE.get();

        byWorkOrder = settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER.get();
        workOrderValue = settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER_VALUE.get();

        bySummary = settings.CENTRALITY_INBOX_FILTER_BY_SUMMARY.get();
        summaryValue = settings.CENTRALITY_INBOX_FILTER_BY_SUMMARY_VALUE.get();

        byTaskId = settings.CENTRALITY_INBOX_FILTER_BY_TASK_ID.get();
        taskIdValue = settings.CENTRALITY_INBOX_FILTER_BY_TASK_ID_VALUE.get();

        byScheduledBegin = settings.CENTRALITY_INBOX_FILTER_BY_SCHEDULED_BEGIN.get();

        byAddress = settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS.get();
        addressValue = settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_VALUE.get();

        byAddressNumberPair = settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_PAIR.get();
        byCompleteness = settings.CENTRALITY_INBOX_FILTER_BY_COMPLETENESS.get();
    }

    /**
     * Reloads the same fields as refresh() except byStartedTask, which keeps its current in-memory
     * value.
     */
    public void refreshFromGridView() {
        byTaskType = settings.CENTRALITY_INBOX_FILTER_BY_TASK_TYPE.get();
        taskTypeSelectedValues = settings.CENTRALITY_INBOX_FILTER_BY_TASK_TYPE_VALUE.get();

        byActiveTask = settings.CENTRALITY_INBOX_FILTER_BY_ACTIVE.get();

        byTaskQuantity = settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY.get();
        taskQuantitySelectedItem = settings.CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY_VALUE.get();

        byWorkOrder = settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER.get();
        workOrderValue = settings.CENTRALITY_INBOX_FILTER_BY_WORK_ORDER_VALUE.get();

        bySummary = settings.CENTRALITY_INBOX_FILTER_BY_SUMMARY.get();
        summaryValue = settings.CENTRALITY_INBOX_FILTER_BY_SUMMARY_VALUE.get();

        byTaskId = settings.CENTRALITY_INBOX_FILTER_BY_TASK_ID.get();
        taskIdValue = settings.CENTRALITY_INBOX_FILTER_BY_TASK_ID_VALUE.get();

        byScheduledBegin = settings.CENTRALITY_INBOX_FILTER_BY_SCHEDULED_BEGIN.get();

        byAddress = settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS.get();
        addressValue = settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_VALUE.get();

        byAddressNumberPair = settings.CENTRALITY_INBOX_FILTER_BY_ADDRESS_PAIR.get();
        byCompleteness = settings.CENTRALITY_INBOX_FILTER_BY_COMPLETENESS.get();
    }

    /**
     * True when any flag, including text search, is on. Values alone do not count, so a saved
     * summary with bySummary false activates nothing.
     */
    public boolean hasFiltersActivated(){
        return byTaskType || byActiveTask || byStartedTask || byTaskQuantity || byWorkOrder ||
                bySummary || byTaskId || byScheduledBegin ||
                byAddress || byAddressNumberPair || byCompleteness || byTTSearch;
    }

    /**
     * Same check without byWorkOrder, matching cleanFromGridView, which leaves that flag alone.
     */
    public boolean hasFiltersActivatedFromGridView(){
        return byTaskType || byActiveTask || byStartedTask || byTaskQuantity ||
                bySummary || byTaskId || byScheduledBegin ||
                byAddress || byAddressNumberPair || byCompleteness || byTTSearch;
    }

    /**
     * Maps each key of principalOption, in order, to its label, so the result can be indexed with
     * the *_POSITION constants.
     */
    public static final String[] getPrincipalOptions(Context context){
        String[] principalOptions = new String[TaskFilter.principalOption.length];

        for(int i = 0; i < TaskFilter.principalOption.length; i++){
            principalOptions[i] = getFilterOptionsFromStringValues(context, TaskFilter.principalOption[i]);
        }

        return principalOptions;
    }

    /**
     * Labels for the list without work order; from index 4 on, each label sits one below its
     * *_POSITION constant.
     */
    public static final String[] getPrincipalOptionsNotAllowsExecutionWorkOrder(Context context){
        String[] principalOptions = new String[TaskFilter.principalOptionNotAllowsExecutionWorkOrder.length];

        for(int i = 0; i < TaskFilter.principalOptionNotAllowsExecutionWorkOrder.length; i++){
            principalOptions[i] = getFilterOptionsFromStringValues(context, TaskFilter.principalOptionNotAllowsExecutionWorkOrder[i]);
        }

        return principalOptions;
    }

    /**
     * Compares the key with each constant in turn and returns the matching localized string. An
     * unknown key yields an empty string rather than an error. Only the completeness label goes
     * through the translation manager, which is passed the resource string alongside the
     * translation key.
     */
    private static String  getFilterOptionsFromStringValues(Context ctx, String option)
    {
        if(option.equals(FILTER_BY_TASK_TYPE))
        {
            return ctx.getString(R.string.task_type);
        }else if(option.equals(FILTER_BY_ACTIVE))
        {
            return ctx.getString(R.string.active);
        }else if(option.equals(FILTER_BY_STARTED))
        {
            return ctx.getString(R.string.task_started);
        }else if(option.equals(FILTER_BY_TASK_QUANTITY))
        {
            return ctx.getString(R.string.task_quantity);
        }else if(option.equals(FILTER_BY_WORK_ORDER))
        {
            return ctx.getString(R.string.order_work_order);
        }else if(option.equals(FILTER_BY_SUMMARY))
        {
            return ctx.getString(R.string.summary);
        }else if(option.equals(FILTER_BY_TASK_ID))
        {
            return ctx.getString(R.string.task_id);
        }else if(option.equals(FILTER_BY_SCHEDULED_BEGIN))
        {
            return ctx.getString(R.string.filter_scheduled_begin);
        }else if(option.equals(FILTER_BY_TASK_ADDRESS))
        {
            return ctx.getString(R.string.address);
        }else if(option.equals(FILTER_BY_TASK_ADDRESS_PAIR))
        {
            return ctx.getString(R.string.filter_address_pair);
        }else if(option.equals(FILTER_BY_TASK_COMPLETENESS))
        {
            return getTranslationManager(ctx).optTranslation(
                                "task_filter::by_completeness",
                                ctx.getString(R.string.filter_completeness));
        }

        return "";
    }

    public static String[] getTaskQuantityOptions() {
        return taskQuantityOptions;
    }

    public static String[] getTaskAddressNumberParityOptions() {
        return taskAddressNumberParityOptions;
    }

    /**
     * Direct array lookup with no range check; valid items are 0 to 5.
     */
    public static int getTaskQuantityValueItem(int quantityItem){
        return taskQuantityValuesItems[quantityItem];
    }

    /**
     * Creates the shared TranslationManager on first use with the given Context. Later calls
     * return that same instance, whatever Context they pass.
     */
    private static TranslationManager getTranslationManager(Context ctx){
        if(translationManager == null) {
            translationManager = new TranslationManager(ctx);
        }

        return translationManager;
    }
}
