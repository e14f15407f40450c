/*
 * Checks the classify tab of MainActivity: its three hot items at the top, the rounded type tabs
 * that each hold a grid, and that tapping a hot item or a grid cell starts ArticleListActivity
 * with name and classifyServerReference extras. openClassifyTab and tapGridItem are static so
 * other tests, such as LikeTest, can reuse them. The second test trims the classify types in
 * ApplicationStates to one before it opens the tab. It then calls onRefresh on the
 * ClassifyFragment and waits for the tab to rebuild with the three types the service sends.
 */
package com.nortavan.paifanandroid;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.nortavan.paifanandroid.states.ApplicationStates;
import com.nortavan.paifanandroid.tools.ClassifyRoundedTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static com.nortavan.paifanandroid.TestSupport.text;
import static com.nortavan.paifanandroid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classify tab, its hot items and type grids, each opening the article list. */
@RunWith(RobolectricTestRunner.class)
public class ClassifyFragmentTest {

    /** Launches the app, waits for the service's classify types and opens the classify tab. */
    static ViewGroup openClassifyTab(MainActivity main) {
        // A non-null server reference on the first hot item marks that the service's classify
        // answer has been stored, so the tab opened below shows that data.
        waitFor(() -> ApplicationStates.getHotTypeItems().get(0).getServerReference() != null);
        ((ViewGroup) main.findViewById(R.id.bottomLayout)).getChildAt(1).performClick();
        // Runs the main-looper work queued by the click, so the fragment switch is done before the
        // content layout is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.fragment_classify_content_layout);
    }

    /**
     * type indexes the rounded tab inside tabs and position the cell inside its grid;
     * performItemClick fires the grid's item listener as a tap would, with position passed as the
     * id too.
     */
    static void tapGridItem(ViewGroup tabs, int type, int position) {
        GridView grid = tabs.getChildAt(type).findViewById(R.id.classify_rounded_list);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void tabShowsHotItemsAndTypeGridsWhoseTapsOpenTheList() {
        MainActivity main = TestSupport.launchMain();
        ViewGroup tabs = openClassifyTab(main);
        View page = main.findViewById(R.id.fragment_classify_swipe_container);
        assertEquals("休闲", text(page, R.id.fragment_classify_top_text1));
        assertEquals("春夏", text(page, R.id.fragment_classify_top_text2));
        assertEquals("运动", text(page, R.id.fragment_classify_top_text3));

        String[] names = {"风格", "场合", "季节"};
        // Each of the three types is expected to hold three cells.
        int[] counts = {3, 3, 3};
        assertEquals(3, tabs.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(tabs.getChildAt(i) instanceof ClassifyRoundedTab);
            assertEquals(names[i], text(tabs.getChildAt(i), R.id.classify_rounded_title));
            GridView grid = tabs.getChildAt(i).findViewById(R.id.classify_rounded_list);
            assertEquals(counts[i], grid.getAdapter().getCount());
        }
        GridView occasions = tabs.getChildAt(1).findViewById(R.id.classify_rounded_list);
        assertEquals("约会", text(occasions.getChildAt(0), R.id.grid_item_text));

        // The third hot image opens the list for that hot item, and its extras carry the item's
        // name and service reference.
        main.findViewById(R.id.fragment_classify_top_img3).performClick();
        Intent hot = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleListActivity.class.getName(), hot.getComponent().getClassName());
        assertEquals("运动", hot.getStringExtra("name"));
        assertEquals("22", hot.getStringExtra("classifyServerReference"));

        // Cell 1 of the second type, the occasions grid.
        tapGridItem(tabs, 1, 1);
        Intent item = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleListActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("运动", item.getStringExtra("name"));
        tapGridItem(tabs, 2, 0);
        assertEquals("31", shadowOf(main).getNextStartedActivity().getStringExtra("classifyServerReference"));
    }

    @Test
    public void pullShowsTheTypesTheServiceGivesAgain() {
        MainActivity main = TestSupport.launchMain();
        waitFor(() -> ApplicationStates.getHotTypeItems().get(0).getServerReference() != null);
        // With only the first type kept, the tab first builds a single rounded tab, so a later
        // count of three can only come from the refresh.
        ApplicationStates.setClassifyTypes(new ArrayList<>(ApplicationStates.getClassifyTypes().subList(0, 1)));
        ViewGroup tabs = openClassifyTab(main);
        assertEquals(1, tabs.getChildCount());
        // The test holds no reference to the fragment, so it finds it through the fragment
        // manager; onRefresh is what a pull would call.
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof ClassifyFragment) ((ClassifyFragment) fragment).onRefresh();
        }
        waitFor(() -> tabs.getChildCount() == 3);
    }
}
