/*
 * Mutable holder for a user's account fields, used both for the signed-in user and for an
 * article's author; setters store values as given and no field is checked.
 */
package com.nortavan.paifanandroid.entities;

import java.util.Date;

/**
 * A user: the signed-in one (cached in the database) or an article's author.
 */
public class UserData {
    /**
     * Separate from userId; ArticleItem.getUserId reads userId, not this field.
     */
    private int id;
    private int userId;
    private String userName;
    private String nickName;
    private String avatar;
    /**
     * Stored as a plain string with no expiry attached.
     */
    private String token;
    /**
     * Defaults to false, so a UserData built without setActive counts as inactive.
     */
    private boolean active;
    /**
     * A java.util.Date is mutable and is stored by reference, so changing it elsewhere changes
     * this user's value.
     */
    private Date creationTime;
    private String serverReference;
    private String role;
    private String description;
    /**
     * Defaults to false until setCanPost is called.
     */
    private boolean canPost;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public String getServerReference() {
        return serverReference;
    }

    public void setServerReference(String serverReference) {
        this.serverReference = serverReference;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Reads the posting flag; it is named canPost, so it has no is or get prefix.
     */
    public boolean canPost() {
        return canPost;
    }

    public void setCanPost(boolean canPost) {
        this.canPost = canPost;
    }
}
