/*
 * Opens ArticleListActivity through the classify tab of a launched MainActivity. It then checks
 * paging on scroll, refresh, the gender menu filter, opening an article, re-asking for a page cut
 * off by leaving, and the empty view. Titles and counts come from the test server's data.
 */
package com.nortavan.paifanandroid;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.nortavan.paifanandroid.states.ApplicationStates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.nortavan.paifanandroid.TestSupport.itemView;
import static com.nortavan.paifanandroid.TestSupport.text;
import static com.nortavan.paifanandroid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article list of one classify item. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListActivityTest {

    @Before
    public void signOut() {
        // The signed-in user and chosen gender are static, and either would change which articles
        // the list asks for.
        ApplicationStates.setCurrentUser(null);
        ApplicationStates.setSelectedGender(null);
    }

    /** Opens the list of the classify item at the position of the type's grid, from the classify tab. */
    static ArticleListActivity openList(int type, int position) {
        MainActivity main = TestSupport.launchMain();
        ClassifyFragmentTest.tapGridItem(ClassifyFragmentTest.openClassifyTab(main), type, position);
        ArticleListActivity list = TestSupport.startNext(main, ArticleListActivity.class);
        waitFor(() -> ((RecyclerView) list.findViewById(R.id.activity_article_list)).getAdapter() != null);
        return list;
    }

    static void titles(RecyclerView list, String... expected) {
        assertEquals(expected.length, list.getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            // A null entry marks the footer row that follows the last page.
            if (expected[i] == null) {
                assertNotNull(itemView(list, i).findViewById(R.id.article_card_footer_find_more));
            } else {
                assertEquals(expected[i], text(itemView(list, i), R.id.article_card_title));
            }
        }
    }

    /** A swipe from the top to the end of the list. */
    static void scrollDown(RecyclerView list) {
        itemView(list, 0);
        // 10000 px overshoots to the end of the list, which starts loading the next page.
        list.scrollBy(0, 10000);
    }

    @Test
    public void listPagesRefreshesFiltersByGenderAndOpensDetail() {
        ArticleListActivity activity = openList(2, 0);
        RecyclerView list = activity.findViewById(R.id.activity_article_list);
        assertEquals("春夏", ((android.widget.TextView) activity.findViewById(R.id.article_list_title)).getText().toString());
        titles(list, "白衬衫的约会日", "街头运动风", "背包旅行装", "晨跑轻装", "海边休闲", "春夏通勤裙装");

        scrollDown(list);
        // The second page adds one article, and a further scroll adds the footer row, for eight
        // rows.
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals("瑜伽课前后", text(itemView(list, 6), R.id.article_card_title));
        scrollDown(list);
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        titles(list, "白衬衫的约会日", "街头运动风", "背包旅行装", "晨跑轻装", "海边休闲", "春夏通勤裙装", "瑜伽课前后", null);

        activity.onRefresh();
        // A refresh drops the loaded pages and shows the first six again.
        waitFor(() -> list.getAdapter().getItemCount() == 6);

        activity.findViewById(R.id.activity_article_list_menu).performClick();
        PopupMenu genders = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("男", genders.getMenu().getItem(1).getTitle().toString());
        shadowOf(genders).getOnMenuItemClickListener().onMenuItemClick(genders.getMenu().getItem(1));
        // Choosing 男 reloads the list with three matching articles plus the footer.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        titles(list, "背包旅行装", "晨跑轻装", "海边休闲", null);

        itemView(list, 1).findViewById(R.id.article_card_folder).performClick();
        // The filtered list's second card opens article reference 8.
        assertEquals("8", TestSupport.startNext(activity, ArticleDetailActivity.class).getIntent().getStringExtra("articleServerReference"));
    }

    @Test
    public void nextPageCutOffByLeavingIsAskedForAgainOnReturn() {
        MainActivity main = TestSupport.launchMain();
        ClassifyFragmentTest.tapGridItem(ClassifyFragmentTest.openClassifyTab(main), 2, 0);
        ActivityController<ArticleListActivity> controller = Robolectric.buildActivity(ArticleListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        RecyclerView list = controller.get().findViewById(R.id.activity_article_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        scrollDown(list);
        // Leaving while the next page is in flight and coming back must not block a later scroll
        // from asking for it again.
        controller.pause().stop().restart().resume();
        scrollDown(list);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals("瑜伽课前后", text(itemView(list, 6), R.id.article_card_title));
    }

    @Test
    public void itemWithoutArticlesShowsTheEmptyView() {
        ArticleListActivity activity = openList(2, 2);
        RecyclerView list = activity.findViewById(R.id.activity_article_list);
        // Grid position 2 of type 2 has no articles, so its one row is the empty view, and its
        // back button finishes the activity.
        assertEquals(1, list.getAdapter().getItemCount());
        itemView(list, 0).findViewById(R.id.empty_article_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
