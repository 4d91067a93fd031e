package com.zenlavan.model;

/**
 * An entry of the main navigation drawer: header, separator, item or sub item (its type), with
 * the id that selectItem switches on.
 */
public class ItemMainNavigationDrawer {

    private final int icon;
    private String name;
    private final int id;
    private final int type;
    private boolean enabled = true;

    public ItemMainNavigationDrawer(int icon, String name, int id, int type) {
        this.icon = icon;
        this.name = name;
        this.id = id;
        this.type = type;
    }

    public ItemMainNavigationDrawer(String name, int id, int type) {
        this(0, name, id, type);
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
