/*
 * Drives ArticleDetailActivity through the whole app under Robolectric. A launched MainActivity
 * opens the first feed article, and the tests check the rows, the popup and footer shares, the
 * picture long-press, buy links and load failure. Effects on the server side are read back from
 * TestSupport.serverState, for example the share count of suit 1 and the trade records.
 */
package com.nortavan.paifanandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.sdk.android.trade.page.ItemDetailPage;
import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.alibaba.sdk.android.ui.bus.UIBus;
import com.nortavan.paifanandroid.states.ApplicationStates;
import com.nortavan.paifanandroid.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;

import static com.nortavan.paifanandroid.TestSupport.itemView;
import static com.nortavan.paifanandroid.TestSupport.text;
import static com.nortavan.paifanandroid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article detail, its shares, pictures and buy links. */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailActivityTest {

    @Before
    public void reset() {
        // Static state lasts across tests, and a leftover Weixin code would be consumed on the
        // next resume.
        ApplicationStates.setCurrentUser(null);
        ApplicationStates.setSelectedGender(null);
        ApplicationStates.setWeixinCode(null);
    }

    /** Opens the feed's first article (suit 1) and waits for it to load. */
    static ActivityController<ArticleDetailActivity> openDetail() {
        MainActivity main = TestSupport.launchMain();
        RecyclerView feed = main.findViewById(R.id.fragment_find_recycle);
        // More than six items means the feed has loaded, and position 1 holds the first article's
        // card.
        waitFor(() -> feed.getAdapter().getItemCount() > 6);
        itemView(feed, 1).findViewById(R.id.article_card_folder).performClick();
        ActivityController<ArticleDetailActivity> detail = Robolectric.buildActivity(ArticleDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The detail adapter is set only after the article has loaded, so a non-null adapter means
        // the rows are ready.
        waitFor(() -> rows(detail.get()).getAdapter() != null);
        return detail;
    }

    static RecyclerView rows(Activity detail) {
        return detail.findViewById(R.id.activity_article_detail_recycler);
    }

    static JSONObject state() {
        try {
            return TestSupport.serverState();
        } catch (Exception e) {
            // The checked exception is wrapped so that state() can be used inside waitFor lambdas.
            throw new RuntimeException(e);
        }
    }

    static int shareCount() {
        return state().optJSONObject("suits").optJSONObject("1").optInt("shareCount");
    }

    /** The share popup, or null. */
    static View popup(Activity detail) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(detail.getWindowManager())).getViews();
        // The newest window is the popup only while it holds the Weixin item. After dismissal the
        // newest window is another one, and this returns null.
        View last = views.get(views.size() - 1);
        return last.findViewById(R.id.popup_share_weixin) != null ? last : null;
    }

    /** Plays the Weixin app's answer: the started WXEntryActivity, then the detail resumes. */
    static void weixinAnswers(ActivityController<ArticleDetailActivity> detail) {
        Intent answer = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Setting up WXEntryActivity runs its handleIntent, which stores the outcome in
        // ApplicationStates.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        // Pausing and resuming the detail makes its onResume read the stored code.
        detail.pause().resume();
    }

    static int children(View parent, int id) {
        return ((ViewGroup) parent.findViewById(id)).getChildCount();
    }

    /** The live dispatcher threads of all request queues. */
    static long dispatchers() {
        // This counts dispatchers of every queue in the JVM, so callers compare against an earlier
        // count rather than a fixed number.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).count();
    }

    @Test
    public void closedDetailStopsTheThreadsOfItsQueue() {
        ActivityController<ArticleDetailActivity> detail = openDetail();
        long open = dispatchers();
        detail.pause().stop().destroy();
        // A queue runs four network dispatchers and a cache dispatcher.
        waitFor(() -> dispatchers() == open - 5);
    }

    @Test
    public void detailShowsHeaderItemsWithPricesAndPicturesAndTheAuthor() {
        RecyclerView rows = rows(openDetail().get());
        // The four rows are the header, two product items and the author footer.
        assertEquals(4, rows.getAdapter().getItemCount());
        View header = itemView(rows, 0);
        assertEquals("白衬衫的约会日", text(header, R.id.article_detail_top_title));
        assertEquals(4, children(header, R.id.article_detail_tag_layout));
        assertEquals(2, children(header, R.id.article_detail_tag_layout2));
        View shoes = itemView(rows, 1);
        assertEquals("帆布鞋", text(shoes, R.id.article_detail_content_title));
        assertEquals("价格：129.0元", text(shoes, R.id.article_detail_content_price));
        assertEquals(2, children(shoes, R.id.article_detail_item_picture_layout));
        View suit = itemView(rows, 2);
        // The suit item has no price, so its price text is empty rather than formatted.
        assertEquals("", text(suit, R.id.article_detail_content_price));
        assertEquals(1, children(suit, R.id.article_detail_item_picture_layout));
        View author = itemView(rows, 3);
        assertEquals("林小搭", text(author, R.id.article_detail_name));
        assertEquals("搭配师", text(author, R.id.article_detail_role));
    }

    @Test
    public void sharesFromThePopupAndTheFooterAreReported() throws Exception {
        ActivityController<ArticleDetailActivity> controller = openDetail();
        ArticleDetailActivity detail = controller.get();
        int shares = shareCount();

        // Popup items in order: Weixin chat, timeline, QQ, Weibo; the window dims while it shows.
        int[] items = {R.id.popup_share_weixin, R.id.popup_share_friend_circle, R.id.popup_share_qq, R.id.popup_share_weibo};
        // Each Weixin share adds one after its answer, QQ adds nothing, and Weibo adds one: from
        // 10 the counts are 11, 12, 12, 13.
        int[] expected = {shares + 1, shares + 2, shares + 2, shares + 3};
        for (int i = 0; i < 4; i++) {
            detail.findViewById(R.id.article_detail_send_to).performClick();
            // The window dims to half alpha while the popup shows and returns to 1 once an item is
            // picked.
            assertEquals(0.5f, detail.getWindow().getAttributes().alpha, 0f);
            popup(detail).findViewById(items[i]).performClick();
            assertNull(popup(detail));
            assertEquals(1f, detail.getWindow().getAttributes().alpha, 0f);
            if (i < 2) {
                weixinAnswers(controller);
            } else {
                // QQ and Weibo start no activity here.
                assertNull(shadowOf(detail).getNextStartedActivity());
            }
            // The value is copied into a local because the lambda needs an effectively final
            // value.
            int count = expected[i];
            waitFor(() -> count == shareCount());
        }
        // A later resume does not report the Weixin share again.
        controller.pause().resume();

        // The final total of shares + 6 also proves that the extra resume above added nothing: 3
        // from the popup plus Weixin, timeline and Weibo from the footer.
        View footer = itemView(rows(detail), 3);
        footer.findViewById(R.id.article_detail_weixin).performClick();
        weixinAnswers(controller);
        footer.findViewById(R.id.article_detail_friend_circle).performClick();
        weixinAnswers(controller);
        footer.findViewById(R.id.article_detail_qq).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        footer.findViewById(R.id.article_detail_weibo).performClick();
        waitFor(() -> shares + 6 == shareCount());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void longPressedPictureIsSavedOrShared() throws Exception {
        ArticleDetailActivity detail = openDetail().get();
        ViewGroup pictures = itemView(rows(detail), 1).findViewById(R.id.article_detail_item_picture_layout);
        ImageView picture = (ImageView) pictures.getChildAt(0);
        // The picture is saved at its laid-out size, so the test waits for layout before comparing
        // sizes.
        waitFor(() -> picture.getWidth() > 0);

        picture.performLongClick();
        // The long-press menu lists saving at index 0 and sharing at index 1.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("保存图片", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The permission result is passed in by hand; a denial shows the storage explanation
        // dialog.
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(detail.getString(R.string.no_permission_storage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The shadow application must hold the grant too, or the activity's own permission check
        // would still fail.
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
        // Saved pictures go under Pictures/Nortavan, and exactly one file is expected.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Nortavan").listFiles();
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(picture.getWidth(), image.getWidth());
        assertEquals(picture.getHeight(), image.getHeight());

        // Shared as a picture to Weibo, reported like the article's share.
        int shares = shareCount();
        picture.performLongClick();
        // Sharing a picture opens the same share popup as the article.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        popup(detail).findViewById(R.id.popup_share_weibo).performClick();
        waitFor(() -> shares + 1 == shareCount());
        picture.performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        popup(detail).findViewById(R.id.popup_share_weixin).performClick();
        assertEquals(WXEntryActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyReportsTheUnpaidTradeFallsBackToTheBrowserAndRefusesALinkWithoutId() throws Exception {
        ApplicationStates.setAliLoaded(false); // the launch initialises the trade SDK
        ArticleDetailActivity detail = openDetail().get();
        int records = state().getJSONArray("tradeRecords").length();

        itemView(rows(detail), 1).findViewById(R.id.article_detail_content_buy).performClick();
        // The trade page request carries the id 5200011 taken from the item's buy link.
        assertEquals("5200011", ((ItemDetailPage) UIBus.getDefault().lastRequest.extraParams.get("trade_page")).itemId);
        waitFor(() -> state().optJSONArray("tradeRecords").length() == records + 1);
        JSONObject record = state().getJSONArray("tradeRecords").getJSONObject(records);
        // The new record is checked as one string of itemId, platformItemId, payStatus and
        // isCurrentItem.
        assertEquals("101 5200011 2 1", record.get("itemId") + " " + record.get("platformItemId") + " "
                + record.get("payStatus") + " " + record.get("isCurrentItem"));

        // While the trade SDK is marked as not loaded, buying opens a browser instead. The finally
        // block restores the flag even if the click throws.
        ApplicationStates.setAliLoaded(false);
        try {
            itemView(rows(detail), 1).findViewById(R.id.article_detail_content_buy).performClick();
        } finally {
            ApplicationStates.setAliLoaded(true);
        }
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http://h5.m.taobao.com/awp/core/detail.htm?id=5200011&"));

        // Row 2's link has no id, so an error dialog shows and nothing is started.
        itemView(rows(detail), 2).findViewById(R.id.article_detail_content_buy).performClick();
        assertEquals("无法识别该商品链接。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void unknownOrMissingArticleClosesThePage() {
        TestSupport.launchMain();
        // The reference 999 fails to load, so a toast shows and the page finishes.
        ArticleDetailActivity unknown = Robolectric.buildActivity(ArticleDetailActivity.class,
                new Intent().putExtra("articleServerReference", "999")).setup().get();
        waitFor(unknown::isFinishing);
        assertEquals("加载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // With no reference extra at all, the page finishes during setup itself.
        assertTrue(Robolectric.buildActivity(ArticleDetailActivity.class).setup().get().isFinishing());
    }
}
