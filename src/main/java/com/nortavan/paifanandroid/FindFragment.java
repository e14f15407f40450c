/*
 * Shows the home feed: a pull-to-refresh list of article cards under a header with an
 * auto-scrolling ad pager and page dots, plus a footer that switches tabs. refreshArticles drives
 * it: page 1 rebuilds the ads, the gender menu and the list adapter, while later pages, asked for
 * by the scroll listener, are appended to articleItems. The fields page, isRefreshing and
 * finishLoading are shared by the scroll listener, pull-to-refresh and the response callbacks so
 * loads do not overlap and stop at the feed's end. Adapter positions are one past list indexes
 * because of the header.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.nortavan.paifanandroid.entities.AdPictureItem;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.ClassifyItem;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.interfaces.ArticleServiceInterface;
import com.nortavan.paifanandroid.interfaces.EmptyResponse;
import com.nortavan.paifanandroid.states.ApplicationStates;
import com.nortavan.paifanandroid.tools.AdTabsAdapter;
import com.nortavan.paifanandroid.tools.RecyclerViewWithArticleCardBaseAdapter;
import com.nortavan.paifanandroid.tools.RefreshableCallback;
import com.nortavan.paifanandroid.tools.RequestQueueCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * {@link Fragment} for handling the generic article list
 *
 */
