/*
 * Holds the token pair one user has on one platform, linked to the user by userId and to the
 * platform by platformId; every setter stores its argument as given.
 */
package com.nortavan.paifanandroid.entities;

/**
 * A user's tokens on one third-party platform.
 */
public class UserPlatformData {
    private int id;
    private int userId;
    private String unionId;
    private int platformId;
    private String token;
    private String refreshToken;
    /**
     * Stored as a raw long; this class fixes no unit and does not change it when the tokens
     * change.
     */
    private long lastRefreshTime;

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

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public int getPlatformId() {
        return platformId;
    }

    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Setting a new refresh token leaves lastRefreshTime unchanged, so callers must update the two
     * separately.
     */
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }
}
