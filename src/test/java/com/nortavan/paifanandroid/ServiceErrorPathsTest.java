package com.nortavan.paifanandroid;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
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
import org.robolectric.annotation.ConscryptMode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.nortavan.paifanandroid.TestSupport.serverState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The error paths of the service interfaces: refusals come from the stub service; answers it never
 * gives (unparseable, malformed, lost connection) from a queue whose network returns them.
 * Conscrypt off: with it installed the stub's https side (JDK TLS, same JVM) resets the handshake.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServiceErrorPathsTest {
    private static final String TAG = "t4";
    private final List<String> got = new ArrayList<>();
    private final List<RequestQueue> queues = new ArrayList<>();

    @After
    public void stopQueues() {
        for (RequestQueue queue : queues) queue.stop();
    }

    @Test
    public void stateServiceReportsRefusedMalformedUnparseableAndLostAnswers() throws Exception {
        int feedbacks = serverState().getJSONArray("feedbacks").length();
        StateServiceInterface.sendFeedbackRequest(stub(), TAG, "  ", null, empty());
        assertEquals("error 反馈内容不能为空", next());
        assertEquals(feedbacks, serverState().getJSONArray("feedbacks").length());

        // The version check has no reason to give: each failure is one onError.
        for (String body : new String[] {"{'status':200,'data':{'version':'2.0.0'}}", "{'status':500,'message':'x'}", "<html>", null}) {
            StateServiceInterface.sendCheckVersionRequest(fake(body), TAG, new StateServiceInterface.VersionResponse() {
                @Override
                public void onSuccess(VersionData versionData) {
                    got.add("version " + versionData.getVersionId());
                }

                @Override
                public void onError() {
                    got.add("version error");
                }
            });
            assertEquals("version error", next());
        }

        sendFilterTypes("{'status':200,'data':{'channelMap':{}}}");
        String malformed = next();
        assertTrue(malformed, malformed.startsWith("error 获取分类信息失败：服务器的响应消息格式不正确。\n\n")
                && malformed.length() > "error 获取分类信息失败：服务器的响应消息格式不正确。\n\n".length());
        sendFilterTypes("{'status':403,'message':'签名错误'}");
        assertEquals("error 签名错误", next());
        sendFilterTypes("{'message':'no status'}");
        assertEquals("error 从服务器接收到了不能识别的回应。", next());
        sendFilterTypes(null);
        assertEquals("error null", next());
    }

    @Test
    public void articleServiceReportsRefusedMalformedAndLostAnswers() throws Exception {
        JSONObject before = serverState();
        ArticleServiceInterface.sendLikeArticleRequest(stub(), TAG, 999999, "1", true, empty());
        assertEquals("error 用户不存在", next());
        ArticleServiceInterface.sendArticleShareSuccessRequest(stub(), TAG, "999999", empty());
        assertEquals("error 没有这篇攻略", next());
        ArticleServiceInterface.sendArticleItemRequest(stub(), TAG, null, "999999", detail());
        assertEquals("error 没有这篇攻略", next());
        ArticleServiceInterface.sendHomeInformationRequest(stub(), TAG, null, null, null, 0, page());
        assertEquals("error 分页参数不正确", next());
        ArticleServiceInterface.sendClassifiedArticlesRequest(stub(), TAG, null, null, "11", 0, page());
        assertEquals("error 分页参数不正确", next());
        JSONObject after = serverState();
        assertEquals(before.getJSONObject("suits").toString(), after.getJSONObject("suits").toString());
        assertTrue(!after.getJSONObject("likes").has("999999"));

        // Malformed data names the parse error.
        ArticleServiceInterface.sendHomeInformationRequest(fake("{'status':200,'data':{'list':[],'carouselList':[]}}"), TAG, null, null, null, 1, page());
        assertTrue(next().startsWith("error 获取信息失败：服务器的响应消息格式不正确。\n\n"));
        ArticleServiceInterface.sendClassifiedArticlesRequest(fake("{'status':200,'data':{'list':[{'id':1}]}}"), TAG, null, null, null, 1, page());
        assertTrue(next().startsWith("error 获取信息失败：服务器的响应消息格式不正确。\n\n"));
        ArticleServiceInterface.sendArticleItemRequest(fake("{'status':200,'data':{'itemList':[]}}"), TAG, null, "1", detail());
        assertTrue(next().startsWith("error 获取打扮攻略失败：服务器的响应消息格式不正确。\n\n"));
        // Unparseable or lost answers go to onError as well.
        ArticleServiceInterface.sendLikeArticleRequest(fake("<html>"), TAG, 1, "1", false, empty());
        assertTrue(next().startsWith("error "));
        ArticleServiceInterface.sendHomeInformationRequest(fake(null), TAG, null, null, null, 1, page());
        assertEquals("error null", next());
    }

    @Test
    public void thirdPartyRequestsReportTheWebApisRefusalsAndBadAnswers() {
        // Weixin token with an empty code: the API's error answer has no token.
        ThirdPartyInterface.sendWeixinTokenRequest(stub(), TAG, "", new ThirdPartyInterface.WeixinTokenListener() {
            @Override
            public void onSuccess(WeixinTokenItem item) {
                got.add("token " + item.getToken());
            }

            @Override
            public void onError(String message) {
                got.add("error " + message);
            }
        });
        String error = next();
        assertTrue(error, error.startsWith("error 微信授权信息读取失败。请再试一次。\n\n") && error.contains("access_token"));
        // Weixin user with a token the API does not know: the fixed fallback text.
        ThirdPartyInterface.sendWeixinUserInformationRequest(stub(), TAG, "unknown-token", "o1", user());
        assertEquals("error 用户信息读取失败。请再试一次，或者手动设置您的昵称和头像。", next());
        // Weibo refuses an empty uid with HTTP 400.
        ThirdPartyInterface.sendWeiboUserInformationRequest(stub(), TAG, "", "token", user());
        assertEquals("error null", next());
        ThirdPartyInterface.sendWeiboUserInformationRequest(fake("{'id':'9'}"), TAG, "9", "token", user());
        error = next();
        assertTrue(error, error.startsWith("error 微博授权信息读取失败，请再试一次。\n\n") && error.contains("screen_name"));
        ThirdPartyInterface.sendWeixinUserInformationRequest(fake(null), TAG, "t", "o1", user());
        assertEquals("error null", next());
    }

    private ThirdPartyInterface.UserInformationListener user() {
        return new ThirdPartyInterface.UserInformationListener() {
            @Override
            public void onSuccess(UserInformationItem item) {
                got.add("user " + item.getNickName());
            }

            @Override
            public void onError(String message) {
                got.add("error " + message);
            }
        };
    }

    private void sendFilterTypes(String body) {
        StateServiceInterface.sendFilterTypesRequest(fake(body), TAG, new StateServiceInterface.FilterTypeResponse() {
            @Override
            public void onSuccess(List<ClassifyType> classifyTypes) {
                got.add("types " + classifyTypes.size());
            }

            @Override
            public void onError(String message) {
                got.add("error " + message);
            }
        });
    }

    /** The next callback, waited for on the main looper. */
    private String next() {
        TestSupport.waitFor(() -> !got.isEmpty());
        return got.remove(0);
    }

    private RequestQueue stub() {
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        queues.add(queue);
        return queue;
    }

    /** A queue whose network answers the body with status 200, or loses the connection when it is null. */
    private RequestQueue fake(final String body) {
        RequestQueue queue = new RequestQueue(new NoCache(), new Network() {
            @Override
            public NetworkResponse performRequest(Request<?> request) throws com.android.volley.VolleyError {
                if (body == null) throw new NoConnectionError();
                return new NetworkResponse(body.getBytes(StandardCharsets.UTF_8));
            }
        });
        queue.start();
        queues.add(queue);
        return queue;
    }

    private EmptyResponse empty() {
        return new EmptyResponse() {
            @Override
            public void onSuccess() {
                got.add("ok");
            }

            @Override
            public void onError(String message) {
                got.add("error " + message);
            }
        };
    }

    private ArticleServiceInterface.ArticleDetailResponse detail() {
        return new ArticleServiceInterface.ArticleDetailResponse() {
            @Override
            public void onSuccess(ArticleItem articleItem, List<ArticleDetailItem> articleDetailItems) {
                got.add("detail " + articleItem.getArticleId());
            }

            @Override
            public void onError(String message) {
                got.add("error " + message);
            }
        };
    }

    private ArticleServiceInterface.MainPageResponse page() {
        return new ArticleServiceInterface.MainPageResponse() {
            @Override
            public void onSuccess(ClassifyType genderType, List<ArticleItem> articles, List<AdPictureItem> adItems) {
                got.add("page " + articles.size());
            }

            @Override
            public void onError(String message) {
                got.add("error " + message);
            }
        };
    }
}
