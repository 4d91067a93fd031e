/*
 * Holds a form record with a numeric id and a status string, read and written through plain
 * getters and setters; STATUS_NEW and STATUS_COMPLETED name two status values, but the constructor
 * and setStatus accept any string.
 */
package com.zenlavan;

public class RemoteForm {
    private long id;
    private FormRecord formRecord;
    private String status;
    public static final String STATUS_NEW = "new";
    public static final String STATUS_COMPLETED = "completed";

    public RemoteForm(){}

    public RemoteForm(long id, FormRecord formRecord, String status){
        this.id = id;
        this.formRecord = formRecord;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public FormRecord getFormRecord() {
        return formRecord;
    }

    public void setFormRecord(FormRecord formRecord) {
        this.formRecord = formRecord;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
