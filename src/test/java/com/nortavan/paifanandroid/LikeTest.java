/*
 * Checks liking and unliking an article from the home feed, the article list and the article
 * detail, reading the service's stored state to confirm each change. Each test starts signed out.
 * The first like tap opens the sign-in, after which the screen reloads with a new adapter for that
 * user. The detail reports a changed like state as RESULT_CODE_LIKE_STATUS_CHANGED, which the test
 * hands to the calling screen so its card follows; a like that ends where it began returns
 * RESULT_CANCELED. A refused like shows the service's message in a toast and leaves the counts as
 * they were.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.states.ApplicationStates;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.nortavan.paifanandroid.TestSupport.itemView;
import static com.nortavan.paifanandroid.TestSupport.text;
import static com.nortavan.paifanandroid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Like and unlike from the feed, the article list and the detail, signed out first. */
@RunWith(RobolectricTestRunner.class)
public class LikeTest {

    @Before
    public void signOut() {
        // ApplicationStates outlives each test, so the user and gender from an earlier test are
        // cleared.
        ApplicationStates.setCurrentUser(null);
        ApplicationStates.setSelectedGender(null);
    }

    /**
     * Reads suits, then the entry keyed by the suit id as a string, then likeCount from the state
     * TestSupport.serverState returns. For suit 1 that is suits["1"].likeCount.
     */
    static int likeCount(int suit) throws Exception {
        return TestSupport.serverState().getJSONObject("suits").getJSONObject(String.valueOf(suit)).getInt("likeCount");
    }

    static boolean liked(int suit) throws Exception {
        // The likes list is keyed by the current user's id, so a user must be signed in; a missing
        // list counts as no likes.
        JSONArray likes = TestSupport.serverState().getJSONObject("likes").optJSONArray(String.valueOf(ApplicationStates.getCurrentUser().getUserId()));
        for (int i = 0; likes != null && i < likes.length(); i++) if (likes.getInt(i) == suit) return true;
        return false;
    }

