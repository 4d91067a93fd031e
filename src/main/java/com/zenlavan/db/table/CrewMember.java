/*
 * Holds a crew member's name and description, plus optional and selected flags that stay null when
 * the two-argument constructor is used.
 */
package com.zenlavan.db.table;

public class CrewMember {

    private String name;
    private String description;
    /**
     * Boxed so they can be null; assigning a null result of isOptional or isSelected to a plain
     * boolean throws NullPointerException.
     */
    private Boolean optional;
    private Boolean selected;

    public static final String EMPTY_CREW = "---<<>>---";

    public CrewMember(String name, String description, boolean optional, boolean selected) {
        this.name = name;
        this.description = description;
        this.optional = optional;
        this.selected = selected;
    }

    public CrewMember(String name, String description) {
        this.name = name;
        this.description = description;
        this.optional = null;
        this.selected = null;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean isOptional() {
        return this.optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public Boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Formats as the name followed by the description in parentheses, for example "Pilot
        // (Lead)".
        return this.name + " (" + this.description + ")";
    }
}
