/*
 * Builds RecyclerViewWithArticleCardBaseAdapter and AdTabsAdapter directly on a bare Activity,
 * with no service involved. The card test feeds in articles made by card at chosen ages and binds
 * positions 1 to 6. It checks the age label, the default name and role for blank values, that at
 * most three tags show, the like icon, and that a rebound holder hides tags left over from an
 * earlier article. The ad test checks that a null ad list gives no pages and that a page two away
 * from the current one is taken off the pager. It also checks that a page click hands the listener
 * a view whose tag is its ad.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortavan.paifanandroid.entities.AdPictureItem;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.tools.AdTabsAdapter;
import com.nortavan.paifanandroid.tools.RecyclerViewWithArticleCardBaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the home feed's adapters: the article cards and the ad carousel pages. */
@RunWith(RobolectricTestRunner.class)
public class FeedAdaptersTest {
    /**
     * setup takes the activity through create, start and resume, so views built on it can be laid
     * out and shown.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * hoursAgo is turned into milliseconds and subtracted from now: 1.5 gives 5,400,000 ms, a
     * creation time 90 minutes back. The like count is fixed at 3 so the like label can be
     * checked.
     */
    private static ArticleItem card(double hoursAgo, String nick, String role, String tags, boolean liked) {
        UserData author = new UserData();
        author.setNickName(nick);
        author.setRole(role);
        ArticleItem item = new ArticleItem();
        item.setUser(author);
        item.setTitle("t");
        item.setTags(tags);
        item.setLiked(liked);
        item.setLikeCount(3);
        item.setCreationTime(new Date(System.currentTimeMillis() - (long) (hoursAgo * 3600000)));
        return item;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsShowDefaultsAgeTagsAndLikeStateAfterTheHeader() {
        // Seven entries with a trailing null. The ages 1.5, 5, 24, 25, 168 and 720 hours drive the
        // six age labels checked below. The first card has a blank nick name and a null role to
        // reach the defaults, and four tags to show that only three appear.
        List<ArticleItem> items = Arrays.asList(card(1.5, " ", null, "春,夏,秋,冬", true), card(5, "林", "搭配师", "单", false),
                card(24, "a", "b", "x", false), card(25, "a", "b", "x", false), card(168, "a", "b", "x", false),
                card(720, "a", "b", "x", false), null);
        RecyclerView parent = new RecyclerView(activity);
        // The two non-null View arguments are the header and footer views. The header is type 0 at
        // position 0, positions 1 to 6 are bound below as cards, and position 7 is type 2.
        RecyclerViewWithArticleCardBaseAdapter<ArticleItem> adapter = new RecyclerViewWithArticleCardBaseAdapter<>(
                activity, items, new View(activity), null, new View(activity), null);
        assertEquals(8, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(7));
        List<View> cards = new ArrayList<>();
        List<String> ages = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            // Each holder is created for the type the adapter reports at that position and then
            // bound, as RecyclerView would do it.
            RecyclerViewWithArticleCardBaseAdapter.ArticleCardViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            cards.add(holder.itemView);
            ages.add(text(holder.itemView, R.id.article_card_time));
        }
        // 1.5 h gets the just-now label and 24 h still counts in hours. 25 h switches to days, and
        // both 168 h and 720 h expect the seven-day label.
        assertEquals(Arrays.asList("刚刚", "5小时前", "24小时前", "1天前", "7天前", "7天前"), ages);
        View first = cards.get(0);
        assertEquals(activity.getString(R.string.default_nick_name), text(first, R.id.article_card_name));
        assertEquals(activity.getString(R.string.default_role), text(first, R.id.article_card_role));
        assertEquals("3", text(first, R.id.article_card_like));
        // Of the four tags, only the first three land in the three tag views, and the third is
        // visible.
        assertEquals(Arrays.asList("春", "夏", "秋"), Arrays.asList(text(first, R.id.article_card_tag1),
                text(first, R.id.article_card_tag2), text(first, R.id.article_card_tag3)));
        assertTrue(first.findViewById(R.id.article_card_tag3).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.like_fill, likeImage(first));
        View second = cards.get(1);
        assertEquals("林", text(second, R.id.article_card_name));
        assertEquals("搭配师", text(second, R.id.article_card_role));
        assertEquals("单", text(second, R.id.article_card_tag1));
        // An article with a single tag leaves the second tag view gone.
        assertEquals(View.GONE, second.findViewById(R.id.article_card_tag2).getVisibility());
        assertEquals(R.drawable.like, likeImage(second));
        // A card rebound to an article with fewer tags hides the ones it showed before.
        RecyclerViewWithArticleCardBaseAdapter.ArticleCardViewHolder reused = adapter.createViewHolder(parent, 1);
        adapter.bindViewHolder(reused, 1);
        adapter.bindViewHolder(reused, 2);
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.article_card_tag2).getVisibility());

    }

    /**
     * Reads, through Robolectric's drawable shadow, which resource the like icon was created from,
     * so the liked and not-liked icons can be told apart.
     */
    private static int likeImage(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.article_card_like_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void adPagesCarryTheirAdAndLeaveThePagerWhenFarAway() {
        ViewPager pager = new ViewPager(activity);
        // A null ad list gives zero pages.
        assertEquals(0, new AdTabsAdapter(activity, pager, null, null).getCount());
        List<AdPictureItem> ads = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            AdPictureItem ad = new AdPictureItem();
            // Only the picture URL is set, so these ads carry no link or description.
            ad.setPicture("http://service.example/images/ad/" + (i + 1) + ".png");
            ads.add(ad);
        }
        List<Object> tapped = new ArrayList<>();
        // The listener records the tag of the clicked view, which the last assertion expects to be
        // the ad itself.
        AdTabsAdapter adapter = new AdTabsAdapter(activity, pager, ads, v -> tapped.add(v.getTag()));
        // Attaching the pager as content lets it be laid out and add and remove its page views.
        activity.setContentView(pager);
        pager.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        // After layout, the pager holds page 1, the neighbour of the current page 0.
        assertTrue(adapter.getPageViews(1).getParent() == pager);
        // Jumping to page 2 without animation leaves page 0 two pages away, beyond ViewPager's
        // default offscreen limit of one, so it is removed from the pager.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.getPageViews(0).getParent() == pager);
        adapter.getPageViews(2).performClick();
        assertEquals(Collections.singletonList(ads.get(2)), tapped);
    }
}
