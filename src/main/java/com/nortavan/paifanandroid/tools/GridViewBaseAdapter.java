/*
 * Adapts a list of IButtonWithImage items to a GridView: each cell gets the item's text, the item
 * itself fills the image view, and the middle text view is hidden.
 */
package com.nortavan.paifanandroid.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortavan.paifanandroid.R;
import com.nortavan.paifanandroid.entities.IButtonWithImage;

import java.util.List;

/**
 * GridView adapter for IButtonWithImage items; each cell shows the item's image and text.
 */
public class GridViewBaseAdapter<E extends IButtonWithImage> extends BaseAdapter {
    /**
     * Held by reference, so changes to the caller's list show after notifyDataSetChanged.
     */
    private List<E> items;
    private Context mContext;

    public GridViewBaseAdapter(List<E> items, Context context) {
        this.items = items;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public E getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item's int id is widened to long, so two items with the same id give the same row
        // id.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they are, so every field set below must be set again for
        // each position.
        View view = convertView != null ? convertView : View.inflate(mContext, R.layout.grid_item, null);
        E item = items.get(position);
        ((TextView) view.findViewById(R.id.grid_item_text)).setText(item.getText());
        item.setImage((ImageView) view.findViewById(R.id.grid_item_image));
        // Hidden on every call, so getMiddleText is never shown by this adapter.
        view.findViewById(R.id.grid_item_middle_text).setVisibility(View.GONE);
        return view;
    }
}
