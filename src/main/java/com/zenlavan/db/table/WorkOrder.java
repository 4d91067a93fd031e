/*
 * Holds one work order's settings: its business id, description, the task column and search
 * options, the usage modes, whether check-to-close is on, strict ordering and its open or closed
 * state. The string constants are the values the other fields are compared against: the
 * search-type checks compare taskTTSSearchType, and the route and card checks look in the
 * usageModes list. The manager in this package builds instances from database rows and writes
 * these fields back to the work_order table. Apart from toString and the mode and search-type
 * checks, every method reads or replaces a single field.
 */
package com.zenlavan.db.table;

import java.util.List;

public class WorkOrder {
    /**
     * Values expected in taskTTSSearchType; allowsTextSearchType and allowsNumericSearchType each
     * compare the field against one of these two by exact string equality.
     */
    public final static String WORK_ORDER_TTS_SEARCH_TYPE_TEXT = "text";
    public final static String WORK_ORDER_TTS_SEARCH_TYPE_NUMERIC = "numeric";
    /**
     * Values for taskTTSSearchMode; nothing in this class reads them, and the field is only stored
     * and returned.
     */
    public final static String WORK_ORDER_TTS_SEARCH_MODE_STARTS_WITH = "starts_with";
    public final static String WORK_ORDER_TTS_SEARCH_MODE_CONTAINS = "contains";
    public final static String WORK_ORDER_TTS_SEARCH_MODE_ENDS_WITH = "ends_with";
    /**
     * Entries looked for in the usageModes list; the route check and the card check match one
     * whole list element each.
     */
    public final static String WORK_ORDER_USAGE_MODE_ROUTE = "route";
    public final static String WORK_ORDER_USAGE_MODE_CARD = "card";
    /**
     * Values for the state field; the manager's selection queries also treat a null state as open.
     */
    public final static String WORK_ORDER_STATE_OPEN = "open";
    public final static String WORK_ORDER_STATE_CLOSED = "closed";

    private String businessId;
    private String description;
    private String taskTTSColumnName;
    private String taskTTSSearchType;
    private String taskTTSSearchMode;
    private String remoteCreationTaskType;
    private Boolean taskTTSUseAsTitle;
    /**
     * A primitive, so it is false unless set, while the Boolean fields beside it may hold null.
     */
    private boolean enableCheckToClose;
    /**
     * In the database this list is stored as one string, and it is read back by splitting on
     * commas, so ["route","card"] round-trips as "route,card".
     */
    private List<String> usageModes;
    private Boolean strictOrder;
    private String state;

    /**
     * The parameter order differs from the field order: taskTTSUseAsTitle comes before
     * taskTTSSearchMode, which comes before taskTTSSearchType, so callers must pass arguments
     * positionally in that order.
     */
    public WorkOrder(String businessId, String description, String taskTTSColumnName, Boolean taskTTSUseAsTitle,
                     String taskTTSSearchMode, String taskTTSSearchType, String remoteCreationTaskType, List<String> usageModes,
                     boolean enableCheckToClose, Boolean strictOrder, String state) {
        this.businessId = businessId;
        this.description = description;
        this.taskTTSColumnName = taskTTSColumnName;
        this.taskTTSUseAsTitle = taskTTSUseAsTitle;
        this.taskTTSSearchMode = taskTTSSearchMode;
        this.taskTTSSearchType = taskTTSSearchType;
        this.remoteCreationTaskType  = remoteCreationTaskType;
        this.usageModes = usageModes;
        this.enableCheckToClose = enableCheckToClose;
        this.strictOrder = strictOrder;
        this.state = state;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTaskTTSColumnName() {
        return taskTTSColumnName;
    }

    public void setTaskTTSColumnName(String taskTTSColumnName) {
        this.taskTTSColumnName = taskTTSColumnName;
    }

    public String getRemoteCreationTaskType() {
        return remoteCreationTaskType;
    }

    public void setRemoteCreationTaskType(String remoteCreationTaskType) {
        this.remoteCreationTaskType = remoteCreationTaskType;
    }

    public Boolean getTaskTTSUseAsTitle() {
        return taskTTSUseAsTitle;
    }

    public void setTaskTTSUseAsTitle(Boolean taskTTSUseAsTitle) {
        this.taskTTSUseAsTitle = taskTTSUseAsTitle;
    }

    public String getTaskTTSSearchMode() {
        return taskTTSSearchMode;
    }

    public void setTaskTTSSearchMode(String taskTTSSearchMode) {
        this.taskTTSSearchMode = taskTTSSearchMode;
    }

    public boolean allowsTextSearchType() {
        return taskTTSSearchType.equals(WORK_ORDER_TTS_SEARCH_TYPE_TEXT);
    }

    public boolean allowsNumericSearchType() {
        // A null search type gives false here instead of calling equals on null.
        return taskTTSSearchType == null ? false : taskTTSSearchType.equals(WORK_ORDER_TTS_SEARCH_TYPE_NUMERIC);
    }

    public String getTaskTTSSearchType() {
        return taskTTSSearchType;
    }

    public void setTaskTTSSearchType(String taskTTSSearchType) {
        this.taskTTSSearchType = taskTTSSearchType;
    }

    public List<String> getUsageModes() {
        return usageModes;
    }

    public void setUsageModes(List<String> usageModes) {
        this.usageModes = usageModes;
    }

    public boolean allowsRouteMode() {
        // Returns false for a null list; otherwise it needs an element equal to "route", so
        // ["route","card"] gives true and ["routes"] gives false.
        return usageModes == null ? false : usageModes.contains(WORK_ORDER_USAGE_MODE_ROUTE);
    }

    public boolean allowsCardMode() {
        return usageModes.contains(WORK_ORDER_USAGE_MODE_CARD);
    }

    /**
     * The getter is named allowCheckToClose and the setter setCheckToClose, both for the
     * enableCheckToClose field.
     */
    public boolean allowCheckToClose() {
        return enableCheckToClose;
    }

    public void setCheckToClose(boolean enableCheckToClose) {
        this.enableCheckToClose = enableCheckToClose;
    }

    public Boolean getStrictOrder() {
        return strictOrder;
    }

    public void setStrictOrder(Boolean strictOrder) {
        this.strictOrder = strictOrder;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString () {
        return businessId;
    }
}
