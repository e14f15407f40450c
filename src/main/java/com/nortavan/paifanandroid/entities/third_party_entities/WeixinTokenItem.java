/*
 * Holds the fields of a Weixin token reply: access token, union id, open id, expiry and refresh
 * token, each set as given.
 */
package com.nortavan.paifanandroid.entities.third_party_entities;

/**
 * The access token Weixin returns for an authorisation code.
 */
public class WeixinTokenItem {
    /**
     * The access token itself, separate from refreshToken.
     */
    private String token;
    private String unionId;
    private String openId;
    /**
     * Kept as the string received; it is not turned into a number or a time here.
     */
    private String expiresIn;
    private String refreshToken;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
