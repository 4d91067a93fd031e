package com.zenlavan.db.table;

/**
 * A label sent by the backend for a name of the app (e.g. state_task::assigned).
 */
public class Translation {

    private final String name;
    private final String label;

    public Translation(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}
