/*
 * Exercises the home feed inside a launched MainActivity against the service. It covers paging to
 * the end, the find-more footer, pull to refresh, a page request cut off by leaving the app, the
 * ad carousel's dots, auto-scroll and taps, the gender filter menu, and the title taps. Before
 * each test, openFeed clears the user, the gender and the log flag in ApplicationStates, then
 * waits for the first page of seven rows. waitForRows ties a row count to the refresh spinner
 * being off. titles binds fresh holders for every card position, so it can read titles that are
 * off screen.
 */
package com.nortavan.paifanandroid;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nortavan.paifanandroid.states.ApplicationStates;
import com.nortavan.paifanandroid.tools.AdTabsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed (FindFragment, AdTabsAdapter, the article card adapter), with the log and the web page reached from it. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    /**
     * Set by openFeed; nextPageCutOffByLeavingIsAskedForAgainOnReturn replaces both with its own
     * activity and list.
     */
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void openFeed() {
        // ApplicationStates outlives each test, and a user or gender left behind would change
        // which articles the feed loads.
        ApplicationStates.setCurrentUser(null);
        ApplicationStates.setSelectedGender(null);
        ApplicationStates.setLogEnabled(false);
        main = TestSupport.launchMain();
        list = main.findViewById(R.id.fragment_find_recycle);
        // Seven rows are the header plus the six cards of the first page that the first test
        // lists.
        waitForRows(7);
    }

    private void waitForRows(int rows) {
        // Requiring the spinner to be off as well keeps a test from moving on while a load it
        // started is still shown.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == rows && !isRefreshing());
    }

    private boolean isRefreshing() {
        return ((SwipeRefreshLayout) main.findViewById(R.id.fragment_find_refresh_layout)).isRefreshing();
    }

    /** Lets the next frames lay the screen out. */
    private static void settle() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due, frame callbacks
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    private void scrollDown() {
        // 100000 px is far past the end of any list here, so the scroll reaches the last row; idle
        // then runs the work the scroll posted, such as the request for the next page.
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card titles as the adapter binds them, in list order. */
    private List<String> titles() {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Type 1 is a card row, so header and footer positions are skipped.
            if (adapter.getItemViewType(i) == 1) {
                // A new holder for each position, rather than the on-screen ones, so cards
                // scrolled out of view are read too.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 1);
                adapter.bindViewHolder(holder, i);
                titles.add(((TextView) holder.itemView.findViewById(R.id.article_card_title)).getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void feedPagesToTheEndFindsMoreAndPullRefreshes() throws Exception {
        assertEquals(Arrays.asList("白衬衫的约会日", "商务出差三件套", "街头运动风", "周末球场装", "通勤小西装", "背包旅行装"), titles());
        scrollDown();
        // Rows go 7, 13, 15, 16, and a fourth scroll leaves 16, so the list has stopped growing.
        waitForRows(13);
        scrollDown();
        waitForRows(15);
        // titles counts cards only, so index 13 is the fourteenth card.
        assertEquals("年会西装", titles().get(13));
        scrollDown();
        waitForRows(16);
        scrollDown();
        assertEquals(16, list.getAdapter().getItemCount());
        // The footer's find-more button switches to the classify tab, which is then checked to be
        // visible.
        main.findViewById(R.id.article_card_footer_find_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ClassifyFragment && f.isVisible()));

        ((ViewGroup) main.findViewById(R.id.bottomLayout)).getChildAt(0).performClick();
        // Back on the feed, the list must be at the top for a downward drag to start a pull rather
        // than a scroll.
        list.scrollToPosition(0);
        settle();
        SwipeRefreshLayout pull = main.findViewById(R.id.fragment_find_refresh_layout);
        long t = SystemClock.uptimeMillis();
        // A drag from y 100 to y 600 in 40 px moves, a 500 px pull, fed straight to the layout as
        // touch events.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 600; y += 40) pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // The spinner shows; its end animation, which tells the listener, needs a display: tell it here.
        assertTrue(pull.isRefreshing());
        // The layout offers no getter for its listener, so it is read from the private field;
        // calling it runs the feed's refresh as a finished pull would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // The refresh puts the list back to the first page's seven rows.
        waitForRows(7);
    }

    @Test
    public void nextPageCutOffByLeavingIsAskedForAgainOnReturn() {
        // Built here rather than through launchMain so the controller is at hand to drive the
        // lifecycle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = main.findViewById(R.id.fragment_find_recycle);
        waitForRows(7);
        // The next page is still on its way when the app is left.
        list.scrollBy(0, 100000);
        // Leaves and returns through pause, stop, restart and resume; the spinner must be off
        // afterwards, so the cut-off load is not left showing.
        controller.pause().stop().restart().resume();
        assertFalse(isRefreshing());
        list.scrollToPosition(0);
        settle();
        scrollDown();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() >= 13 && !isRefreshing());
        // The seventh card is the first one of the second page, so its title shows that page
        // loaded after the return.
        assertEquals("秋日风衣", titles().get(6));
    }

    @Test
    public void adCarouselDotsAutoScrollAndTaps() {
        ViewPager pager = main.findViewById(R.id.fragment_find_header_view_pager);
        LinearLayout dots = main.findViewById(R.id.viewPagerCountDots);
        AdTabsAdapter ads = (AdTabsAdapter) pager.getAdapter();
        // Three ads, one dot each, with only the first dot lit at the start.
        assertEquals(3, ads.getCount());
        assertEquals(3, dots.getChildCount());
        assertEquals(Arrays.asList(true, false, false), highlighted(dots));
        // The dots follow a swipe to the last ad; auto-scroll then wraps to the first after 5 s.
        swipe(pager, 1);
        swipe(pager, 2);
        assertEquals(Arrays.asList(false, false, true), highlighted(dots));
        // An ad with neither link nor description does nothing.
        MainScreenTest.waitForAnswers(main);
        // Kept so the click below can be shown to open no new dialog.
        Object lastDialog = ShadowAlertDialog.getLatestAlertDialog();
        ads.getPageViews(2).performClick();
        assertSame(lastDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Waiting for the pager to leave page 2 lets the auto-scroll run, and from the last page
        // it wraps to page 0.
        TestSupport.waitFor(() -> pager.getCurrentItem() != 2);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Arrays.asList(true, false, false), highlighted(dots));

        // The second ad has a description, which is shown in an alert dialog.
        ads.getPageViews(1).performClick();
        assertEquals("春夏新搭配每周更新，敬请关注。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The first ad has a link, which opens BasicWebViewActivity with the link as its url extra
        // and loads it into the WebView.
        ads.getPageViews(0).performClick();
        BasicWebViewActivity page = TestSupport.startNext(main, BasicWebViewActivity.class);
        String link = "http://service.example/terminal/suit/detail.html?suitId=3";
        assertEquals(link, page.getIntent().getStringExtra("url"));
        assertEquals(link, shadowOf((WebView) page.findViewById(R.id.activity_basic_web_view_content)).getLastLoadedUrl());
        page.findViewById(R.id.activity_basic_web_view_button_back).performClick();
        assertTrue(page.isFinishing());
    }

    /** Moves the pager one page as a swipe does, running the frames that finish its scroll. */
    private static void swipe(ViewPager pager, int page) {
        // An animated page change; the loop advances time and calls computeScroll until scrollX
        // reaches page times width, at most 20 rounds. For example, page 2 on a 1080 px pager ends
        // at scrollX 2160.
        pager.setCurrentItem(page);
        for (int i = 0; i < 20 && pager.getScrollX() != page * pager.getWidth(); i++) {
            settle();
            pager.computeScroll();
        }
        settle();
    }

    /** Which dots are highlighted; the others must be grey. */
    private List<Boolean> highlighted(LinearLayout dots) {
        List<Boolean> lit = new ArrayList<>();
        for (int i = 0; i < dots.getChildCount(); i++) {
            // A lit dot uses colorPrimaryDark and an unlit one darker_gray; any other colour fails
            // the assertion.
            int colour = ((TextView) dots.getChildAt(i)).getCurrentTextColor();
            lit.add(colour == main.getColor(R.color.colorPrimaryDark));
            assertTrue(lit.get(i) || colour == main.getColor(android.R.color.darker_gray));
        }
        return lit;
    }

    @Test
    public void genderMenuFiltersAndPagesTheFilteredList() {
        // The menu button shows a popup with three gender choices, the first one checked.
        main.findViewById(R.id.fragment_find_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        Menu menu = popup.getMenu();
        assertEquals(Arrays.asList("全部", "男", "女"), Arrays.asList(menu.getItem(0).getTitle().toString(),
                menu.getItem(1).getTitle().toString(), menu.getItem(2).getTitle().toString()));
        assertTrue(menu.getItem(0).isChecked());
        // Calls the listener directly with the third item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(2));
        // The filtered first page again has six cards.
        waitForRows(7);
        assertEquals("女", ApplicationStates.getSelectedGender().getName());
        assertEquals(Arrays.asList("白衬衫的约会日", "街头运动风", "通勤小西装", "秋日风衣", "街拍牛仔", "春夏通勤裙装"), titles());
        // Page 2 has one more; the empty page 3 ends the list.
        scrollDown();
        waitForRows(8);
        scrollDown();
        waitForRows(9);
        assertEquals("瑜伽课前后", titles().get(6));
        scrollDown();
        // Once the empty page has come back, a further scroll adds nothing.
        assertEquals(9, list.getAdapter().getItemCount());

        // The menu rebuilt with the answer keeps the choice; "all" brings every article back.
        main.findViewById(R.id.fragment_find_menu).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        // The reopened menu is a new popup, yet its checked item follows the stored gender.
        assertTrue(popup.getMenu().getItem(2).isChecked() && !popup.getMenu().getItem(0).isChecked());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        waitForRows(7);
        // A card missing from the filtered list is back in second place, and paging reaches 13
        // rows as before.
        assertEquals("商务出差三件套", titles().get(1));
        scrollDown();
        waitForRows(13);
    }

    @Test
    public void titleTapsGoTopRefreshAndOpenTheLog() {
        // Scrolls away from the top first, so the first title tap has somewhere to go.
        scrollDown();
        waitForRows(13);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        TextView title = main.findViewById(R.id.fragment_find_title);
        // Successive taps act in turn: the first scrolls to the top, the second starts a refresh,
        // and the fifth turns the log on and starts LogActivity.
        title.performClick();
        settle();
        assertEquals(0, layout.findFirstVisibleItemPosition());
        title.performClick();
        assertTrue(isRefreshing());
        title.performClick();
        title.performClick();
        assertTrue(!ApplicationStates.isLogEnabled());
        title.performClick();
        assertTrue(ApplicationStates.isLogEnabled());
        LogActivity log = TestSupport.startNext(main, LogActivity.class);
        String shown = ((TextView) log.findViewById(R.id.activity_log_content)).getText().toString();
        // The log screen shows exactly ApplicationStates.readLog(), whose last line is the
        // log-enabled message.
        assertEquals(ApplicationStates.readLog(), shown);
        assertTrue(shown.endsWith(main.getString(R.string.log_enabled) + "\n"));
        log.findViewById(R.id.activity_log_button_back).performClick();
        assertTrue(log.isFinishing());
        // Waits out the refresh started by the second tap.
        waitForRows(7);
        // With the log on, one tap opens it.
        title.performClick();
        TestSupport.startNext(main, LogActivity.class);
        // Turned off again because ApplicationStates outlives this test.
        ApplicationStates.setLogEnabled(false);
    }
}
