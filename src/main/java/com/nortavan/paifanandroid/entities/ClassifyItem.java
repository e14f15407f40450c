/*
 * Describes one item of a classify type and serves as a grid button: the name is the button text,
 * the description the middle text, and the picture is loaded into the image view through the
 * shared image loader.
 */
package com.nortavan.paifanandroid.entities;

import android.widget.ImageView;

import com.nortavan.paifanandroid.states.ApplicationStates;

/**
 * A classify item (a channel or a filter value) of a classify type.
 */
public class ClassifyItem implements IButtonWithImage {
    private int id;
    /**
     * Id of the owning ClassifyType, set by the caller; nothing here checks that it matches.
     */
    private int typeId;
    private String name;
    private String description;
    private int ordinal;
    private String serverReference;
    private String picture;

    public ClassifyItem() {
    }

    /**
     * Fills the descriptive fields only; id stays 0 and serverReference and picture stay null
     * until set.
     */
    public ClassifyItem(int typeId, String name, String description, int ordinal) {
        this.typeId = typeId;
        this.name = name;
        this.description = description;
        this.ordinal = ordinal;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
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

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public String getServerReference() {
        return serverReference;
    }

    public void setServerReference(String serverReference) {
        this.serverReference = serverReference;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    @Override
    public void setImage(ImageView imageView) {
        // The picture string is passed to the loader unchanged, including when it is null.
        ApplicationStates.getImageLoader(imageView.getContext()).displayImage(picture, imageView);
    }

    @Override
    public String getText() {
        return name;
    }

    @Override
    public String getMiddleText() {
        return description;
    }
}
