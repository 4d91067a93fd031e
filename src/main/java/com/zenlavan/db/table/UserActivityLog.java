package com.zenlavan.db.table;

import java.util.Calendar;

/**
 * An entry of the user activity log: what the user did, when, on which business object, and
 * whether it already reached the backend.
 */
public class UserActivityLog {

    private final String businessId;
    private final Calendar date;
    private final String description;
    private final boolean synchronized_;

    public UserActivityLog(String businessId, Calendar date, String description) {
        this(businessId, date, description, false);
    }

    public UserActivityLog(String businessId, Calendar date, String description, boolean wasSynchronized) {
        this.businessId = businessId;
        this.date = date;
        this.description = description;
        this.synchronized_ = wasSynchronized;
    }

    public String getBusinessId() {
        return businessId;
    }

    public Calendar getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public boolean wasSynchronized() {
        return synchronized_;
    }
}
