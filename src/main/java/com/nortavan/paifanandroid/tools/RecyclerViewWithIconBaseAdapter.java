/*
 * Feeds a RecyclerView with grid cells built from IButtonWithImage items. An optional header view
 * may come first, and a placeholder view follows when the list is empty. getItemViewType and
 * getItemCount agree on this layout: the header takes position 0 if present, and the empty view
 * takes the next slot only while items is empty. Binding and getItemId subtract one from the
 * position when a header exists, then index items. Clicks on a cell image or on the placeholder's
 * button are passed on through MineClickListener.
 */
package com.nortavan.paifanandroid.tools;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortavan.paifanandroid.R;
import com.nortavan.paifanandroid.entities.IButtonWithImage;

import java.util.List;

@SuppressWarnings("unused")
public class RecyclerViewWithIconBaseAdapter<E extends IButtonWithImage> extends RecyclerView.Adapter<RecyclerViewWithIconBaseAdapter.MyViewHolder> {
    List<E> items;
    private Context mContext;
    private View header;
    private boolean showMiddleText;
    private MineClickListener mListener;
    /**
     * Private view type codes; the header and the empty view share the holder path that skips the
     * grid lookups.
     */
    private int HEADER_VIEW = 0x000001;
    private int CONTENT_VIEW = 0x000002;
    private int EMPTY_VIEW = 0x000003;
    private int FOOTER_VIEW = 0x000004;
    private View emptyView;

    public RecyclerViewWithIconBaseAdapter(Context context, List<E> items, View header, View emptyView, boolean showMiddleText, MineClickListener listener) {
        // A null list is rejected up front because counting and binding call items.size() and
        // items.get().
        if (items == null) {
            throw new NullPointerException("RecyclerViewWithIconBaseAdapter 不允许传入 null 值。");
        }
        this.mContext = context;
        this.items = items;
        this.header = header;
        this.showMiddleText = showMiddleText;
        this.emptyView = emptyView;
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && header != null) {
            return HEADER_VIEW;
        } else if (position == (header != null ? 1 : 0) && emptyView != null && items.size() == 0) {
            return EMPTY_VIEW;
        } else {
            return CONTENT_VIEW;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder;
        if (viewType == HEADER_VIEW) {
            holder = new MyViewHolder(header, true, mListener);
        } else if (viewType == EMPTY_VIEW) {
            holder = new MyViewHolder(emptyView, true, mListener);
        } else {
            // Each content cell is inflated anew from grid_item.
            View view = View.inflate(parent.getContext(), R.layout.grid_item, null);
            holder = new MyViewHolder(view, false, mListener);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == CONTENT_VIEW) {
            position = header != null ? --position : position;
            IButtonWithImage item = items.get(position);
            holder.mTitle.setText(item.getText());
            // Both branches let the item load its own image; the middle text is filled only when
            // enabled and is hidden otherwise.
            if (showMiddleText) {
                item.setImage(holder.mImage);
                holder.mMiddleText.setText(item.getMiddleText());
            } else {
                item.setImage(holder.mImage);
                holder.mMiddleText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Shifts past the header so the id comes from the matching item.
        position = header != null ? position - 1 : position;
        return items.get(position).getId();
    }


    @Override
    public int getItemCount() {
        int count = items.size();
        count = header != null ? ++count : count;
        // Example: a header plus an empty list with an empty view gives 0 + 1 + 1 = 2 rows.
        count = items.size() == 0 && emptyView != null ? ++count : count;
        return count;
    }

    /**
     * onArticleClicked receives the raw adapter position, which counts the header row when one is
     * present.
     */
    public interface MineClickListener {
        void onArticleClicked(int position);
        void onEmptyButtonClicked();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private MineClickListener mListener;

        private TextView mTitle;
        private ImageView mImage;
        private TextView mMiddleText;

        public MyViewHolder(View itemView, boolean emptyView, MineClickListener clickListener) {
            super(itemView);
            mListener = clickListener;
            // The header and the empty view are both built with emptyView true; only a view
            // containing the empty button id gets a click listener.
            if (!emptyView) {
                mTitle = (TextView) itemView.findViewById(R.id.grid_item_text);
                mImage = (ImageView) itemView.findViewById(R.id.grid_item_image);
                mMiddleText = (TextView) itemView.findViewById(R.id.grid_item_middle_text);
                mImage.setOnClickListener(this);
            } else {
                Button button = (Button) itemView.findViewById(R.id.view_fragment_mine_liked_empty_button);
                if (button != null) {
                    button.setOnClickListener(this);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // mImage is an ImageView, not a Button, so a Button here is the empty view's
                // button; an image click reports getAdapterPosition().
                if (v instanceof Button) {
                    mListener.onEmptyButtonClicked();
                } else {
                    mListener.onArticleClicked(getAdapterPosition());
                }
            }
        }
    }
}
