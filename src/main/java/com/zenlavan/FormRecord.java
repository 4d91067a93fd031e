package com.zenlavan;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormRecord {
    private long id = 0;
    private Long ownerId = null;
    private boolean hasBeenValidated;
    private int editTryCount;
    private LinkedHashMap<String, FormData> columns = new LinkedHashMap<>();

    FormRecord(long id, Long ownerId, boolean hasBeenValidated,int editTryCount, LinkedHashMap<String, FormData> columns) {
        this.id = id;
        this.ownerId = ownerId;
        this.hasBeenValidated = hasBeenValidated;
        this.editTryCount = editTryCount;
        this.columns = columns;
    }

    FormRecord(long id, Long ownerId, boolean hasBeenValidated, LinkedHashMap<String, FormData> columns) {
        this.id = id;
        this.ownerId = ownerId;
        this.hasBeenValidated = hasBeenValidated;
        this.columns = columns;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setHasBeenValidated(boolean hasBeenValidated) {
        this.hasBeenValidated = hasBeenValidated;
    }

    public boolean hasBeenValidated() {
        return hasBeenValidated;
    }

    public void setEditTryCount(int editTryCount) {
        this.editTryCount = editTryCount;
    }

    public int getEditTryCount() {
        return editTryCount;
    }


    public void setColumns(LinkedHashMap<String, FormData> columns) {
        this.columns = columns;
    }

    //Set data for all form's columns.
    public void setColumnsData(LinkedHashMap<String, String> data) {
        //Key is the name of the field.
        LinkedHashMap<String, FormData> tempColumns = new LinkedHashMap<>();
        FormData value;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String field = entry.getKey();
            String newValue = "";
            if (entry.getValue() != null){
                newValue = entry.getValue();
            }
            //Get the current data of the field.
            value = columns.get(field);
            if (value == null) {
                continue;
            }

            //If old value is different that new value, then update it.
            String currentValue = "";
            if (value.getValue() != null){
                currentValue = value.getValue();
            }
            if (!currentValue.equals(newValue)) {
                value.setValue(newValue);
                //Update last update time.
                value.setLastUpdate(Calendar.getInstance());
            }
            tempColumns.put(field, value);
        }
        //Clear the current columns.
        columns.clear();
        //And put only the fields given in data.
        columns.putAll(tempColumns);
    }
    //Each form has all its data stored in this 'column's' hash map.
    public LinkedHashMap<String, FormData> getColumns() {
        return this.columns;
    }

    //Get value of certain column within the current form.
    public FormData getValue(String colName) {
        return columns.get(colName);
    }

}
