/*
 * Shows a paged list of articles for one classification taken from the launching intent, filtered
 * by a gender picked in a popup menu. Pages come from ArticleServiceInterface on a Volley queue.
 * Page 1 replaces articleItems and rebuilds the adapter, while later pages append and notify
 * insertions; a trailing null entry is added once no more pages are expected. isRefreshing blocks
 * overlapping loads, finishLoading stops scroll paging, and page holds the last page loaded. Like
 * toggles are sent to the server and patched into the row.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nortavan.paifanandroid.entities.AdPictureItem;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.ClassifyItem;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.interfaces.ArticleServiceInterface;
import com.nortavan.paifanandroid.interfaces.EmptyResponse;
import com.nortavan.paifanandroid.states.ApplicationStates;
import com.nortavan.paifanandroid.tools.RecyclerViewWithArticleCardBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ArticleListActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Every request from this screen carries this tag, so onStop can cancel page loads and like
     * requests together.
     */
    public static final String QUEUE_TAG = "ArticleListActivityQueue";

    public static final int REQUEST_CODE_LOGIN = 1;
    public static final int REQUEST_CODE_ARTICLE_DETAIL = 2;
    /**
     * Index of the article last opened in the detail screen; onActivityResult uses it to flip that
     * row's like state.
     */
    private int lastViewedPosition;

    private RequestQueue requestQueue;

    private SwipeRefreshLayout refreshLayout;
    /**
     * True while a page request is outstanding. refreshArticles drops calls while it is set, and
     * it is cleared on success, on error and in onStop.
     */
    private boolean isRefreshing = false;
    private PopupMenu genderMenu;
    /**
     * Stays null until a gender is picked, and a null value sends no gender reference with the
     * request.
     */
    private ClassifyItem selectedGender;

    // 布局相关
    private RecyclerView recyclerView;
    /**
     * May end with a null entry after the last article; code reading items checks for it.
     */
    private List<ArticleItem> articleItems;
    private View emptyView;
    private View footerView;

    // 列表页请求网络时一些必要的参数 -- 分页
    private int page = 0;

    // 请求网络的必要参数
    private String classifyServerReference;

    // 是否已经拉完数据了，没有更多的数据了
    private boolean finishLoading = false;

    private View.OnClickListener finishActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ArticleListActivity.this.finish();
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login reloads from page 1, so like states are fetched again for the
        // now-known user.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == LoginActivity.RESULT_CODE_OK) {
            page = 1;
            refreshArticles(page);
        } else if (requestCode == REQUEST_CODE_ARTICLE_DETAIL && resultCode == ArticleDetailActivity.RESULT_CODE_LIKE_STATUS_CHANGED) {
            // The position is checked against the current list because a refresh may have replaced
            // or shortened the list since the click.
            if (recyclerView.getAdapter() != null && lastViewedPosition < articleItems.size()) {
                ArticleItem articleItem = articleItems.get(lastViewedPosition);
                if (articleItem != null) {
                    // The detail screen reports only that the state changed, so it is flipped here
                    // and the count moves by one: liked with 7 becomes unliked with 6.
                    if (articleItem.isLiked()) {
                        articleItem.setLiked(false);
                        articleItem.setLikeCount(articleItem.getLikeCount() - 1);
                    } else {
                        articleItem.setLiked(true);
                        articleItem.setLikeCount(articleItem.getLikeCount() + 1);
                    }
                    recyclerView.getAdapter().notifyItemChanged(lastViewedPosition);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationStates.checkToReloadApplication(this);
    }

    /**
     * Builds a fresh adapter over articleItems with the empty and footer views. Only page-1 loads
     * call it; later pages reuse the adapter through notify calls.
     */
    private void setArticleList() {
        if (articleItems == null) {
            articleItems = new ArrayList<>();
        }
        RecyclerViewWithArticleCardBaseAdapter adapter = new RecyclerViewWithArticleCardBaseAdapter<>(ArticleListActivity.this,
                articleItems, null, emptyView, footerView, new ArticleItemClickListener());
        recyclerView.setAdapter(adapter);
    }


    private void launchLoginActivity() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivityForResult(loginIntent, REQUEST_CODE_LOGIN);
    }

    /**
     * finishLoading is cleared for page 1 even when the request below is then dropped because a
     * load is already running.
     */
    private void refreshArticles(final int page) {
        if (page <= 1) {
            finishLoading = false;
        }
        if (!isRefreshing) {
            isRefreshing = true;
            refreshLayout.setRefreshing(true);
            UserData user = ApplicationStates.getCurrentUser();
            // userId stays null when no one is logged in.
            Integer userId = user == null ? null : user.getUserId();
            String genderRef = null;
            if (selectedGender != null) {
                genderRef = selectedGender.getServerReference();
            }
            ArticleServiceInterface.sendClassifiedArticlesRequest(requestQueue,
                    QUEUE_TAG,
                    userId,
                    genderRef,
                    classifyServerReference,
                    page,
                    new ArticleServiceInterface.MainPageResponse() {
                        @Override
                        public void onSuccess(ClassifyType classifyType, List<ArticleItem> articles, List<AdPictureItem> ads) {
                            // Appends a later page. currentSize is read before the add so that the
                            // insert range starts at the old end.
                            if (page > 1) {
                                int currentSize = articleItems.size();
                                articleItems.addAll(articles);
                                // With 10 items and 5 new ones, this notifies 5 insertions
                                // starting at position 10: the list has no header row.
                                recyclerView.getAdapter().notifyItemRangeInserted(currentSize, articles.size());
                                // An empty later page ends paging. currentSize is still the index
                                // the null lands at, because no articles were added.
                                if (articles.size() == 0) {
                                    finishLoading = true;
                                    // 如果articleItems.size为0，表示一开始获取数据就是0，这个时候header已经显示出来了，所以就无效添加data为null的数据
                                    if (articleItems.size() > 0) {
                                        articleItems.add(null);
                                        recyclerView.getAdapter().notifyItemRangeInserted(currentSize, 1);
                                    }
                                }
                            } else {
                                // The returned list becomes the backing list itself, so the null
                                // appended below goes into that same list.
                                articleItems = articles;
                                // A first page under 6 articles counts as the whole list: a null
                                // entry is appended and paging stops. E.g. 4 articles become 5
                                // entries. An empty page gets none, so the empty view shows.
                                if (articles.size() < 6) {
                                    if (articles.size() > 0) {
                                        articleItems.add(null);
                                    }
                                    finishLoading = true;
                                }
                                setArticleList();
                            }
                            // page is updated only on success, so a failed load of page + 1 is
                            // asked for again on the next scroll.
                            ArticleListActivity.this.page = page;
                            isRefreshing = false;
                            if (refreshLayout != null) {
                                refreshLayout.setRefreshing(false);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // On failure page and finishLoading stay as they were; only the busy
                            // flag and the spinner are reset.
                            Toast.makeText(ArticleListActivity.this, R.string.article_refresh_error, Toast.LENGTH_SHORT).show();
                            ApplicationStates.writeLog(error);
                            isRefreshing = false;
                            if (refreshLayout != null) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }
            );
        }
    }


    /**
     * genderMenu is null when no gender items were available at creation, and then the click does
     * nothing.
     */
    private void onGenderMenuClicked() {
        if (genderMenu != null) {
            genderMenu.show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_list);

        // 设置classify相关数据
        Bundle intentData = getIntent().getExtras();
        if (intentData == null) {
            // finish() does not leave onCreate, so the views are still set up and the first load
            // still runs, with a null classification reference.
            finish();
        } else {
            // 设置标题相关
            TextView titleTextView = (TextView) findViewById(R.id.article_list_title);
            titleTextView.setText(intentData.getString("name"));
            classifyServerReference = intentData.getString("classifyServerReference");
        }

        ImageView menu = (ImageView) findViewById(R.id.activity_article_list_menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGenderMenuClicked();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        List<ClassifyItem> genders = ApplicationStates.getGenderItems();
        if (genders != null) {
            // The PopupMenu constructor that takes a gravity exists only from KitKat on. Older
            // versions anchor the menu to the menu icon instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                genderMenu = new PopupMenu(this, toolbar, Gravity.END);
            } else {
                genderMenu = new PopupMenu(this, menu);
            }
            for (int i = 0; i < genders.size(); i++) {
                // Each item's id is its index in genders; the click handler maps the id back to a
                // gender through that index.
                genderMenu.getMenu().add(1, i, i, genders.get(i).getName());
            }
            // An exclusive checkable group, so checking one gender unchecks the one before it.
            genderMenu.getMenu().setGroupCheckable(1, true, true);
            genderMenu.getMenu().getItem(0).setChecked(true); // default select first gender
            genderMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    menuItem.setChecked(true);
                    // This relies on getGenderItems returning the same list, in the same order, as
                    // when the menu was built.
                    selectedGender = ApplicationStates.getGenderItems().get(menuItem.getItemId());
                    page = 1; // 恢复page page从第一页开始
                    refreshArticles(1); // 刷新item
                    return true;
                }
            });
        }


        findViewById(R.id.activity_article_list_button_back).setOnClickListener(finishActivityListener);

        // 列表显示相关
        recyclerView = (RecyclerView) findViewById(R.id.activity_article_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // With a change duration of zero, like updates from notifyItemChanged redraw without a
        // cross-fade.
        recyclerView.getItemAnimator().setChangeDuration(0);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_article_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setProgressViewOffset(false, 0, 100);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // Fires near the bottom on downward scrolls. With 3 visible children, the last
                    // visible position at 17 and 20 items, 3 + 17 = 20 >= 20, so page + 1 is
                    // requested.
                    if (!isRefreshing && !finishLoading && ((lm.getChildCount() + lm.findLastVisibleItemPosition()) >= lm.getItemCount())) {
                        refreshArticles(page + 1);
                    }
                }
            }
        });

        // The parent is passed only for layout parameters; false keeps the view detached so the
        // adapter can place it.
        emptyView = getLayoutInflater().inflate(R.layout.empty_article_list, recyclerView, false);
        footerView = getLayoutInflater().inflate(R.layout.article_list_footer, recyclerView, false);

        // The empty view's back button and the footer's find-more link both close the screen.
        emptyView.findViewById(R.id.empty_article_back).setOnClickListener(finishActivityListener);
        footerView.findViewById(R.id.article_card_footer_find_more).setOnClickListener(finishActivityListener);


        // The queue is created before the first load because refreshArticles sends through it.
        requestQueue = Volley.newRequestQueue(this);
        page = 1;
        refreshArticles(page);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This cancels every request with the shared tag, like requests included.
        requestQueue.cancelAll(QUEUE_TAG);
        // A cancelled load calls back neither way, so its flag and spinner are cleared here.
        isRefreshing = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is stopped only here, so requests may still run between onStop and onDestroy
        // if new ones are sent.
        requestQueue.stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        // A swipe during a running load starts nothing new; the spinner then ends when that load
        // finishes.
        if (!isRefreshing) {
            page = 1;
            refreshArticles(page);
        }
    }

    class ArticleItemClickListener implements RecyclerViewWithArticleCardBaseAdapter.ArticleCardViewHolder.ArticleCardClickListener {
        @Override
        public void onArticleClicked(int position) {
            ArticleItem item = articleItems.get(position);
            lastViewedPosition = position;
            Intent articleDetailIntent = new Intent(ArticleListActivity.this, ArticleDetailActivity.class);
            // The article id is sent as text under articleServerReference.
            articleDetailIntent.putExtra("articleServerReference", String.valueOf(item.getArticleId()));
            startActivityForResult(articleDetailIntent, REQUEST_CODE_ARTICLE_DETAIL);
        }

        @Override
        public void onLikeClicked(final int position) {
            UserData user = ApplicationStates.getCurrentUser();
            if (user == null) {
                // After a successful login, onActivityResult reloads page 1 rather than repeating
                // the like.
                launchLoginActivity();
            } else {
                final ArticleItem article = articleItems.get(position);
                // The state is read before sending and the opposite state is requested. The same
                // captured value drives the update, so a double tap can send the same request
                // twice.
                final boolean alreadyLiked = article.isLiked();
                ArticleServiceInterface.sendLikeArticleRequest(requestQueue,
                        QUEUE_TAG,
                        user.getUserId(),
                        String.valueOf(article.getArticleId()),
                        !alreadyLiked,
                        new EmptyResponse() {
                            @Override
                            public void onSuccess() {
                                // 设置like也全部在这里执行
                                article.setLiked(!alreadyLiked);
                                // 更新item view的like字段
                                recyclerView.getAdapter().notifyItemChanged(position);
                                // The count moves in the same direction as the flag: 7 becomes 8
                                // on a like and 6 on an unlike.
                                if (!alreadyLiked) {
                                    article.setLikeCount(article.getLikeCount() + 1);
                                    Toast.makeText(ArticleListActivity.this, getResources().getString(R.string.like_ok), Toast.LENGTH_SHORT).show();
                                } else {
                                    article.setLikeCount(article.getLikeCount() - 1);
                                    Toast.makeText(ArticleListActivity.this, getResources().getString(R.string.unlike_ok), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onError(String error) {
                                // Only the first line of the error text is shown after the
                                // like_error prefix.
                                Toast.makeText(ArticleListActivity.this, getResources().getString(R.string.like_error) + error.split("\n")[0], Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            }
        }
    }
}
