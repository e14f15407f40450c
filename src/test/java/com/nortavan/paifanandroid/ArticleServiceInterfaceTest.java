/*
 * Sends ArticleServiceInterface's like, share and trade-result requests through a Volley queue and
 * checks what each one passes to its EmptyResponse callback. Every callback appends a "name:
 * result" entry to one shared list. The test waits for the list to grow by one before it sends the
 * next request, so the entries stay in send order. At the end it checks that article 3's like
 * count on the service did not change.
 */
package com.nortavan.paifanandroid;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nortavan.paifanandroid.interfaces.ArticleServiceInterface;
import com.nortavan.paifanandroid.interfaces.EmptyResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.nortavan.paifanandroid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/** The like, share and trade requests hand the service's answer, or its refusal, to the caller. */
@RunWith(RobolectricTestRunner.class)
public class ArticleServiceInterfaceTest {
    /**
     * Every callback made by answer writes here, in the order the callbacks fire.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * On success the callback records "name: ok"; on error it records "name: " plus the service's
     * message. Either way, one list shows which request got which answer.
     */
    private EmptyResponse answer(String name) {
        return new EmptyResponse() {
            public void onSuccess() { answers.add(name + ": ok"); }
            public void onError(String message) { answers.add(name + ": " + message); }
        };
    }

    @Test
    public void likeShareAndTradeReportRefusals() throws Exception {
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        // Read before the refused likes so the last assertion can show they left article 3's count
        // as it was.
        int likes = LikeTest.likeCount(3);
        ArticleServiceInterface.sendLikeArticleRequest(queue, "t", 999999, "3", true, answer("unknown user"));
        // Waiting after each send keeps the entries in send order; without it two answers could
        // land in either order.
        waitFor(() -> answers.size() == 1);
        ArticleServiceInterface.sendLikeArticleRequest(queue, "t", 1, "999", true, answer("unknown article"));
        waitFor(() -> answers.size() == 2);
        ArticleServiceInterface.sendArticleShareSuccessRequest(queue, "t", "999", answer("share"));
        waitFor(() -> answers.size() == 3);
        // An unknown user id, so the expected entry is the service's refusal message rather than
        // ok.
        ArticleServiceInterface.sendTradeResultRequest(queue, 999999, 5200011L, null, true, true, answer("trade"));
        waitFor(() -> answers.size() == 4);
        // With these arguments the service answers with success, so the entry is "paid: ok".
        ArticleServiceInterface.sendTradeResultRequest(queue, 301, 5200031L, null, false, true, answer("paid"));
        waitFor(() -> answers.size() == 5);
        assertEquals("[unknown user: 用户不存在, unknown article: 没有这篇攻略, share: 没有这篇攻略, trade: 没有这个单品, paid: ok]", answers.toString());
        assertEquals(likes, LikeTest.likeCount(3));
    }
}
