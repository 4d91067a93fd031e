/*
 * Holds one variable tied to a form level, with its name, value, a nested marker and a
 * quote-parsing flag, all exposed through unchecked getters and setters.
 */
package com.zenlavan.db.table;

public class LocalVariable {

    private int formLevel;
    private String name;
    private String value;
    /**
     * Boxed Boolean so null can mean not set; the four-argument constructor leaves it null.
     */
    private Boolean isNested;
    private boolean parseQuoteAllowed;

    public LocalVariable(int formLevel, String name, String value, boolean parseQuoteAllowed) {
        this.formLevel = formLevel;
        this.name = name;
        this.value = value;
        this.isNested = null;
        this.parseQuoteAllowed = parseQuoteAllowed;
    }

    public LocalVariable(int formLevel, String name, String value, Boolean isNested, boolean parseQuoteAllowed) {
        this.formLevel = formLevel;
        this.name = name;
        this.value = value;
        this.isNested = isNested;
        this.parseQuoteAllowed = parseQuoteAllowed;
    }

    public int getFormLevel() {
        return formLevel;
    }

    public void setFormLevel(int formLevel) {
        this.formLevel = formLevel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean isNested() {
        return isNested;
    }

    public void setIsNested(Boolean nested) {
        isNested = nested;
    }

    public boolean isParseQuoteAllowed() {
        return parseQuoteAllowed;
    }

    public void setParseQuoteAllowed(boolean parseQuoteAllowed) {
        this.parseQuoteAllowed = parseQuoteAllowed;
    }

    /**
     * Null isNested and value print as empty, e.g. level 2, name "x", both null, flag false gives
     * "2(isNested: ) - x ( - parseQuoteAllowed: false".
     */
    @Override
    public String toString() {
        return formLevel + "(isNested: " + (isNested == null ? "" : isNested) + ") - " + name + " (" + (value != null ? value : "") + " - parseQuoteAllowed: " + parseQuoteAllowed;
    }
}
