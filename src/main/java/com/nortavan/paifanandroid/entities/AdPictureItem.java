/*
 * Holds one carousel advertisement as plain fields filled through setters: the picture reference,
 * the link it opens and a description. Nothing is validated, so each getter returns null until its
 * setter has been called.
 */
package com.nortavan.paifanandroid.entities;

/**
 * An advertisement picture of the home carousel.
 */
public class AdPictureItem {
    private int id;
    private String picture;
    private String linkUrl;
    private String description;

    public void setId(int id) {
        this.id = id;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
