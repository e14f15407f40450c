/*
 * Pager adapter that shows one advertisement picture per page. The constructor copies the items
 * into a fixed array and creates one ImageView per item up front. When a page is instantiated, its
 * picture is loaded into that same view, the view is tagged with its item, and taps go to the
 * caller's listener. destroyItem only detaches the view, so it is reused when the page comes back.
 * pageViews and items are parallel arrays of equal length.
 */
package com.nortavan.paifanandroid.tools;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortavan.paifanandroid.entities.AdPictureItem;
import com.nortavan.paifanandroid.states.ApplicationStates;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示广告图片的PagerAdapter
 */

public class AdTabsAdapter extends PagerAdapter implements View.OnClickListener{
    private int fakeCount;

    @Override
    public int getCount() {
        // The count is fixed when the adapter is built, because the list was copied into an array;
        // later changes to the caller's list are not seen.
        return items.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view==object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in pageViews and is added again if this position is instantiated later.
        container.removeView(pageViews[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = pageViews[position];
        ImageLoader loader = ApplicationStates.getImageLoader(view.getContext());
        loader.displayImage(items[position].getPicture(), view);
        // The tag lets the click listener find which ad was tapped from the View passed to
        // onClick.
        view.setTag(items[position]);
        view.setOnClickListener(this);
        container.addView(view,0);
        return view;
    }

    private ImageView[] pageViews;
    private AdPictureItem[] items;
    private View.OnClickListener clickListener;

    /**
     * 初始化Adapter
     */
    public AdTabsAdapter(Context context, ViewPager viewPager, List<AdPictureItem> items, View.OnClickListener listener){
        // A null list is treated as empty, giving zero pages.
        if(items == null){
            items = new ArrayList<>();
        }
        this.clickListener = listener;
        int count = items.size();
        this.pageViews = new ImageView[count];
        this.items = new AdPictureItem[count];

        for(int i = 0; i < count; i++){
            this.pageViews[i] = new ProportionalImageView(context);
            this.items[i] = items.get(i);
        }
    }

    public ImageView getPageViews(int index){
        // An out-of-range index returns null instead of throwing.
        if(pageViews != null && index >=0 && index < pageViews.length){
            return pageViews[index];
        }else{
            return null;
        }

    }

    @Override
    public void onClick(View v) {
        // With a null listener, taps on pages are ignored.
        if(clickListener != null){
            clickListener.onClick(v);
        }
    }
}
