/*
 * Sends user calls to the REST service through a Volley RequestQueue. Each public method puts its
 * query parameters into an ordered list, has NortavanHttpHelper.getFormattedUrl build the URL
 * under the configured service address, and hands it to a sender. sendEmptyRequest only reports
 * success, the private sendLoginRequest parses data into a UserData, and sendMyInformationRequest
 * parses a user with an article page. Each sender parses the reply envelope with
 * parseDefaultResponse, reports a null envelope as onError with an empty message and a refused
 * call with the server's message, and tags the request for cancelling.
 */
package com.nortavan.paifanandroid.interfaces;

import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.interfaces.translators.UserTranslator;
import com.nortavan.paifanandroid.states.ApplicationStates;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口：用户相关服务，包括短信验证码，登录，第三方登录，注销，我的文章，昵称与头像
 */
public class UserServiceInterface {

    /**
     * 请求发送登录短信验证码
     */
    public static void sendVerificationCodeRequest(RequestQueue requestQueue, String tag, String phoneNumber, String type, final EmptyResponse response) {
        // Parameters are added in order, and the list keeps that order for getFormattedUrl.
        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<String, Object>("phone", phoneNumber));
        params.add(new Pair<String, Object>("type", type));

        String url = NortavanHttpHelper.getFormattedUrl(ApplicationStates.getRestServiceAddress() + "/terminal/user/sendcode.html", params);
        // A GET with no body; data in the reply is not read, only the envelope's success flag.
        sendEmptyRequest(requestQueue, tag, Request.Method.GET, url, null, response);
    }

    /**
     * 手机号与验证码登录
     */
    public static void sendLoginRequest(RequestQueue requestQueue, String tag, String phoneNumber, String verificationCode, final LoginResponse response) {
        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<String, Object>("phone", phoneNumber));
        params.add(new Pair<String, Object>("code", verificationCode));

        String url = NortavanHttpHelper.getFormattedUrl(ApplicationStates.getRestServiceAddress() + "/terminal/user/login.html", params);
        // Resolves to the private four-argument overload, which sends the finished URL and parses
        // the user from data.
        sendLoginRequest(requestQueue, tag, url, response);
    }

    /**
     * 第三方平台登录，platform：1 微信，2 微博，3 QQ。昵称和头像为空时不发送。
     */
    public static void sendThirdPartyLoginRequest(RequestQueue requestQueue, String tag, int platform, String unionId, @Nullable String nickName, @Nullable String avatar, final LoginResponse response) {
        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<String, Object>("platform", platform));
        params.add(new Pair<String, Object>("unionId", unionId));
        // Only null is skipped: an empty nickname or avatar string is still sent as a parameter.
        if (nickName != null) params.add(new Pair<String, Object>("nickName", nickName));
        if (avatar != null) params.add(new Pair<String, Object>("avatar", avatar));

        String url = NortavanHttpHelper.getFormattedUrl(ApplicationStates.getRestServiceAddress() + "/terminal/user/thirdlogin.html", params);
        sendLoginRequest(requestQueue, tag, url, response);
    }

    /**
     * 注销
     */
    public static void sendLogoutRequest(RequestQueue requestQueue, String tag, int userId, final EmptyResponse response) {
        List<Pair<String, Object>> params = new ArrayList<>();
        // Only userId identifies the user being logged out; no token is passed here.
        params.add(new Pair<String, Object>("userId", userId));

        String url = NortavanHttpHelper.getFormattedUrl(ApplicationStates.getRestServiceAddress() + "/terminal/user/logout.html", params);
        sendEmptyRequest(requestQueue, tag, Request.Method.GET, url, null, response);
    }

    /**
     * 获取用户信息及其文章的一页，type：1 喜欢的，2 发布的
     */
    public static void sendMyInformationRequest(RequestQueue requestQueue, String tag, int userId, int type, int pageIndex, final UserInformationResponse response) {
        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<String, Object>("userId", userId));
        params.add(new Pair<String, Object>("type", type));
        // Page size comes from ArticleServiceInterface.PAGE_SIZE, so this list pages the same way
        // as the article lists. pageIndex is sent as pageNumber unchanged, with no shift between
        // zero-based and one-based counting.
        params.add(new Pair<String, Object>("pageSize", ArticleServiceInterface.PAGE_SIZE));
        params.add(new Pair<String, Object>("pageNumber", pageIndex));

        String url = NortavanHttpHelper.getFormattedUrl(ApplicationStates.getRestServiceAddress() + "/terminal/user/mysuit.html", params);
        // Built inline rather than through a shared sender because the success path needs both the
        // user and the article list.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        NortavanHttpHelper.DefaultResponse defaultResponse = NortavanHttpHelper.parseDefaultResponse(jsonObject);
                        // A null envelope means parseDefaultResponse could not read the reply, and
                        // the caller gets an empty message.
                        if (defaultResponse == null) {
                            response.onError("");
                        } else if (defaultResponse.isSucceed()) {
                            try {
                                // A JSONException or a ParseException from the translator ends in
                                // onError with a text saying the server's reply format was wrong,
                                // followed by the exception detail.
                                UserTranslator.UserInformation information = UserTranslator.parseUserInformationResponse(defaultResponse.getData());
                                response.onSuccess(information.getUserData(), information.getArticleItems());
                            } catch (JSONException | ParseException e) {
                                response.onError("获取用户信息失败：服务器的响应消息格式不正确。\n\n" + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        } else {
                            // The service refused the call; its own message is passed on.
                            response.onError(defaultResponse.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport and HTTP failures arrive here, and Volley's localized message
                        // is passed on as is.
                        response.onError(error.getLocalizedMessage());
                    }
                }
        );

        // The tag lets the caller drop all its pending requests with requestQueue.cancelAll(tag),
        // for example when a screen closes.
        jsonRequest.setTag(tag);
        requestQueue.add(jsonRequest);
    }

    /**
     * 修改昵称
     */
    public static void sendNickNameChangeRequest(RequestQueue requestQueue, String tag, int userId, String nickName, final EmptyResponse response) {
        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<String, Object>("userId", userId));
        params.add(new Pair<String, Object>("nickName", nickName));

        String url = NortavanHttpHelper.getFormattedUrl(ApplicationStates.getRestServiceAddress() + "/terminal/user/nickname.html", params);
        sendEmptyRequest(requestQueue, tag, Request.Method.GET, url, null, response);
    }

    /**
     * 上传头像：JPEG 数据以 Base64 放在 POST 的 JSON 中，签名只含 userId
     */
    public static void sendAvatarRequest(RequestQueue requestQueue, String tag, int userId, byte[] imageBytes, final EmptyResponse response) {
        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<String, Object>("userId", userId));

        String url = NortavanHttpHelper.getFormattedUrl(ApplicationStates.getRestServiceAddress() + "/terminal/user/avatar.html", params);
        // NO_WRAP keeps the Base64 text on one line, so the avatar value holds no line breaks; for
        // example, 3 image bytes become 4 characters.
        JSONObject body = new JSONObject(Collections.singletonMap("avatar", Base64.encodeToString(imageBytes, Base64.NO_WRAP)));
        // A POST carrying the JSON body, while userId still travels in the URL query.
        sendEmptyRequest(requestQueue, tag, Request.Method.POST, url, body, response);
    }

    /**
     * 登录类请求：成功时 data 即用户对象
     */
    private static void sendLoginRequest(RequestQueue requestQueue, String tag, String url, final LoginResponse response) {
        // Always a GET; both login entry points build their URL before calling here.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        NortavanHttpHelper.DefaultResponse defaultResponse = NortavanHttpHelper.parseDefaultResponse(jsonObject);
                        if (defaultResponse == null) {
                            response.onError("");
                        } else if (defaultResponse.isSucceed()) {
                            try {
                                // Unlike the information request, only JSONException can leave
                                // parseLoginJsonObject, so only it is caught.
                                response.onSuccess(UserTranslator.parseLoginJsonObject(defaultResponse.getData()));
                            } catch (JSONException e) {
                                response.onError("获取用户信息失败：服务器的响应消息格式不正确。\n\n" + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        } else {
                            response.onError(defaultResponse.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        response.onError(error.getLocalizedMessage());
                    }
                }
        );

        jsonRequest.setTag(tag);
        requestQueue.add(jsonRequest);
    }

    /**
     * 成功时不需要读取 data 的请求
     */
    private static void sendEmptyRequest(RequestQueue requestQueue, String tag, int method, String url, @Nullable JSONObject body, final EmptyResponse response) {
        // body is null for the GET calls and holds the Base64 avatar object for the POST.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(method, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        NortavanHttpHelper.DefaultResponse defaultResponse = NortavanHttpHelper.parseDefaultResponse(jsonObject);
                        if (defaultResponse == null) {
                            response.onError("");
                        } else if (defaultResponse.isSucceed()) {
                            // Success carries no value, so data is ignored even when present.
                            response.onSuccess();
                        } else {
                            response.onError(defaultResponse.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        response.onError(error.getLocalizedMessage());
                    }
                }
        );

        jsonRequest.setTag(tag);
        requestQueue.add(jsonRequest);
    }

    /**
     * 接口：登录请求的回调接口
     */
    public interface LoginResponse {
        /**
         * Exactly one of these two methods is called per request.
         */
        void onSuccess(UserData userData);

        void onError(String message);
    }

    /**
     * 接口：用户信息请求的回调接口
     */
    public interface UserInformationResponse {
        /**
         * articleItems is the page requested by type and pageNumber, delivered together with the
         * user.
         */
        void onSuccess(UserData userData, List<ArticleItem> articleItems);

        void onError(String message);
    }
}