    static void toast(String expected) {
        // Waits until the latest toast has exactly this text. An older toast with the same text
        // would pass at once, which is why the refused-like test resets the toasts between checks.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the detail of the card at the position and waits for it to load. */
    static ArticleDetailActivity openDetail(Activity from, RecyclerView list, int position) {
        // Tapping the card's folder view opens the detail for that card.
        itemView(list, position).findViewById(R.id.article_card_folder).performClick();
        ArticleDetailActivity detail = TestSupport.startNext(from, ArticleDetailActivity.class);
        // The detail's adapter is only set once the article has loaded.
        waitFor(() -> ((RecyclerView) detail.findViewById(R.id.activity_article_detail_recycler)).getAdapter() != null);
        return detail;
    }

    @Test
    public void likeFromFeedAfterLoginThenDetailReportsItsChangeBack() throws Exception {
        MainActivity main = TestSupport.launchMain();
        RecyclerView feed = main.findViewById(R.id.fragment_find_recycle);
        waitFor(() -> feed.getAdapter().getItemCount() > 6);
        assertEquals("白衬衫的约会日", text(itemView(feed, 1), R.id.article_card_title));

        // Signed out: the like opens the login; after it the feed reloads for the user.
        RecyclerView.Adapter signedOut = feed.getAdapter();
        itemView(feed, 1).findViewById(R.id.article_card_like_image).performClick();
        TestSupport.signIn(main, "13900000020");
        // Comparing against the old adapter tells the reload after sign-in apart from the first
        // load.
        waitFor(() -> feed.getAdapter() != signedOut && feed.getAdapter().getItemCount() > 6);

        // Read after sign-in, so the plus-one and minus-one checks compare against the service as
        // it now stands.
        int count = likeCount(1);
        itemView(feed, 1).findViewById(R.id.article_card_like_image).performClick();
        toast("已喜欢");
        assertTrue(liked(1));
        assertEquals(count + 1, likeCount(1));
        assertEquals(String.valueOf(count + 1), text(itemView(feed, 1), R.id.article_card_like));

        // A tap on the count text also toggles the like, here unliking.
        itemView(feed, 1).findViewById(R.id.article_card_like).performClick();
        toast("已取消喜欢");
        assertFalse(liked(1));
        assertEquals(count, likeCount(1));
        assertEquals(String.valueOf(count), text(itemView(feed, 1), R.id.article_card_like));

        // The detail likes it; back reports the change and the card follows.
        ArticleDetailActivity detail = openDetail(main, feed, 1);
        assertEquals(String.valueOf(count), text(detail.findViewById(R.id.article_detail_like), R.id.checkable_text));
        detail.findViewById(R.id.article_detail_like).performClick();
        toast("已喜欢");
        assertTrue(liked(1));
        assertEquals(String.valueOf(count + 1), text(detail.findViewById(R.id.article_detail_like), R.id.checkable_text));
        detail.findViewById(R.id.activity_article_detail_button_back).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(ArticleDetailActivity.RESULT_CODE_LIKE_STATUS_CHANGED, shadowOf(detail).getResultCode());
        // The result is not delivered on its own under Robolectric; receiveResult hands the
        // detail's result code to main as onActivityResult.
        shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        assertEquals(String.valueOf(count + 1), text(itemView(feed, 1), R.id.article_card_like));
        // The card now counts as liked: its next tap unlikes.
        itemView(feed, 1).findViewById(R.id.article_card_like_image).performClick();
        toast("已取消喜欢");
        assertEquals(count, likeCount(1));
    }

    @Test
    public void likeFromListAfterLoginThenDetailReportsItsChangeBack() throws Exception {
        ArticleListActivity activity = ArticleListActivityTest.openList(2, 0);
        RecyclerView list = activity.findViewById(R.id.activity_article_list);
        RecyclerView.Adapter signedOut = list.getAdapter();
        itemView(list, 0).findViewById(R.id.article_card_like_image).performClick();
        TestSupport.signIn(activity, "13900000021");
        waitFor(() -> list.getAdapter() != signedOut);

        int count = likeCount(1);
        itemView(list, 0).findViewById(R.id.article_card_like_image).performClick();
        toast("已喜欢");
        assertTrue(liked(1));
        assertEquals(String.valueOf(count + 1), text(itemView(list, 0), R.id.article_card_like));

        ArticleDetailActivity detail = openDetail(activity, list, 0);
        detail.findViewById(R.id.article_detail_like).performClick();
        toast("已取消喜欢");
        assertFalse(liked(1));
        assertEquals(count, likeCount(1));
        // Back press ends the detail with the same result as the back button.
        detail.onBackPressed();
        shadowOf(activity).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        assertEquals(String.valueOf(count), text(itemView(list, 0), R.id.article_card_like));
    }

    @Test
    public void detailSignsInReloadsAndReportsOnlyAChangedLikeState() throws Exception {
        MainActivity main = TestSupport.launchMain();
        RecyclerView feed = main.findViewById(R.id.fragment_find_recycle);
        waitFor(() -> feed.getAdapter().getItemCount() > 6);
        ArticleDetailActivity detail = openDetail(main, feed, 2);
        View like = detail.findViewById(R.id.article_detail_like);
        RecyclerView rows = detail.findViewById(R.id.activity_article_detail_recycler);
        RecyclerView.Adapter signedOut = rows.getAdapter();
        like.performClick();
        TestSupport.signIn(detail, "13900000023");
        // A new adapter marks the detail's reload for the signed-in user.
        waitFor(() -> rows.getAdapter() != signedOut);
        int count = likeCount(2);
        like.performClick();
        toast("已喜欢");
        assertTrue(liked(2));
        like.performClick();
        toast("已取消喜欢");
        assertFalse(liked(2));
        // Liking and then unliking leaves the count where it began, so back reports no change.
        assertEquals(String.valueOf(count), text(like, R.id.checkable_text));
        detail.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
    }

    @Test
    public void refusedLikeShowsTheServiceMessageAndKeepsTheState() throws Exception {
        UserData unknown = new UserData();
        unknown.setUserId(999999);
        MainActivity main = TestSupport.launchMain();
        // Set after the launch; the like below sends this user id, which the service refuses.
        ApplicationStates.setCurrentUser(unknown);
        RecyclerView feed = main.findViewById(R.id.fragment_find_recycle);
        waitFor(() -> feed.getAdapter().getItemCount() > 6);
        int count = likeCount(1);
        itemView(feed, 1).findViewById(R.id.article_card_like_image).performClick();
        toast("操作失败：用户不存在");
        assertEquals(String.valueOf(count), text(itemView(feed, 1), R.id.article_card_like));

        // Cleared so the wait for the same message below waits for a new toast.
        ShadowToast.reset();
        ArticleDetailActivity detail = openDetail(main, feed, 1);
        detail.findViewById(R.id.article_detail_like).performClick();
        toast("操作失败：用户不存在");
        assertEquals(String.valueOf(count), text(detail.findViewById(R.id.article_detail_like), R.id.checkable_text));

        ShadowToast.reset();
        // The first cell of the third type opens the article list, whose first card is checked
        // against article 1's count.
        ClassifyFragmentTest.tapGridItem(ClassifyFragmentTest.openClassifyTab(main), 2, 0);
        ArticleListActivity activity = TestSupport.startNext(main, ArticleListActivity.class);
        RecyclerView list = activity.findViewById(R.id.activity_article_list);
        waitFor(() -> list.getAdapter() != null);
        itemView(list, 0).findViewById(R.id.article_card_like).performClick();
        toast("操作失败：用户不存在");
        assertEquals(String.valueOf(count), text(itemView(list, 0), R.id.article_card_like));
        // After all three refusals, the service's count for article 1 is still where it was.
        assertEquals(count, likeCount(1));
    }
}
