/*
 * Plain data holder for one shift event: its kind, when it happened, the shift end date, a number
 * of hours, a reason and an int wasSynchronized flag, set through the full constructor or the
 * setters.
 */
package com.zenlavan.db.table;

import java.util.Calendar;

public class ShiftEvent {

    /**
     * Values meant for event; neither the constructor nor setEvent checks that event is one of
     * these five strings.
     */
    public static final String SHIFT_EVENT_CHECK_IN = "check-in";
    public static final String SHIFT_EVENT_CHECK_OUT = "check-out";
    public static final String SHIFT_EVENT_SUSPEND = "suspend";
    public static final String SHIFT_EVENT_RESUME = "resume";
    public static final String SHIFT_EVENT_ADD_HOURS = "add-hours";

    private String event;
    private Calendar eventDateTime;
    private Calendar shiftEndDate;
    private double hours;
    private String reason;
    /**
     * Kept as an int rather than a boolean; the class puts no range on it.
     */
    private int wasSynchronized;

    /**
     * Leaves every field at its default: null references, hours 0.0 and wasSynchronized 0.
     */
    public ShiftEvent() {
    }

    public ShiftEvent(String event, Calendar eventDateTime, Calendar shiftEndDate,
                      double hours, String reason, int wasSynchronized) {
        this.event = event;
        // The Calendar references are stored as given, not copied, so later changes to the
        // caller's Calendar show up here, and the getters hand out the same objects.
        this.eventDateTime = eventDateTime;
        this.shiftEndDate = shiftEndDate;
        this.hours = hours;
        this.reason = reason;
        this.wasSynchronized = wasSynchronized;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Calendar getEventDateTime() {
        return eventDateTime;
    }

    public Calendar getShiftEndDate() {
        return shiftEndDate;
    }

    public void setEventDateTime(Calendar eventDateTime) {
        this.eventDateTime = eventDateTime;
    }

    public void setShiftEndDate(Calendar shiftEndDate) {
        this.shiftEndDate = shiftEndDate;
    }

    public double getHours() {
        return hours;
    }

    public void setHours(double hours) {
        this.hours = hours;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getWasSynchronized() {
        return wasSynchronized;
    }

    public void setWasSynchronized(int wasSynchronized) {
        this.wasSynchronized = wasSynchronized;
    }

    @Override
    public String toString() {
        // Calendars are printed through getTime(), that is as a Date, and a null date prints as
        // the word null instead of throwing.
        return "ShiftEvent {" +
                "event='" + event + '\'' +
                ", eventDateTime=" + (eventDateTime != null ? eventDateTime.getTime() : "null") +
                ", shiftEndDate=" + (shiftEndDate != null ? shiftEndDate.getTime() : "null") +
                ", hours=" + hours +
                ", reason='" + reason + '\'' +
                ", wasSynchronized=" + wasSynchronized +
                '}';
    }
}
