/*
 * Holds one shift's state as plain fields: its start, an optional pause with its reason, the
 * resume, the closing and a count of additional hours. Each moment is split into a date Calendar
 * and a time Calendar. Every field has an unchecked getter and setter, so any of them may be null
 * and nothing enforces the order of start, pause, resume and closing. toString prints each
 * Calendar through getTime.
 */
package com.zenlavan.db.table;

import java.util.Calendar;

public class CurrentShift {

    private Calendar startDate;
    private Calendar startTime;
    /**
     * A double, so fractional values such as 1.5 hours can be held.
     */
    private double additionalHours;
    private Calendar pausedDate;
    private Calendar pausedTime;
    /**
     * Free text for the pause; null when no pause was recorded or the no-argument constructor was
     * used.
     */
    private String pausedReason;
    private Calendar resumeDate;
    private Calendar resumeTime;
    private Calendar closingDate;
    private Calendar closingTime;

    /**
     * Stores the given references as they are; Calendar is mutable, so later changes the caller
     * makes to these objects show up in this shift.
     */
    public CurrentShift(Calendar startDate, Calendar startTime, double additionalHours, Calendar pausedDate, Calendar pausedTime,
                        String pausedReason, Calendar resumeDate, Calendar resumeTime, Calendar closingDate, Calendar closingTime) {
        this.startDate = startDate;
        this.startTime = startTime;
        this.additionalHours = additionalHours;
        this.pausedDate = pausedDate;
        this.pausedTime = pausedTime;
        this.pausedReason = pausedReason;
        this.resumeDate = resumeDate;
        this.resumeTime = resumeTime;
        this.closingDate = closingDate;
        this.closingTime = closingTime;
    }

    /**
     * Leaves every Calendar and the reason null and additionalHours at 0.0, for filling in through
     * the setters.
     */
    public CurrentShift() {

    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public double getAdditionalHours() {
        return additionalHours;
    }

    public void setAdditionalHours(double additionalHours) {
        this.additionalHours = additionalHours;
    }

    public Calendar getPausedDate() {
        return pausedDate;
    }

    public void setPausedDate(Calendar pausedDate) {
        this.pausedDate = pausedDate;
    }

    public Calendar getPausedTime() {
        return pausedTime;
    }

    public void setPausedTime(Calendar pausedTime) {
        this.pausedTime = pausedTime;
    }

    public String getPausedReason() {
        return pausedReason;
    }

    public void setPausedReason(String pausedReason) {
        this.pausedReason = pausedReason;
    }

    public Calendar getResumeDate() {
        return resumeDate;
    }

    public void setResumeDate(Calendar resumeDate) {
        this.resumeDate = resumeDate;
    }

    public Calendar getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(Calendar resumeTime) {
        this.resumeTime = resumeTime;
    }

    public Calendar getClosingDate() {
        return closingDate;
    }

    public void setClosingDate(Calendar closingDate) {
        this.closingDate = closingDate;
    }

    public Calendar getClosingTime() {
        return closingTime;
    }

    public void setClosingTime(Calendar closingTime) {
        this.closingTime = closingTime;
    }

    /**
     * A null Calendar prints as the word null and a set one as the Date from getTime; a null
     * pausedReason prints as 'null' inside the quotes.
     */
    @Override
    public String toString() {
        return "CurrentShift{" +
                "startDate=" + (startDate != null ? startDate.getTime() : "null") +
                ", startTime=" + (startTime != null ? startTime.getTime() : "null") +
                ", additionalHours=" + additionalHours +
                ", pausedDate=" + (pausedDate != null ? pausedDate.getTime() : "null") +
                ", pausedTime=" + (pausedTime != null ? pausedTime.getTime() : "null") +
                ", pausedReason='" + pausedReason + '\'' +
                ", resumeDate=" + (resumeDate != null ? resumeDate.getTime() : "null") +
                ", resumeTime=" + (resumeTime != null ? resumeTime.getTime() : "null") +
                ", closingDate=" + (closingDate != null ? closingDate.getTime() : "null") +
                ", closingTime=" + (closingTime != null ? closingTime.getTime() : "null") +
                '}';
    }
}
