/*
 * Immutable drawer row: the constructor sets all three fields once and there are no setters, so
 * changing a row means building a new object.
 */
package com.fenmelix.ecampus.models;

/**
 * One row of the navigation drawer: an id the adapter acts on, an icon and a title.
 */
public class DrawerModel {

    private String id;
    private int icon;
    private String title;

    public DrawerModel(String id, int icon, String title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
