/*
 * Drives the static request senders of three service interfaces through two kinds of Volley queue
 * and checks which listener callback each failure ends in. stub() builds a queue with Volley's
 * usual network, while fake(body) builds one whose network returns a fixed 200 body or throws
 * NoConnectionError. Every callback lands as a text line in the shared Got recorder, and next()
 * waits for one and removes it, so each request is checked in the order it was sent. Every queue
 * made is recorded and stopped after each test.
 */
package com.nortavan.paifanandroid;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.Volley;
import com.nortavan.paifanandroid.entities.AdPictureItem;
import com.nortavan.paifanandroid.entities.ArticleDetailItem;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.entities.VersionData;
import com.nortavan.paifanandroid.entities.third_party_entities.UserInformationItem;
import com.nortavan.paifanandroid.entities.third_party_entities.WeixinTokenItem;
import com.nortavan.paifanandroid.interfaces.ArticleServiceInterface;
import com.nortavan.paifanandroid.interfaces.EmptyResponse;
import com.nortavan.paifanandroid.interfaces.StateServiceInterface;
import com.nortavan.paifanandroid.interfaces.ThirdPartyInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.nortavan.paifanandroid.TestSupport.serverState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Error paths of the service interfaces: refusals come from the stub service; answers it never
 * gives (unparseable, malformed, lost connection) from a queue whose network returns them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceErrorPathsTest {
    /**
     * Tag handed to every send call.
     */
    private static final String TAG = "t4";
    /**
     * Prefix the interfaces put before the parse error text when a 200 answer lacks expected
     * fields; the detail follows after the blank line.
     */
    private static final String BAD_FORMAT = "服务器的响应消息格式不正确。\n\n";
    /**
     * One recorder serves every call; each next() consumes exactly one callback.
     */
    private final Got got = new Got();
    /**
     * Every queue created is kept here so stopQueues can stop it.
     */
    private final List<RequestQueue> queues = new ArrayList<>();

    @After
    public void stopQueues() {
        // Stops each queue's dispatcher threads.
        for (RequestQueue queue : queues) queue.stop();
    }

    @Test
    public void stateServiceReportsRefusedMalformedUnparseableAndLostAnswers() throws Exception {
        // The feedback count is taken first, so the test can show that the refused request stored
        // nothing.
        int feedbacks = serverState().getJSONArray("feedbacks").length();
        // Whitespace-only content is refused with the service's own message.
        StateServiceInterface.sendFeedbackRequest(stub(), TAG, "  ", null, got);
        assertEquals("error 反馈内容不能为空", got.next());
        assertEquals(feedbacks, serverState().getJSONArray("feedbacks").length());

        // The version check gives no reason: every failure is one onError().
        for (String body : new String[] {"{'status':200,'data':{'version':'2.0.0'}}", "{'status':500,'message':'x'}", "<html>", null}) {
            StateServiceInterface.sendCheckVersionRequest(fake(body), TAG, got);
            assertEquals("version error", got.next());
        }
        // A 200 envelope without filterMap fails to parse, and the error text names the missing
        // key.
        StateServiceInterface.sendFilterTypesRequest(fake("{'status':200,'data':{'channelMap':{}}}"), TAG, got);
        String error = got.next();
        assertTrue(error, error.startsWith("error 获取分类信息失败：" + BAD_FORMAT) && error.contains("filterMap"));
        // A non-200 status passes the envelope's message to onError.
        StateServiceInterface.sendFilterTypesRequest(fake("{'status':403,'message':'签名错误'}"), TAG, got);
        assertEquals("error 签名错误", got.next());
        // An envelope with no status gives the fallback message from parseDefaultResponse.
        StateServiceInterface.sendFilterTypesRequest(fake("{'message':'no status'}"), TAG, got);
        assertEquals("error 从服务器接收到了不能识别的回应。", got.next());
        // A lost connection reaches onError with a null message.
        StateServiceInterface.sendFilterTypesRequest(fake(null), TAG, got);
        assertEquals("error null", got.next());
    }

    @Test
    public void articleServiceReportsRefusedMalformedAndLostAnswers() throws Exception {
        // This snapshot lets the test show that the refused requests changed neither suits nor
        // likes.
        JSONObject before = serverState();
        // User id 999999 is unknown to the service, so the like is refused before anything is
        // stored.
        ArticleServiceInterface.sendLikeArticleRequest(stub(), TAG, 999999, "1", true, got);
        assertEquals("error 用户不存在", got.next());
        ArticleServiceInterface.sendArticleShareSuccessRequest(stub(), TAG, "999999", got);
        assertEquals("error 没有这篇攻略", got.next());
        ArticleServiceInterface.sendArticleItemRequest(stub(), TAG, null, "999999", got);
        assertEquals("error 没有这篇攻略", got.next());
        // Page 0 is refused as an invalid paging parameter.
        ArticleServiceInterface.sendHomeInformationRequest(stub(), TAG, null, null, null, 0, got);
        assertEquals("error 分页参数不正确", got.next());
        ArticleServiceInterface.sendClassifiedArticlesRequest(stub(), TAG, null, null, "11", 0, got);
        assertEquals("error 分页参数不正确", got.next());
        JSONObject after = serverState();
        assertEquals(before.getJSONObject("suits").toString(), after.getJSONObject("suits").toString());
        assertFalse(after.getJSONObject("likes").has("999999"));

        // Malformed data names the parse error; a lost connection gives no message.
        ArticleServiceInterface.sendHomeInformationRequest(fake("{'status':200,'data':{'list':[],'carouselList':[]}}"), TAG, null, null, null, 1, got);
        assertTrue(got.next().startsWith("error 获取信息失败：" + BAD_FORMAT));
        ArticleServiceInterface.sendArticleItemRequest(fake("{'status':200,'data':{'itemList':[]}}"), TAG, null, "1", got);
        assertTrue(got.next().startsWith("error 获取打扮攻略失败：" + BAD_FORMAT));
        ArticleServiceInterface.sendHomeInformationRequest(fake(null), TAG, null, null, null, 1, got);
        assertEquals("error null", got.next());
    }

    @Test
    public void thirdPartyRequestsReportTheWebApisRefusalsAndBadAnswers() {
        // Weixin's error answer to an empty code has no token.
        ThirdPartyInterface.sendWeixinTokenRequest(stub(), TAG, "", got);
        String error = got.next();
        // The error answer to an empty code fails to parse as a token, and the detail names
        // access_token.
        assertTrue(error, error.startsWith("error 微信授权信息读取失败。请再试一次。\n\n") && error.contains("access_token"));
        ThirdPartyInterface.sendWeixinUserInformationRequest(stub(), TAG, "unknown-token", "o1", got);
        // An unknown token gives a fixed message with no parse detail.
        assertEquals("error 用户信息读取失败。请再试一次，或者手动设置您的昵称和头像。", got.next());
        // Weibo refuses an empty uid with HTTP 400.
        ThirdPartyInterface.sendWeiboUserInformationRequest(stub(), TAG, "", "token", got);
        // An HTTP error status reaches onError with a null message, the same as a lost connection.
        assertEquals("error null", got.next());
        // A body with only an id fails to parse, and the detail names screen_name.
        ThirdPartyInterface.sendWeiboUserInformationRequest(fake("{'id':'9'}"), TAG, "9", "token", got);
        error = got.next();
        assertTrue(error, error.startsWith("error 微博授权信息读取失败，请再试一次。\n\n") && error.contains("screen_name"));
        ThirdPartyInterface.sendWeixinUserInformationRequest(fake(null), TAG, "t", "o1", got);
        assertEquals("error null", got.next());
    }

    private RequestQueue stub() {
        // Volley.newRequestQueue returns a queue that is already started.
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        queues.add(queue);
        return queue;
    }

    /** A queue whose network answers the body with status 200, or loses the connection when it is null. */
    private RequestQueue fake(final String body) {
        // The network answers every request with the same body, whatever its URL.
        RequestQueue queue = new RequestQueue(new NoCache(), request -> {
            if (body == null) throw new NoConnectionError();
            return new NetworkResponse(body.getBytes(StandardCharsets.UTF_8));
        });
        // A hand-built RequestQueue must be started, or its requests are never dispatched.
        queue.start();
        queues.add(queue);
        return queue;
    }

    /** Records every callback of every listener type as a line. */
    private static class Got implements EmptyResponse, StateServiceInterface.VersionResponse, StateServiceInterface.FilterTypeResponse,
            ArticleServiceInterface.ArticleDetailResponse, ArticleServiceInterface.MainPageResponse,
            ThirdPartyInterface.UserInformationListener, ThirdPartyInterface.WeixinTokenListener {
        /**
         * Filled by callbacks in arrival order and drained from the front by next().
         */
        final List<String> lines = new ArrayList<>();

        /** The next callback, waited for on the main looper. */
        String next() {
            TestSupport.waitFor(() -> !lines.isEmpty());
            // Removing the oldest line ensures each callback is asserted exactly once, in order.
            return lines.remove(0);
        }

        public void onSuccess() { lines.add("ok"); }
        public void onSuccess(VersionData v) { lines.add("version"); }
        public void onSuccess(List<ClassifyType> t) { lines.add("types"); }
        public void onSuccess(ArticleItem a, List<ArticleDetailItem> d) { lines.add("detail"); }
        public void onSuccess(ClassifyType g, List<ArticleItem> a, List<AdPictureItem> ads) { lines.add("page"); }
        public void onSuccess(UserInformationItem item) { lines.add("user"); }
        public void onSuccess(WeixinTokenItem item) { lines.add("token"); }
        /**
         * The no-argument error callback is the one the version check ends in, as the version
         * assertions show.
         */
        public void onError() { lines.add("version error"); }
        /**
         * The message is concatenated, so a null message shows as "error null".
         */
        public void onError(String message) { lines.add("error " + message); }
    }
}
