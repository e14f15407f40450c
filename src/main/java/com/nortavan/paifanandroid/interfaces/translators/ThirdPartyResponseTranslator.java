/*
 * Maps the profile and token responses of the QQ, Weibo and Weixin login APIs onto app entities.
 * Each method reads its required keys with getString, which throws JSONException when a key is
 * missing, and copies optional keys only when has() finds them.
 */
package com.nortavan.paifanandroid.interfaces.translators;

import com.nortavan.paifanandroid.entities.third_party_entities.UserInformationItem;
import com.nortavan.paifanandroid.entities.third_party_entities.WeixinTokenItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common translators for third part qq, sina and weixin api.
 */
public class ThirdPartyResponseTranslator {
    public static UserInformationItem parseQQUserResponse(JSONObject object) throws JSONException {
        UserInformationItem item = new UserInformationItem();
        item.setNickName(object.getString("nickname"));
        // The avatar comes from the first key present, in the order shown, with the key spellings
        // exactly as checked here; if none is present, the avatar stays unset.
        if (object.has("figureurl_qq_2")) {
            item.setAvatar(object.getString("figureurl_qq_2"));
        } else if (object.has("figureurl_qq_1")) {
            item.setAvatar(object.getString("figureurl_qq_1"));
        } else if (object.has("firgureurl_2")) {
            item.setAvatar(object.getString("firgureurl_2"));
        } else if (object.has("firgureurl_1")) {
            item.setAvatar(object.getString("firgureurl_1"));
        } else if (object.has("firgureurl")) {
            item.setAvatar(object.getString("firgureurl"));
        }

        return item;
    }

    public static WeixinTokenItem parseWeixinTokenResponse(JSONObject object) throws JSONException {
        WeixinTokenItem item = new WeixinTokenItem();
        // "access_token" and "unionid" are required; the other keys are optional and checked only
        // with has(), not isNull.
        item.setToken(object.getString("access_token"));
        item.setUnionId(object.getString("unionid"));

        if (object.has("openid")) {
            item.setOpenId(object.getString("openid"));
        }

        if (object.has("expires_in")) {
            item.setExpiresIn(object.getString("expires_in"));
        }

        if (object.has("refresh_token")) {
            item.setRefreshToken(object.getString("refresh_token"));
        }

        return item;
    }


    public static UserInformationItem parseWeiboUserResponse(JSONObject object) throws JSONException {
        UserInformationItem item = new UserInformationItem();
        item.setOpenId(object.getString("id"));
        item.setNickName(object.getString("screen_name"));
        // Weibo supplies a single "id", so that value serves as both the open id and the union id.
        item.setUnionId(item.getOpenId());

        if (object.has("avatar_large")) {
            item.setAvatar(object.getString("avatar_large"));
        } else if (object.has("profile_image_url")) {
            item.setAvatar(object.getString("profile_image_url"));
        }

        return item;
    }

    public static UserInformationItem parseWeixinUserResponse(JSONObject object) throws JSONException {
        UserInformationItem item = new UserInformationItem();
        // All four keys are required; any missing one throws.
        item.setOpenId(object.getString("openid"));
        item.setNickName(object.getString("nickname"));
        item.setUnionId(object.getString("unionid"));

        item.setAvatar(object.getString("headimgurl"));

        return item;
    }

}
