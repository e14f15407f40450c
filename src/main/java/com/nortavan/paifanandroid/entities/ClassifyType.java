/*
 * Holds a classify type's descriptive fields and the list of its ClassifyItem entries, all set
 * from outside.
 */
package com.nortavan.paifanandroid.entities;

import java.util.List;

/**
 * A classify type with its items.
 */
public class ClassifyType {
    private int id;
    private String name;
    private String description;
    private String serverReference;
    private int ordinal;
    /**
     * Kept as given; the list order is whatever the caller supplied, and ordinal values are not
     * used here to sort it.
     */
    private List<ClassifyItem> items;

    public ClassifyType() {
    }

    /**
     * Sets every field except items, which stays null until setItems is called.
     */
    public ClassifyType(int id, String name, String description, String serverReference, int ordinal) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.serverReference = serverReference;
        this.ordinal = ordinal;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getServerReference() {
        return serverReference;
    }

    public void setServerReference(String serverReference) {
        this.serverReference = serverReference;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Returns the stored list itself: null before setItems, and changes made through it affect
     * this type.
     */
    public List<ClassifyItem> getItems() {
        return items;
    }

    public void setItems(List<ClassifyItem> items) {
        this.items = items;
    }
}
