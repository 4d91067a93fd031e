/*
 * Holds one value string, its control position and its FormField; only the value changes after
 * construction.
 */
package com.zenlavan;

public class ExtraField {
    private int controlPosition;
    private String realValue;
    private FormField realField;

    /**
     * The field reference is stored as given, not copied.
     */
    public ExtraField(int position, String realValue, FormField realField) {
        this.controlPosition = position;
        this.realValue = realValue;
        this.realField = realField;
    }

    public int getControlPosition() {
        return controlPosition;
    }

    public String getRealValue() {
        return realValue;
    }

    public void setRealValue(String realValue) {
        this.realValue = realValue;
    }


    public FormField getRealField() {
        return realField;
    }
}