public class FindFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        ViewPager.OnPageChangeListener {
    /**
     * Request codes that let onActivityResult tell a returning login screen from a returning
     * article detail screen.
     */
    private final static int LOGIN_REQUEST_CODE = 1;
    private final static int ARTICLE_DETAIL_REQUEST_CODE = 2;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private PopupMenu genderMenu;
    private RequestQueueCallback requestQueueCallback;
    /**
     * Gender choices from the last page-1 response; each menu item id is an index into this list.
     */
    private List<ClassifyItem> genders;
    /**
     * Backing list of the adapter; a null entry is appended when the feed is known to have ended.
     */
    private List<ArticleItem> articleItems;
    private ViewPager headerAdViewPager;
    /**
     * True while a load is out; blocks the scroll listener from asking for another page and makes
     * onRefresh cancel the pending one.
     */
    private boolean isRefreshing = false;
    /**
     * Last page loaded. Pages are 1-based. The scroll listener asks for the page after it, and a
     * successful response writes that page back.
     */
    private int page = 0;
    /**
     * Set once the feed is known to have no more pages; the scroll listener then stops loading.
     */
    private boolean finishLoading = false;
    private Toolbar toolbar;
    /**
     * Drives the ad auto-scroll; null when no timer runs.
     */
    private Timer scrollTimer;
    private View header;
    private View footer;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private ImageView menuImage;
    /**
     * Number of dot views, equal to the ad count when setUiPageViewController last ran.
     */
    private int dotsCount;
    private RefreshableCallback refreshableCallback;
    /**
     * Together with lastTitleClickedTime, counts title taps that come within one second of each
     * other.
     */
    private int titleClickedCount = 0;
    private long lastTitleClickedTime = 0;
    /**
     * Adapter position of the article last opened, so the detail screen's result is applied to the
     * same item.
     */
    private int lastViewedPosition;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After login the feed reloads from page 1, so it is fetched again with the new user id.
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == LoginActivity.RESULT_CODE_OK) {
            page = 1;
            refreshArticles(page);
        }
        // The detail screen only reports that the like state changed, so the local item is flipped
        // and its count moved by one. The stored value is an adapter position; with the header at
        // 0, position 3 maps to list index 2.
        if (requestCode == ARTICLE_DETAIL_REQUEST_CODE && resultCode == ArticleDetailActivity.RESULT_CODE_LIKE_STATUS_CHANGED
                && articleItems != null && articleItems.size() >= lastViewedPosition
                && recyclerView.getAdapter() != null) {
            ArticleItem articleItem = articleItems.get(lastViewedPosition - 1);
            if (articleItem != null) {
                if (articleItem.isLiked()) {
                    articleItem.setLiked(false);
                    articleItem.setLikeCount(articleItem.getLikeCount() - 1);
                } else {
                    articleItem.setLiked(true);
                    articleItem.setLikeCount(articleItem.getLikeCount() + 1);
                }
                // Notified at the adapter position, not the list index.
                recyclerView.getAdapter().notifyItemChanged(lastViewedPosition);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks the menu item whose gender matches the stored one by server reference, searching from
     * item 1. Item 0 is checked when no gender or no reference is stored; if no item matches,
     * nothing is changed.
     */
    private void setGenderMenuChecked() {
        if (genderMenu != null) {
            ClassifyItem gender = ApplicationStates.getSelectedGender();
            if (gender != null && gender.getServerReference() != null) {
                for (int i = 1; i < genders.size(); i++) {
                    if (gender.getServerReference().equals(genders.get(i).getServerReference())) {
                        genderMenu.getMenu().getItem(i).setChecked(true);
                        break;
                    }
                }
            } else {
                genderMenu.getMenu().getItem(0).setChecked(true);
            }
        }
    }

    private void cancelAdsTimer() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    /**
     * Loads one page of the feed. Page 1 or lower clears the end flag and stops the ad timer,
     * since a successful response rebuilds the ads. The request carries the current user id and
     * the selected gender reference, either of which may be null.
     */
    synchronized private void refreshArticles(final int page) {
        if (page <= 1) {
            finishLoading = false;
            cancelAdsTimer();
        }
        // The spinner and the flag stay on until one of the callbacks clears them.
        refreshLayout.setRefreshing(true);
        isRefreshing = true;
        final UserData user = ApplicationStates.getCurrentUser();
        Integer userId = null;
        if (user != null) {
            userId = user.getUserId();
        }
        final ClassifyItem gender = ApplicationStates.getSelectedGender();
        String genderReference = null;
        if (gender != null) {
            genderReference = gender.getServerReference();
        }
        ArticleServiceInterface.sendHomeInformationRequest(
                requestQueueCallback.getRequestQueue(),
                requestQueueCallback.getTag(),
                userId,
                genderReference,
                null,
                page,
                new ArticleServiceInterface.MainPageResponse() {
                    @Override
                    public void onSuccess(ClassifyType classifyType,
                                          List<ArticleItem> articleItemList,
                                          List<AdPictureItem> adItemList) {
                        List<ArticleItem> items = articleItems;
                        if (page > 1) {
                            // Page > 1, loading next page
                            int itemCount = items.size();
                            items.addAll(articleItemList);
                            // The inserted range starts one past the old size because adapter
                            // position 0 is the header; with 10 items already loaded, new items
                            // start at position 11.
                            recyclerView.getAdapter().notifyItemRangeInserted(itemCount + 1, articleItemList.size());
                            // An empty later page marks the end: the flag stops further scroll
                            // loads and a null entry is appended.
                            if (articleItemList.size() == 0) {
                                finishLoading = true;
                                items.add(null);
                                recyclerView.getAdapter().notifyItemRangeInserted(itemCount + 1, 1);
                            }
                        } else {
                            // Page <= 1, refresh first page
                            headerAdViewPager.setVisibility(View.VISIBLE);
                            // An ad click opens its link in the in-app web view and falls back to
                            // a system view intent if that start throws; an ad with no link shows
                            // its description in a dialog instead.
                            AdTabsAdapter adapter = new AdTabsAdapter(getActivity(), headerAdViewPager, adItemList, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Object tag = v.getTag();
                                    if (tag != null && tag instanceof AdPictureItem) {
                                        AdPictureItem itm = (AdPictureItem) tag;
                                        if (itm.getLinkUrl() != null && !itm.getLinkUrl().isEmpty()) {
                                            try {
                                                Intent intent = new Intent(getActivity(), BasicWebViewActivity.class);
                                                intent.putExtra("url", itm.getLinkUrl());
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ApplicationStates.writeLog(e.getMessage());
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(itm.getLinkUrl()));
                                                startActivity(intent);
                                            }
                                        } else if (itm.getDescription() != null) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setMessage(itm.getDescription())
                                                    .setTitle(R.string.app_name)
                                                    .setPositiveButton(R.string.ok, null)
                                                    .show();
                                        }
                                    }
                                }
                            });
                            headerAdViewPager.setAdapter(adapter);
                            // Old listeners are removed so that repeated refreshes do not register
                            // this fragment on the pager twice.
                            headerAdViewPager.clearOnPageChangeListeners();
                            if (adItemList.size() > 0) {
                                headerAdViewPager.setCurrentItem(0);
                                headerAdViewPager.addOnPageChangeListener(FindFragment.this);
                                setUiPageViewController();
                                // A stopped page gets its timer from onStart.
                                if (isResumed()) {
                                    setupAdsTimer();
                                }
                            } else {
                                headerAdViewPager.setVisibility(View.GONE);
                            }

                            // Options Menu
                            genders = classifyType.getItems();
                            // Newer platforms anchor the menu to the end edge of the toolbar;
                            // older ones, which lack the gravity constructor, anchor it to the
                            // menu icon.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                genderMenu = new PopupMenu(getActivity(), toolbar, Gravity.END);
                            } else {
                                genderMenu = new PopupMenu(getActivity(), menuImage);
                            }
                            if (genders != null) {
                                for (int i=0; i<genders.size(); i++) {
                                    // Item id and order are both the list index, which the click
                                    // listener uses to look the gender up again.
                                    genderMenu.getMenu().add(1, i, i, genders.get(i).getName());
                                }
                                // Makes group 1 exclusive: checking one item unchecks the others.
                                genderMenu.getMenu().setGroupCheckable(1, true, true);
                                setGenderMenuChecked();
                            }
                            // Choosing a gender stores it and reloads the feed from page 1.
                            genderMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    item.setChecked(true);
                                    ApplicationStates.setSelectedGender(genders.get(item.getItemId()));
                                    FindFragment.this.page = 1;
                                    refreshArticles(1);
                                    return true;
                                }
                            });

                            // Information List
                            articleItems = articleItemList;
                            // A first page with fewer than 6 items is taken as the whole feed, so
                            // the end marker is added at once. The response list itself becomes
                            // the backing list.
                            if (articleItems.size() < 6) {
                                finishLoading = true;
                                articleItems.add(null);
                            }
                            // A new adapter is needed because the list object was replaced.
                            refreshRecyclerView(articleItems);
                        }
                        // The page is recorded only on success, so after a failed later page the
                        // next scroll asks for that page again.
                        FindFragment.this.page = page;
                        isRefreshing = false;
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // On error the end-of-list flag is left unchanged, so a later scroll or
                        // pull can try again. A failed later page keeps the ads of the first.
                        if (page <= 1) {
                            // A failed first page hides the ad pager.
                            headerAdViewPager.setVisibility(View.GONE);
                        }
                        isRefreshing = false;
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                        ApplicationStates.writeLog(message);
                        Toast.makeText(getActivity(), R.string.article_refresh_error, Toast.LENGTH_SHORT).show();
                    }
                }
        );

    }

    /**
     * Advances the ad pager every 5 seconds, starting 5 seconds after the call. The Timer runs on
     * its own thread, so each tick posts to a Handler bound to the looper of the thread that calls
     * this method, and the pager is touched there.
     */
    private void setupAdsTimer() {
        final Handler handler = new Handler();
        final Runnable scrollImageRunnable = new Runnable() {
            @Override
            public void run() {
                // Skips the tick while the pager shows no pages.
                if (headerAdViewPager == null || headerAdViewPager.getChildCount() == 0) {
                    return;
                }
                int pos = headerAdViewPager.getCurrentItem();
                // Wraps back to the first page. With 3 ads and item 2 current, the next item is 0.
                // The pager keeps only the pages near the current one as children, so the ads are
                // counted by the adapter.
                pos = (pos + 1) % headerAdViewPager.getAdapter().getCount();
                headerAdViewPager.setCurrentItem(pos);
            }
        };
        // Any earlier timer is cancelled first, so only one timer drives the pager.
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
        scrollTimer = new Timer();
        scrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(scrollImageRunnable);
            }
        }, 5000, 5000);
    }

    /**
     * Rebuilds the header's dot row with one bullet per ad, all gray except the first, to match
     * setCurrentItem(0). Returns early when the fragment has no activity or the dot row is absent.
     */
    private void setUiPageViewController() {
        Activity mContext = getActivity();
        if (mContext == null || dotsLayout == null) {
            return;
        }
        dotsLayout.removeAllViews();
        dotsCount = headerAdViewPager.getAdapter().getCount();
        dots = new TextView[dotsCount];

        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new TextView(getActivity());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);
            dots[i].setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
            dotsLayout.addView(dots[i]);
        }
        dots[0].setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the ad scrolling that onStop cancelled; ticks do nothing while the pager has no
        // pages.
        setupAdsTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelAdsTimer();
        // The host cancels this page's requests when it stops, and a cancelled request calls back
        // neither way, so the flag and spinner are cleared here.
        isRefreshing = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
    }

    /**
     * Colors the selected ad's dot and grays the rest. Without an activity the timer is cancelled,
     * so no more ticks arrive.
     */
    @Override
    public void onPageSelected(int position) {
        final Activity mContext = getActivity();
        if (mContext == null) {
            cancelAdsTimer();
            return;
        }
        for (int i = 0; i < dotsCount; i++) {
            dots[i].setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
        }
        dots[position].setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    /**
     * Handles taps on article cards; positions arrive as adapter positions, one past the list
     * index because of the header.
     */
    class ArticleClickedListener implements RecyclerViewWithArticleCardBaseAdapter.ArticleCardViewHolder.ArticleCardClickListener {
        @Override
        public void onArticleClicked(int position) {
            final ArticleItem item = articleItems.get(position - 1);
            // Kept for onActivityResult, which flips the like state if the detail screen reports a
            // change.
            lastViewedPosition = position;
            Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
            intent.putExtra("articleServerReference", String.valueOf(item.getArticleId()));
            startActivityForResult(intent, ARTICLE_DETAIL_REQUEST_CODE);
        }

        @Override
        public void onLikeClicked(final int position) {
            final UserData user = ApplicationStates.getCurrentUser();
            if (user == null) {
                // Liking needs a user; a successful login then reloads the feed.
                launchLoginActivity();
            } else {
                // Adapter positions are offset by the header
                final ArticleItem item = articleItems.get(position - 1);
                // The old state is captured so the request asks for the opposite and success
                // applies that same flip.
                final boolean currStatus = item.isLiked();
                ArticleServiceInterface.sendLikeArticleRequest(
                        requestQueueCallback.getRequestQueue(),
                        requestQueueCallback.getTag(),
                        ApplicationStates.getCurrentUser().getUserId(),
                        String.valueOf(item.getArticleId()),
                        !currStatus,
                        new EmptyResponse() {
                            @Override
                            public void onSuccess() {
                                item.setLiked(!currStatus);
                                recyclerView.getAdapter().notifyItemChanged(position);
                                if (!currStatus) {
                                    item.setLikeCount(item.getLikeCount() + 1);
                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.like_ok),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    item.setLikeCount(item.getLikeCount() - 1);
                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.unlike_ok),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onError(String message) {
                                Toast.makeText(getActivity(),
                                        getResources().getString(R.string.like_error) + message.split("\n")[0],
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            }
        }
    }

    /**
     * Builds a fresh adapter over the given list with the shared header and footer; used whenever
     * articleItems is replaced, while appended pages only notify the existing adapter.
     */
    private void refreshRecyclerView(List<ArticleItem> articleItems) {
        RecyclerViewWithArticleCardBaseAdapter<ArticleItem> adapter = new RecyclerViewWithArticleCardBaseAdapter<ArticleItem>(
                getActivity(),
                articleItems,
                header,
                null,
                footer,
                new ArticleClickedListener()
        );
        recyclerView.setAdapter(adapter);
    }

    private void launchLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    private void showGenderOptionMenu() {
        if (genderMenu != null) {
            genderMenu.show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must implement both callbacks: one supplies the request queue and tag,
        // the other switches tabs.
        requestQueueCallback = (RequestQueueCallback) getActivity();
        refreshableCallback = (RefreshableCallback) getActivity();
        View view = inflater.inflate(R.layout.fragment_find, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // Recycler View
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_find_recycle);
        LinearLayoutManager manager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        // No change animation, so a like toggle redraws the card without a fade.
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                if (dy > 0) {
                    LinearLayoutManager manager = (LinearLayoutManager) rv.getLayoutManager();
                    // Loads the next page once the visible rows reach the end: with 20 adapter
                    // items, 5 rows on screen and the last visible at position 15, 5 + 15 >= 20
                    // asks for page + 1. Only downward scrolls count, and never while a load is
                    // running or after the feed has ended.
                    if (!isRefreshing && !finishLoading && manager.getChildCount() + manager.findLastVisibleItemPosition() >= manager.getItemCount()) {
                        refreshArticles(page + 1);
                    }
                }
            }
        });
        header = inflater.inflate(R.layout.view_fragment_find_header, recyclerView, false);
        headerAdViewPager = (ViewPager) header.findViewById(R.id.fragment_find_header_view_pager);
        headerAdViewPager.requestTransparentRegion(headerAdViewPager);
        dotsLayout = (LinearLayout) header.findViewById(R.id.viewPagerCountDots);

        footer = inflater.inflate(R.layout.article_list_footer, recyclerView, false);
        footer.findViewById(R.id.article_card_footer_find_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer link switches the host to tab 1.
                refreshableCallback.openTab(1);
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_find_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setProgressViewOffset(false, 0, 100);

        // Gender Option Menu
        articleItems = new ArrayList<>();
        // An empty adapter is set first, so the header and footer show before the first response.
        refreshRecyclerView(articleItems);
        menuImage = (ImageView) view.findViewById(R.id.fragment_find_menu);
        menuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderOptionMenu();
            }
        });

        // Load Data
        page = 1;
        // The first load starts as soon as the view is created.
        refreshArticles(page);

        // Log Button
        view.findViewById(R.id.fragment_find_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once logging is on, every title tap opens the log. Before that, taps within one
                // second of each other count up: one tap scrolls to the top, a second quick tap
                // refreshes, and a fifth turns logging on and opens the log.
                if (ApplicationStates.isLogEnabled()) {
                    startActivity(new Intent(getActivity(), LogActivity.class));
                } else {
                    long currTime = new Date().getTime();
                    // A gap of more than one second starts the count again at 1.
                    if (currTime - lastTitleClickedTime > 1000) {
                        titleClickedCount = 1;
                    } else {
                        titleClickedCount++;
                    }
                    lastTitleClickedTime = new Date().getTime();
                    if (titleClickedCount == 1) {
                        recyclerView.scrollToPosition(0);
                    } else if (titleClickedCount == 2){
                        onRefresh();
                    } else if (titleClickedCount == 5){
                        ApplicationStates.setLogEnabled(true);
                        ApplicationStates.writeLog(getString(R.string.log_enabled));
                        startActivity(new Intent(getActivity(), LogActivity.class));
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onRefresh() {
        // A pull while a load is running cancels every request under the host's tag, then the feed
        // starts again from page 1.
        if (isRefreshing) {
            requestQueueCallback.getRequestQueue().cancelAll(requestQueueCallback.getTag());
        }
        page = 1;
        refreshArticles(1);
    }
}
