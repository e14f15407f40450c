/*
 * Shows the classification screen: up to three hot items at the top and one ClassifyRoundedTab for
 * each classify type below, all read from ApplicationStates. A click on a hot item or a tab item
 * opens ArticleListActivity with that item's name and server reference. A swipe is forwarded to
 * the host activity, which must implement RefreshableCallback. The public loadClassifyTypes and
 * onErrorLoadingClassifyTypes are the methods that clear the refreshing state. loaded makes
 * onResume retry the build until classify types were present.
 */
package com.nortavan.paifanandroid;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortavan.paifanandroid.entities.ClassifyItem;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.states.ApplicationStates;
import com.nortavan.paifanandroid.tools.ClassifyRoundedTab;
import com.nortavan.paifanandroid.tools.IItemClickListener;
import com.nortavan.paifanandroid.tools.RefreshableCallback;

import java.util.ArrayList;
import java.util.List;

public class ClassifyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * The host activity, cast in onCreateView; a host that does not implement RefreshableCallback
     * makes that cast throw.
     */
    private RefreshableCallback activity;
    private SwipeRefreshLayout refreshLayout;
    private boolean isRefreshing = false;
    /**
     * Set only after classify types were found and built; until then every onResume tries again.
     */
    private boolean loaded = false;
    private LinearLayout classifyLayout;
    /**
     * Three slots each, filled in onCreateView, index-aligned with the first three hot items.
     */
    private List<ImageView> hotTitleImageViews;
    private List<TextView> hotTitleTextViews;

    private void onHotItemClicked(Object tag) {
        // Views whose tag is not a ClassifyItem, such as hot slots never filled, do nothing when
        // clicked.
        if (tag != null && tag instanceof ClassifyItem) {
            onClassifyItemClicked((ClassifyItem) tag);
        }
    }


    private void onClassifyItemClicked(ClassifyItem classifyItem) {
        if (classifyItem != null) {
            Intent articleListIntent = new Intent(getActivity(), ArticleListActivity.class);
            articleListIntent.putExtra("type", "ClassifyItem");
            articleListIntent.putExtra("name", classifyItem.getName());
            articleListIntent.putExtra("classifyServerReference", classifyItem.getServerReference());
            startActivity(articleListIntent);
        }
    }

    /**
     * Clears the spinner and shows a toast. loaded stays false, so the next onResume rebuilds from
     * whatever data is stored.
     */
    public void onErrorLoadingClassifyTypes(String error) {
        isRefreshing = false;
        refreshLayout.setRefreshing(false);
        ApplicationStates.writeLog(error);
        Toast.makeText(getActivity(), R.string.article_refresh_error, Toast.LENGTH_SHORT).show();
    }



    // 给元素bind点击事件，同时结束refreshLayout的刷新状态
    public void loadClassifyTypes() {
        View view = getView();
        // Each call with a view rebuilds from the stored data. If types are null, loaded stays
        // false and the spinner is left running, so onResume tries again.
        if(view != null) {
            List<ClassifyItem> hotItems = ApplicationStates.getHotTypeItems();
            if(hotItems != null) {
                // If there are 5 hot items, only the first 3 are shown. If there are 2, the third
                // slot keeps whatever text, tag and listener it already had.
                for(int i = 0; i < Math.min(hotItems.size(), 3); i++) {
                    hotItems.get(i).setImage(hotTitleImageViews.get(i));
                    hotTitleTextViews.get(i).setText(hotItems.get(i).getName());
                    hotTitleImageViews.get(i).setTag(hotItems.get(i));
                    hotTitleTextViews.get(i).setTag(hotItems.get(i));
                    // The fragment itself listens to the clicks, and onClick routes by the tag set
                    // just above.
                    hotTitleImageViews.get(i).setOnClickListener(this);
                    hotTitleTextViews.get(i).setOnClickListener(this);
                }
            }
            // 获取分类类别
            List<ClassifyType> types = ApplicationStates.getClassifyTypes();
            // Cleared before rebuilding so repeated calls don't stack duplicate tabs. This also
            // runs when types are null, which leaves the area empty.
            classifyLayout.removeAllViews();
            if (types != null) {
                for (ClassifyType classifyType : types) {
                    ClassifyRoundedTab classifyRoundedTab = new ClassifyRoundedTab(view.getContext());
                    classifyRoundedTab.setContent(view.getContext(), classifyType, new IItemClickListener<ClassifyItem>() {
                        @Override
                        public void click(ClassifyItem object) {
                            ClassifyFragment.this.onClassifyItemClicked(object);
                        }
                    });
                    classifyLayout.addView(classifyRoundedTab);
                }
                loaded = true;
                isRefreshing = false;
                refreshLayout.setRefreshing(false);
            }
        } else {
            // With no view there is nothing to fill, so only the refreshing state is reset.
            isRefreshing = false;
            refreshLayout.setRefreshing(false);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here rather than in onAttach, so it is set only once a view is being created.
        activity = (RefreshableCallback) getActivity();
        View v = inflater.inflate(R.layout.fragment_classify, container, false);
        hotTitleTextViews = new ArrayList<>();
        hotTitleTextViews.add((TextView) v.findViewById(R.id.fragment_classify_top_text1));
        hotTitleTextViews.add((TextView) v.findViewById(R.id.fragment_classify_top_text2));
        hotTitleTextViews.add((TextView) v.findViewById(R.id.fragment_classify_top_text3));

        hotTitleImageViews = new ArrayList<>();
        hotTitleImageViews.add((ImageView) v.findViewById(R.id.fragment_classify_top_img1));
        hotTitleImageViews.add((ImageView) v.findViewById(R.id.fragment_classify_top_img2));
        hotTitleImageViews.add((ImageView) v.findViewById(R.id.fragment_classify_top_img3));

        classifyLayout = (LinearLayout) v.findViewById(R.id.fragment_classify_content_layout);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.fragment_classify_swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setProgressViewOffset(false, 0, 100);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped once a build has succeeded; later updates come through the host calling
        // loadClassifyTypes.
        if (!loaded) {
            loadClassifyTypes();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onRefresh() {
        if (!isRefreshing) {
            // The fragment does no fetching itself; the host's refresh is asked to reload.
            activity.refresh();
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is the ClassifyItem bound in loadClassifyTypes, or null for a slot not yet
        // filled.
        onHotItemClicked(view.getTag());
    }
}
