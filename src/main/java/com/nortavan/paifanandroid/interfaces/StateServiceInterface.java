/*
 * Sends GET requests to the app's REST service for three jobs: the software version check, the
 * channel/classification list and feedback submission. Each request goes on a Volley RequestQueue
 * that the caller supplies, under the caller's tag. Each method joins
 * ApplicationStates.getRestServiceAddress() to a page path, passes it with any parameter pairs to
 * NortavanHttpHelper.getFormattedUrl, and wraps the URL in a JsonObjectRequest. Replies are first
 * unpacked by NortavanHttpHelper.parseDefaultResponse, and only a non-null, successful wrapper has
 * its data handed on, to StateTranslator when a typed result is needed. The methods return as soon
 * as the request is queued, so results reach callers only through the callback interfaces.
 */
package com.nortavan.paifanandroid.interfaces;

import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.entities.VersionData;
import com.nortavan.paifanandroid.interfaces.translators.StateTranslator;
import com.nortavan.paifanandroid.states.ApplicationStates;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口：应用程序的状态相关服务，包括软件版本检查，分类列表，意见反馈
 */
public class StateServiceInterface {

    // 定义超时时间间隔
    public static final int TIMEOUT_MINISECS = 10000;

    /**
     * 发送版本更新请求
     */
    public static void sendCheckVersionRequest(RequestQueue requestQueue, String requestTag,
                                               final VersionResponse response) {

        // 初始化参数
        List<Pair<String, Object>> params = new ArrayList<>();
        // The version query carries one fixed parameter, system with the integer 1, and nothing
        // that changes from call to call.
        params.add(new Pair<String, Object>("system", 1));

        // 准备请求的 URL 地址及请求参数
        String urlPage = ApplicationStates.getRestServiceAddress() + "/terminal/version/check.html";
        // The parameters travel in the query string because the request is sent as a GET.
        String requestUrl = NortavanHttpHelper.getFormattedUrl(urlPage, params);

        // 利用标准的`JSonObjectRequest`来实现`NORTAVAN`的GET请求
        final JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                requestUrl,
                new Response.Listener<JSONObject>() {
                    // A null wrapper and a wrapper marked as failed both end in the argument-less
                    // onError(), so callers of the version check cannot tell a server refusal from
                    // a malformed reply.
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        // 解析 JSONObject 的响应包
                        NortavanHttpHelper.DefaultResponse responseItem =
                                NortavanHttpHelper.parseDefaultResponse(jsonObject);

                        // 进行响应的回调处理
                        if (responseItem != null && responseItem.isSucceed()) {
                            // StateTranslator.parseVersionItem can throw JSONException, and it is
                            // caught here so that a malformed payload is logged and reported
                            // through onError() instead of escaping the listener.
                            try {
                                // 利用状态转义器来解析得到的版本信息
                                response.onSuccess(
                                        StateTranslator.parseVersionItem(responseItem.getData())
                                );
                            } catch (JSONException e) {
                                ApplicationStates.writeLog("** StateServiceInterface: checkVersion: " + e.getMessage());
                                response.onError();
                                e.printStackTrace();
                            }
                        } else {
                            response.onError();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport failure is logged and then reported through the same
                        // argument-less onError(). getMessage() can be null here, for example for
                        // a Volley TimeoutError.
                        ApplicationStates.writeLog("** StateServiceInterface: checkVersion: " + error.getMessage());
                        response.onError();
                    }

                }
        );

