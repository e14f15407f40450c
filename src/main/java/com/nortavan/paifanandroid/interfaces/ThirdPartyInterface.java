/*
 * Calls the public Weibo and Weixin web APIs directly rather than the app's own service: it
 * exchanges a Weixin authorization code for a token and fetches the user profile from either
 * platform. Each method fills placeholders in a fixed URL template with String.replace, which
 * throws NullPointerException on a null argument before any request is built. It then queues a
 * tagged JsonObjectRequest on the caller's RequestQueue and converts the reply through
 * ThirdPartyResponseTranslator. The Weixin profile request needs an access token and an openId
 * rather than the authorization code. Every outcome reaches the caller through a listener
 * interface and none through return values.
 */
package com.nortavan.paifanandroid.interfaces;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nortavan.paifanandroid.entities.third_party_entities.UserInformationItem;
import com.nortavan.paifanandroid.entities.third_party_entities.WeixinTokenItem;
import com.nortavan.paifanandroid.interfaces.translators.ThirdPartyResponseTranslator;
import com.nortavan.paifanandroid.states.ApplicationStates;

import org.json.JSONObject;

/**
 * HTTP请求的接口类：对应第三方应用
 * 包括：微博，微信
 * <p/>
 * 注意操作结果需要通过回调接口实现
 */
public class ThirdPartyInterface {

    /**
     * 执行微博的授权成功后的用户信息查询
     */
    public static void sendWeiboUserInformationRequest(
            RequestQueue requestQueue,
            String requestTag,
            String weiboUid,
            String token,
            final UserInformationListener listener) {

        // 生成授权访问的URL地址
        String url = "https://api.weibo.com/2/users/show.json?source={APPID}&access_token={TOKEN}&uid={UID}"
                .replace("{APPID}", ApplicationStates.WEIBO_APP_KEY)
                .replace("{TOKEN}", token)
                .replace("{UID}", weiboUid);

        // 获取基本的验证响应
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The handler catches Exception rather than only JSONException, so any
                        // failure inside the translator, runtime ones included, becomes onError
                        // with a retry hint and the exception message after a blank line.
                        try {
                            listener.onSuccess(ThirdPartyResponseTranslator.parseWeiboUserResponse(jsonObject));
                        } catch (Exception e) {
                            listener.onError("微博授权信息读取失败，"
                                    + "请再试一次。\n\n"
                                    + e.getMessage());
                        }

                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures pass the raw Volley message, which can be null, without the
                // hint text used for parse failures.
                listener.onError(error.getMessage());
            }
        }
        );

        // 设置 tag 标记
        jsonRequest.setTag(requestTag);

        // 执行请求
        requestQueue.add(jsonRequest);

    }

    /**
     * 执行微信授权码换取 Token 的请求
     * */
    public static void sendWeixinTokenRequest(RequestQueue requestQueue, String requestTag, String code, final WeixinTokenListener listener) {

        // 生成请求的 URL 地址
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid={APPID}&secret={SECRET}&code={CODE}&grant_type=authorization_code"
                .replace("{APPID}", ApplicationStates.WEIXIN_APP_ID)
                .replace("{SECRET}", ApplicationStates.WEIXIN_APP_SECRET)
                .replace("{CODE}", code);

        // No retry policy is set on this or the other two requests here, so Volley's default
        // timeout and retry count apply.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // The token exchange yields a WeixinTokenItem, and it goes to a
                            // separate listener type from the two profile requests.
                            listener.onSuccess(ThirdPartyResponseTranslator.parseWeixinTokenResponse(jsonObject));
                        } catch (Exception e) {
                            listener.onError("微信授权信息读取失败。请再试一次。\n\n" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // getLocalizedMessage() is used here where the profile requests use
                        // getMessage(), and either can be null.
                        listener.onError(error.getLocalizedMessage());
                    }
                }
        );

        // 设置 tag 标记
        jsonRequest.setTag(requestTag);

        // 执行请求
        requestQueue.add(jsonRequest);

    }

    /**
     * 执行微信授权成功后的用户信息查询
     */
    public static void sendWeixinUserInformationRequest(RequestQueue requestQueue, String requestTag, String token, String openId, final UserInformationListener listener) {

        System.out.println(openId);

        // 生成授权访问的URL地址
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token={ACCESS_TOKEN}&openid={OPENID}"
                .replace("{ACCESS_TOKEN}", token)
                .replace("{OPENID}", openId);

        // 获取基本的验证响应
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // The Weixin profile has its own translator method, but it produces
                            // the same UserInformationItem type as the Weibo path, so one listener
                            // type serves both.
                            listener.onSuccess(ThirdPartyResponseTranslator.parseWeixinUserResponse(jsonObject));
                        } catch (Exception e) {
                            // Unlike the other two handlers, a parse failure here gives a fixed
                            // message without the exception text, telling the user to set the
                            // nickname and avatar by hand.
                            listener.onError("用户信息读取失败。请再试一次，或者手动设置您的昵称和头像。");
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error.getMessage());
            }
        }
        );

        // 设置 tag 标记
        jsonRequest.setTag(requestTag);

        // 执行请求
        requestQueue.add(jsonRequest);

    }

    /**
     * 接口：第三方应用的获取用户信息接口
     */
    public interface UserInformationListener {
        /**
         * Called with the parsed profile from either platform, after translation has succeeded.
         */
        public void onSuccess(UserInformationItem item);

        /**
         * Receives either a readable parse-failure message or a Volley error message that may be
         * null.
         */
        public void onError(String string);
    }

    /**
     * 接口：微信请求 Token 的监听器
     */
    public interface WeixinTokenListener {
        /**
         * Called with the item parsed from the token-exchange reply.
         */
        public void onSuccess(WeixinTokenItem item);

        /**
         * Receives the parse-failure text, with the exception message appended, or the localized
         * Volley error message.
         */
        public void onError(String string);
    }

}
