/*
 * Carries the profile fields a third-party login returns: the open id, union id, nickname and
 * avatar address, each stored by its setter as given. Each value stays null until it is set.
 */
package com.nortavan.paifanandroid.entities.third_party_entities;

/**
 * A user's profile as a third-party platform (QQ, Weibo, Weixin) returns it.
 */
public class UserInformationItem {
    private String openId;
    private String unionId;
    private String nickName;
    private String avatar;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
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
}