        // 设置 tag 标记，然后登记到请求队列中
        jsonRequest.setTag(requestTag);
        // Adding the request to the queue only schedules it, and the listeners above fire later,
        // so callers must not expect a result when this method returns.
        requestQueue.add(jsonRequest);
    }

    /**
     * 获取精选排序的过滤选项列表
     */
    public static void sendFilterTypesRequest(final RequestQueue requestQueue, String requestTag, final FilterTypeResponse response) {

        // No query parameters are passed (null), so the URL is just the channel-list page as
        // formatted by NortavanHttpHelper.
        String requestUrl = NortavanHttpHelper.getFormattedUrl(
                ApplicationStates.getRestServiceAddress() + "/terminal/channel/list.html",
                null
        );

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                requestUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        NortavanHttpHelper.DefaultResponse defaultResponse = NortavanHttpHelper.parseDefaultResponse(jsonObject);

                        // A null wrapper is reported as an empty message, while a wrapper marked
                        // as failed forwards the server's own message, so
                        // FilterTypeResponse.onError must accept an empty string.
                        if (defaultResponse == null) {
                            response.onError("");
                        } else if (defaultResponse.isSucceed()) {
                            try {
                                // Only this branch produces a list. A JSONException from the
                                // translator becomes a readable message with the exception's
                                // localized text added after a blank line.
                                List<ClassifyType> items = StateTranslator.parseTypeJsonItems(defaultResponse.getData());
                                response.onSuccess(items);  // 成功回调
                            } catch (JSONException e) {
                                response.onError("获取分类信息失败：服务器的响应消息格式不正确。\n\n" + e.getLocalizedMessage());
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
                        // The localized message of a Volley error can be null, so callers may
                        // receive null here.
                        response.onError(error.getLocalizedMessage());
                    }
                }
        );

        // 设置 tag 标记
        jsonRequest.setTag(requestTag);

        // 设置重传
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(TIMEOUT_MINISECS, 2, 1.2f);
        // Only this request replaces Volley's default policy. It starts with a 10000 ms timeout
        // and retries up to 2 times, and before each retry Volley adds timeout × 1.2 to the
        // timeout, so the three attempts allow about 10000, 22000 and 48400 ms.
        jsonRequest.setRetryPolicy(retryPolicy);

        // 登记到请求队列中
        requestQueue.add(jsonRequest);

    }

    /**
     * 执行意见反馈的 INSERT 请求
     * */
    public static void sendFeedbackRequest(RequestQueue requestQueue, String requestTag, String content, String contact, final EmptyResponse response) {
        // 初始化参数
        List<Pair<String, Object>> params = new ArrayList<>();
        // content is added exactly as given, and only contact gets a substitute value.
        params.add(new Pair<String, Object>("content", content));

        // 利用 0 表示空的联系方式
        if (contact == null || contact.isEmpty()) {
            // For example, a null or empty contact is sent as the string "0" while "abc" passes
            // unchanged, so the server always receives a contact parameter.
            contact = "0";
        }
        params.add(new Pair<String, Object>("contact", contact));

        // 生成请求的 URL 地址
        String urlPage = ApplicationStates.getRestServiceAddress() + "/terminal/feedback/add.html";
        String requestUrl = NortavanHttpHelper.getFormattedUrl(urlPage, params);

        // 利用标准的`JSonObjectRequest`来实现`NORTAVAN`的GET请求
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                requestUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        // 解析 JSONObject 的响应包
                        NortavanHttpHelper.DefaultResponse responseItem =
                                NortavanHttpHelper.parseDefaultResponse(jsonObject);

                        // 进行响应的回调处理
                        if (responseItem == null) {
                            // The outcome is split three ways: a null wrapper gives an empty
                            // message, a failed wrapper gives the server's message, and success
                            // calls the argument-less onSuccess() without reading any response
                            // data.
                            response.onError("");
                        } else if (responseItem.isSucceed()) {
                            response.onSuccess();
                        } else {
                            response.onError(responseItem.getMessage());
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

        // 设置 tag 标记，然后登记到请求队列中
        jsonRequest.setTag(requestTag);
        requestQueue.add(jsonRequest);
    }


    /**
     * 接口：获取版本需要的监听错误回调接口
     * */
    public interface VersionResponse {

        /**
         * Receives the VersionData built by StateTranslator.parseVersionItem, and only after the
         * wrapper is non-null, successful and parsed without error.
         */
        public void onSuccess(VersionData versionData);

        /**
         * Covers transport errors and failed or unparsable replies alike, with no detail. The
         * cause is written to the log only for Volley and JSON errors.
         */
        public void onError();

    }

    /**
     * 接口：分类类型请求的回调接口
     */
    public interface FilterTypeResponse {

        /**
         * Receives the list produced by StateTranslator.parseTypeJsonItems from the wrapper's
         * data.
         */
        public void onSuccess(List<ClassifyType> classifyTypes);

        /**
         * The message may be empty (a null wrapper), the server's text, a parse error or a Volley
         * message that can be null.
         */
        public void onError(String message);
    }

}
