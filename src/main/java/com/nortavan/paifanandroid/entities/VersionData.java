/*
 * Holds the announced version: its numeric id and name, the download address, a description and a
 * count, each stored as given with no checks.
 */
package com.nortavan.paifanandroid.entities;

/**
 * The newest version of the app as the service announces it.
 */
public class VersionData {
    /**
     * versionId and versionName are independent fields; nothing here keeps them consistent.
     */
    private int versionId;
    private String versionName;
    private String downloadUrl;
    private String description;
    private int count;

    public int getVersionId() {
        return versionId;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
