/*
 * Pairs a variable's value with a flag for whether quote parsing is allowed;
 * GlobalVariablesManager builds these with the flag false for each global variable it loads into
 * its name map.
 */
package com.zenlavan.db.table;

public class LocalAndGlobalVariable {

    private String value;
    private boolean parseQuoteAllowed;

    public LocalAndGlobalVariable(String value, boolean parseQuoteAllowed) {
        this.value = value;
        this.parseQuoteAllowed = parseQuoteAllowed;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isParseQuoteAllowed() {
        return parseQuoteAllowed;
    }

    public void setParseQuoteAllowed(boolean parseQuoteAllowed) {
        this.parseQuoteAllowed = parseQuoteAllowed;
    }
}
