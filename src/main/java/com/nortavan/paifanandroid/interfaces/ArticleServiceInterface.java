/*
 * Sends the app's article-related calls to the REST service. Each static method collects query
 * parameters as key/value pairs and turns them into a signed GET URL with
 * NortavanHttpHelper.getFormattedUrl under ApplicationStates.getRestServiceAddress(). It then adds
 * a Volley JsonObjectRequest to the caller's queue. Replies are first unwrapped by
 * NortavanHttpHelper.parseDefaultResponse: a null envelope, a non-success status, a parse failure
 * or a Volley network error all end in the callback's onError, and only a successful envelope
 * reaches onSuccess, after any parsing through ArticleTranslator. Most requests carry a tag so the
 * caller can cancel them through the queue, and the three list-loading calls use a longer
 * single-retry policy.
 */
package com.nortavan.paifanandroid.interfaces;

import android.support.annotation.Nullable;
import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nortavan.paifanandroid.entities.AdPictureItem;
import com.nortavan.paifanandroid.entities.ArticleDetailItem;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.interfaces.translators.ArticleTranslator;
import com.nortavan.paifanandroid.states.ApplicationStates;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleServiceInterface {
    /**
     * Number of articles asked for per page; sent as pageSize by both paged list requests.
     */
    public static final int PAGE_SIZE = 6;
    /**
     * Initial timeout in milliseconds for DefaultRetryPolicy; with one retry and backoff
     * multiplier 1, the retry's timeout grows to 15000 + 15000 × 1 = 30000 ms.
     */
    public static final int TIMEOUT_MINISECS = 15 * 1000;

    /**
     * Reports a purchase outcome for an article item to the trade-record endpoint; no tag or retry
     * policy is set, so Volley's defaults apply and the request is not reached by cancel-by-tag
     * calls.
     */
    public static void sendTradeResultRequest(RequestQueue requestQueue, int articleItemId, long platformItemId, @Nullable Integer userId, boolean hasError, boolean checkout, final EmptyResponse response)
    {
        List<Pair<String, Object>> parameters = new ArrayList<Pair<String, Object>>();

        // tradePlatform is always 1 here; the flags become numeric codes: checkout gives
        // isCurrentItem 1 or 0, hasError gives payStatus 2, otherwise 1.
        parameters.add(new Pair<String, Object>("tradePlatform", 1));
        parameters.add(new Pair<String, Object>("isCurrentItem", (checkout ? 1 : 0)));
        parameters.add(new Pair<String, Object>("platformItemId", platformItemId));
        parameters.add(new Pair<String, Object>("itemId", articleItemId));
        parameters.add(new Pair<String, Object>("payStatus", (hasError ? 2 : 1)));
        // Locale.US keeps the timestamp in ASCII digits whatever the device locale; the value is
        // the device's current local time as year-month-day hours:minutes:seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        parameters.add(new Pair<String, Object>("payTime", dateFormat.format(new Date())));
        // userId is optional: without it the key is left out entirely rather than sent empty.
        if (userId != null) parameters.add(new Pair<String, Object>("userId", userId));

        String tradeRecordUrl = ApplicationStates.getRestServiceAddress() + "/terminal/traderecord/save.html";
        // Parameter order above does not matter, because getFormattedUrl sorts the list by key
        // before signing.
        String url = NortavanHttpHelper.getFormattedUrl(tradeRecordUrl, parameters);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                // parseDefaultResponse returns null only for a null JSON object; that case is
                // reported with an empty message.
                NortavanHttpHelper.DefaultResponse defaultResponse = NortavanHttpHelper.parseDefaultResponse(obj);
                if (defaultResponse == null)
                {
                    response.onError("");
                }
                else if (defaultResponse.isSucceed())
                {
                    response.onSuccess();
                }
                else
                {
                    response.onError(defaultResponse.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                response.onError(error.getLocalizedMessage());
            }
        });

        // Adding to the queue starts the request asynchronously; this method returns before either
        // callback runs.
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Tells the server a share succeeded for the item identified by articleServerReference, which
     * is sent as suitId; articleDetailItemId is used only as the request tag. Unlike the other
     * calls, failures are also written to the app log and the text comes from getMessage rather
     * than getLocalizedMessage.
     */
    public static void sendArticleShareSuccessRequest(RequestQueue requestQueue, String articleDetailItemId, String articleServerReference, final EmptyResponse response) {
        List<Pair<String, Object>> parameters = new ArrayList<Pair<String, Object>>();
        parameters.add(new Pair<String, Object>("suitId", articleServerReference));

        String shareUrl = ApplicationStates.getRestServiceAddress() + "/terminal/suit/share.html";
        String url = NortavanHttpHelper.getFormattedUrl(shareUrl, parameters);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                NortavanHttpHelper.DefaultResponse defaultResponse = NortavanHttpHelper.parseDefaultResponse(obj);
                if (defaultResponse == null)
                {
                    response.onError("");
                }
                else if (defaultResponse.isSucceed())
                {
                    response.onSuccess();
                }
                else
                {
                    // The server's failure message is logged before being passed to the callback.
                    ApplicationStates.writeLog(defaultResponse.getMessage());
                    response.onError(defaultResponse.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ApplicationStates.writeLog(error.getMessage());
                response.onError(error.getMessage());
            }
        });
        // Tagging with the detail id, not the sent reference, means cancelling by that detail id
        // also drops this share call.
        jsonObjectRequest.setTag(articleDetailItemId);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Loads one article and its detail items; userId is added only when known. The listener parses
     * from the whole response object rather than its data field. It calls onSuccess only after
     * both parses succeed, so a malformed reply yields one onError instead of a partial result.
     */
    public static void sendArticleItemRequest(final RequestQueue requestQueue, String articleDetailItemId, @Nullable Integer userId, String articleServerReference, final ArticleDetailResponse response) {

        List<Pair<String, Object>> parameters = new ArrayList<Pair<String, Object>>();

        parameters.add(new Pair<String, Object>("suitId", articleServerReference));
        if (userId != null) parameters.add(new Pair<String, Object>("userId", userId));

        String itemListUrl = ApplicationStates.getRestServiceAddress() + "/terminal/item/list.html";
        String url = NortavanHttpHelper.getFormattedUrl(itemListUrl, parameters);

        // First attempt times out after 15 s and one retry follows with a 30 s timeout, so a dead
        // connection is reported after roughly 45 s.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(TIMEOUT_MINISECS, 1, 1);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                NortavanHttpHelper.DefaultResponse defaultResponse = NortavanHttpHelper.parseDefaultResponse(obj);
                if (defaultResponse == null)
                {
                    response.onError("");
                    return;
                }

                if (!defaultResponse.isSucceed())
                {
                    response.onError(defaultResponse.getMessage());
                    return;
                }

                try
                {
                    List<ArticleDetailItem> articleDetailItems = ArticleTranslator.parseArticleDetailJsonItems(obj);
                    ArticleItem articleItem = ArticleTranslator.parseArticleJsonItem(obj);

                    response.onSuccess(articleItem, articleDetailItems);
                }
                catch (JSONException | ParseException ex)
                {
                    // A JSONException or ParseException from the translator becomes a fixed
                    // Chinese error text, a blank line, then the exception's own message.
                    response.onError("获取打扮攻略失败：服务器的响应消息格式不正确。\n\n" + ex.getLocalizedMessage());
                    ex.printStackTrace();
                    return;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                response.onError(error.getLocalizedMessage());
            }
        });
        // The tag lets the caller drop this pending call with requestQueue.cancelAll(tag).
        jsonObjectRequest.setTag(articleDetailItemId);
        // Set before add(): once queued, a dispatcher thread may start the request at any moment.
        jsonObjectRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Sets or clears the user's like on an article; unlike the other calls, userId is not optional
     * and is always sent. like maps to likeStatus 1 and unlike to 2.
     */
    public static void sendLikeArticleRequest(final RequestQueue requestQueue, String articleDetailItemId, Integer userId, String articleServerReference, boolean like, final EmptyResponse response) {

        List<Pair<String, Object>> parameters = new ArrayList<Pair<String, Object>>();
        parameters.add(new Pair<String, Object>("userId", userId));
        parameters.add(new Pair<String, Object>("suitId", articleServerReference));
        parameters.add(new Pair<String, Object>("likeStatus", (like ? 1 : 2)));


        String likeUrl = ApplicationStates.getRestServiceAddress() + "/terminal/suit/like.html";
        String url = NortavanHttpHelper.getFormattedUrl(likeUrl, parameters);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                NortavanHttpHelper.DefaultResponse defaultResponse = NortavanHttpHelper.parseDefaultResponse(obj);
                if (defaultResponse == null)
                {
                    response.onError("");
                }
                else if (defaultResponse.isSucceed())
                {
                    response.onSuccess();
                }
                else
                {
                    response.onError(defaultResponse.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                response.onError(error.getLocalizedMessage());
            }
        });
        jsonObjectRequest.setTag(articleDetailItemId);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Result of sendArticleItemRequest: the article plus its detail items, or an error message
     * that may be empty.
     */
    public interface ArticleDetailResponse {
        void onSuccess(ArticleItem articleItem, List<ArticleDetailItem> articleDetailItems);
        void onError(String message);
    }

    /**
     * Result shared by the home and classified list requests; the classified request passes null
     * for genderType and adItems, so implementations must accept nulls there.
     */
    public interface MainPageResponse {
        void onSuccess(ClassifyType genderType, List<ArticleItem> articles, List<AdPictureItem> adItems);
        void onError(String message);
    }

    /**
     * Fetches one page of home information: the page size is fixed by PAGE_SIZE, page becomes
     * pageNumber, and the optional user, gender (sent as sex) and classify filters are added only
     * when non-null.
     */
    public static void sendHomeInformationRequest(final RequestQueue requestQueue, String tag, @Nullable Integer userId, @Nullable String genderServerReference, @Nullable String classifyType, int page, final MainPageResponse response) {

        List<Pair<String, Object>> parameters = new ArrayList<Pair<String, Object>>();
        parameters.add(new Pair<String, Object>("pageSize", PAGE_SIZE));
        parameters.add(new Pair<String, Object>("pageNumber", page));
        if (userId != null) parameters.add(new Pair<String, Object>("userId", userId));
        if (genderServerReference != null) parameters.add(new Pair<String, Object>("sex", genderServerReference));
        // classifyType travels as classifyId; when null, no classify filter is sent.
        if (classifyType != null) parameters.add(new Pair<String, Object>("classifyId", classifyType));

        String getHomeInformationUrl = ApplicationStates.getRestServiceAddress() + "/terminal/app/index.html";
        String url = NortavanHttpHelper.getFormattedUrl(getHomeInformationUrl, parameters);

        RetryPolicy retryPolicy = new DefaultRetryPolicy(TIMEOUT_MINISECS, 1, 1);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                NortavanHttpHelper.DefaultResponse defaultResponse = NortavanHttpHelper.parseDefaultResponse(obj);
                if (defaultResponse == null)
                {
                    response.onError("");
                    return;
                }

                if (!defaultResponse.isSucceed())
                {
                    response.onError(defaultResponse.getMessage());
                    return;
                }

                try
                {
                    // All three results are parsed from the envelope's data object before the
                    // callback runs; any parse exception stops the chain and reports onError
                    // instead.
                    ClassifyType genderType = ArticleTranslator.parseGenderType(defaultResponse.getData());
                    List<ArticleItem> articles = ArticleTranslator.parseHomeArticleList(defaultResponse.getData());
                    List<AdPictureItem> adItems  = ArticleTranslator.parseAdItem(defaultResponse.getData());

                    response.onSuccess(genderType, articles, adItems);

                }
                catch (JSONException | ParseException ex)
                {
                    response.onError("获取信息失败：服务器的响应消息格式不正确。\n\n" + ex.getLocalizedMessage());
                    ex.printStackTrace();
                    return;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                response.onError(error.getLocalizedMessage());
            }
        });
        // The caller's tag lets it cancel an outstanding page request via cancelAll(tag).
        jsonObjectRequest.setTag(tag);
        jsonObjectRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Same parameters, tag handling and retry policy as sendHomeInformationRequest, but a
     * different endpoint, and only the article list is read from the reply.
     */
    public static void sendClassifiedArticlesRequest(final RequestQueue requestQueue, String tag, @Nullable Integer userId, @Nullable String genderServerReference, @Nullable String classifyType, int page, final MainPageResponse response) {

        List<Pair<String, Object>> parameters = new ArrayList<>();
        parameters.add(new Pair<String, Object>("pageSize", PAGE_SIZE));
        parameters.add(new Pair<String, Object>("pageNumber", page));
        if (userId != null) parameters.add(new Pair<String, Object>("userId", userId));
        if (genderServerReference != null) parameters.add(new Pair<String, Object>("sex", genderServerReference));
        if (classifyType != null) parameters.add(new Pair<String, Object>("classifyId", classifyType));

        String getClassifiedArticlesUrl = ApplicationStates.getRestServiceAddress() + "/terminal/channel/classify/list.html";
        String url = NortavanHttpHelper.getFormattedUrl(getClassifiedArticlesUrl, parameters);

        RetryPolicy retryPolicy = new DefaultRetryPolicy(TIMEOUT_MINISECS, 1, 1);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                NortavanHttpHelper.DefaultResponse defaultResponse = NortavanHttpHelper.parseDefaultResponse(obj);
                if (defaultResponse == null)
                {
                    response.onError("");
                    return;
                }

                if (defaultResponse.isSucceed()) {
                    try {
                        List<ArticleItem> articles = ArticleTranslator.parseHomeArticleList(defaultResponse.getData());
                        // Only articles are parsed here, so gender type and ads are passed as
                        // null.
                        response.onSuccess(null, articles, null);
                    }
                    catch (JSONException | ParseException ex)
                    {
                        response.onError("获取信息失败：服务器的响应消息格式不正确。\n\n" + ex.getLocalizedMessage());
                        ex.printStackTrace();
                        return;
                    }
                } else {
                    response.onError(defaultResponse.getMessage());
                    return;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                response.onError(error.getLocalizedMessage());
            }
        });
        jsonObjectRequest.setTag(tag);
        jsonObjectRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(jsonObjectRequest);
    }
}
