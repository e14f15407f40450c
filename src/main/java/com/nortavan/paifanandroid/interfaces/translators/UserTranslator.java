/*
 * Builds UserData from JSON in which one field can arrive under several key spellings. It tries
 * each spelling in a fixed priority order and leaves the field unset when none is present and
 * non-null. ArticleTranslator calls parseUserJsonObject on each article object to get its author.
 * parseUserInformationResponse pairs a profile with that profile's article list.
 */
package com.nortavan.paifanandroid.interfaces.translators;

import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.UserData;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface between json object and UserData.
 */
public class UserTranslator {

    public static UserData parseUserJsonObject(JSONObject jsonObject) throws JSONException {
        UserData user = new UserData();

        // "userid" is preferred. The "id" fallback means that, for an article object, the
        // article's id becomes the user id.
        if (jsonObject.has("userid") && !jsonObject.isNull("userid")) {
            user.setUserId(jsonObject.getInt("userid"));
        } else if (jsonObject.has("id") && !jsonObject.isNull("id")) {
            user.setUserId(jsonObject.getInt("id"));
        }

        // Nickname priority is nickName, then nickname, then authorName, then authorname.
        if (jsonObject.has("nickName") && !jsonObject.isNull("nickName")) {
            user.setNickName(jsonObject.getString("nickName"));
        } else if (jsonObject.has("nickname") && !jsonObject.isNull("nickname")) {
            user.setNickName(jsonObject.getString("nickname"));
        } else if (jsonObject.has("authorName") && !jsonObject.isNull("authorName")) {
            user.setNickName(jsonObject.getString("authorName"));
        } else if (jsonObject.has("authorname") && !jsonObject.isNull("authorname")){
            user.setNickName(jsonObject.getString("authorname"));
        }

        // Avatar priority is authoravatar, then avatar, then authorAvatar.
        if (jsonObject.has("authoravatar") && !jsonObject.isNull("authoravatar")) {
            user.setAvatar(jsonObject.getString("authoravatar"));
        } else if (jsonObject.has("avatar") && !jsonObject.isNull("avatar")) {
            user.setAvatar(jsonObject.getString("avatar"));
        } else if (jsonObject.has("authorAvatar") && !jsonObject.isNull("authorAvatar")) {
            user.setAvatar(jsonObject.getString("authorAvatar"));
        }

        // Role priority is authorrole, then authorRole.
        if (jsonObject.has("authorrole") && !jsonObject.isNull("authorrole")) {
            user.setRole(jsonObject.getString("authorrole"));
        } else if (jsonObject.has("authorRole") && !jsonObject.isNull("authorRole")) {
            user.setRole(jsonObject.getString("authorRole"));
        }

        if (jsonObject.has("summary") && !jsonObject.isNull("summary")) {
            user.setDescription(jsonObject.getString("summary"));
        }

        if (jsonObject.has("creationTime") && !jsonObject.isNull("creationTime")) {
            // "creationTime" is read as epoch milliseconds through Date(long), unlike the article
            // "createtime", which is formatted text.
            user.setCreationTime(new Date(jsonObject.getLong("creationTime")));
        }

        if (jsonObject.has("canPost") && !jsonObject.isNull("canPost")) {
            user.setCanPost(jsonObject.getBoolean("canPost"));
        }

        return user;
    }

    public static UserData parseLoginJsonObject(JSONObject jsonObject) throws JSONException {
        // Login responses go through exactly the same key fallbacks as any other user object.
        return parseUserJsonObject(jsonObject);
    }

    public static UserInformation parseUserInformationResponse(JSONObject json) throws JSONException, ParseException {

        // Both the profile and the article list come from "mySuitBean", which must contain
        // "mySuitList"; a ParseException from an article's creation time propagates to the caller.
        JSONObject serverResponse = json.getJSONObject("mySuitBean");
        UserData userData = UserTranslator.parseUserJsonObject(serverResponse);

        List<ArticleItem> articleItems = ArticleTranslator.parseArticleJsonItems(serverResponse.getJSONArray("mySuitList"));

        return new UserInformation(userData, articleItems);
    }

    /**
     * A mutable holder pairing one user's profile with that user's articles; its fields are
     * package-private.
     */
    public static class UserInformation {
        UserData userData;
        List<ArticleItem> articleItems;

        public UserData getUserData() {
            return userData;
        }

        public void setUserData(UserData userData) {
            this.userData = userData;
        }

        public List<ArticleItem> getArticleItems() {
            return articleItems;
        }

        public void setArticleItems(List<ArticleItem> articleItems) {
            this.articleItems = articleItems;
        }

        public UserInformation(UserData userData, List<ArticleItem> articleItems) {
            this.userData = userData;
            this.articleItems = articleItems;
        }
    }
}
