/*
 * A named global variable with an optional string value and two flags, canEdit and
 * fromActionExpression. GlobalVariablesManager stores these in the can_edit and
 * from_action_expression columns, and its deleteNotIn removes only rows whose can_edit is set.
 */
package com.zenlavan.db.table;

public class GlobalVariable {

    private String name;
    private String value;
    private boolean canEdit;
    private boolean fromActionExpression;

    /**
     * Name only: the value is null, the variable is editable and not marked as coming from an
     * action expression.
     */
    public GlobalVariable(String name) {
        this.name = name;
        this.value = null;
        this.canEdit = true;
        this.fromActionExpression = false;
    }

    public GlobalVariable(String name, String value, boolean canEdit) {
        this.name = name;
        this.value = value;
        this.canEdit = canEdit;
        this.fromActionExpression = false;
    }

    public GlobalVariable(String name, String value, boolean canEdit, boolean fromActionExpression) {
        this.name = name;
        this.value = value;
        this.canEdit = canEdit;
        this.fromActionExpression = fromActionExpression;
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

    public boolean canEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean isFromActionExpression() {
        return fromActionExpression;
    }

    public void setFromActionExpression(boolean fromActionExpression) {
        this.fromActionExpression = fromActionExpression;
    }

    /**
     * A null value shows as empty, e.g. name "x" with no value gives "x ()".
     */
    @Override
    public String toString() {
        return name + " (" + (value == null ? "" : value) + ")";
    }
}
