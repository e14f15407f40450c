/*
 * RecyclerView adapter for article cards, with an optional header, an empty-list view and a
 * footer. The header takes position 0 and shifts every list index by one. The empty view takes one
 * slot only when the list is empty. A null element in the list marks the footer row. Header, empty
 * and footer rows reuse the Views given to the constructor, while content rows inflate
 * article_card and bind author, role, likes, title, images, liked state, relative time and up to
 * three tags. Taps reach ArticleCardClickListener with the holder's adapter position, which still
 * includes the header offset.
 */
package com.nortavan.paifanandroid.tools;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortavan.paifanandroid.R;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.IArticleCardItem;
import com.nortavan.paifanandroid.entities.UserData;

import java.util.Date;
import java.util.List;

/**
 * 用于主页的RecyclerView的adapter。适用于Article Card的显示
 */

public class RecyclerViewWithArticleCardBaseAdapter<E extends IArticleCardItem> extends RecyclerView.Adapter<RecyclerViewWithArticleCardBaseAdapter.ArticleCardViewHolder> {
    /**
     * One holder class serves all view types. Header, empty and footer holders leave every field
     * null and have no listener.
     */
    public static class ArticleCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public interface ArticleCardClickListener{
            void onArticleClicked(int viewHolderPosition);
            void onLikeClicked(int viewHolderPosition);
        }
        private ArticleCardClickListener mListener;

        private TextView nickNameTextView;
        private ImageView avatarImageView;
        private TextView authorRoleTextView;
        private TextView timeTextView;
        private TextView titleTextView;
        private TextView likeCountTextView;
        private ImageView isLikingImageView;
        private ImageView articleFolderImageView;
        private TextView tagTextView1;
        private TextView tagTextView2;
        private TextView tagTextView3;

        public ArticleCardViewHolder(View itemView, boolean isHeader, ArticleCardClickListener listener){
            super(itemView);
            if(!isHeader){ //是ArticleCard的ViewHolder
                mListener = listener;
                nickNameTextView = (TextView) itemView.findViewById(R.id.article_card_name);
                authorRoleTextView = (TextView) itemView.findViewById(R.id.article_card_role);
                timeTextView = (TextView) itemView.findViewById(R.id.article_card_time);
                titleTextView = (TextView) itemView.findViewById(R.id.article_card_title);
                likeCountTextView = (TextView) itemView.findViewById(R.id.article_card_like);
                avatarImageView = (ImageView) itemView.findViewById(R.id.article_card_avatar);
                articleFolderImageView = (ImageView) itemView.findViewById(R.id.article_card_folder);
                isLikingImageView = (ImageView) itemView.findViewById(R.id.article_card_like_image);

                tagTextView1 = (TextView)itemView.findViewById(R.id.article_card_tag1);
                tagTextView2 = (TextView)itemView.findViewById(R.id.article_card_tag2);
                tagTextView3 = (TextView)itemView.findViewById(R.id.article_card_tag3);

                isLikingImageView.setOnClickListener(this);
                likeCountTextView.setOnClickListener(this);
                articleFolderImageView.setOnClickListener(this);

                // The tag is how onClick tells an article tap from a like tap, because the like
                // image and like count have no tag.
                articleFolderImageView.setTag(this);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition counts the header, so with a header, position 3 refers to items
            // index 2. It can also be RecyclerView.NO_POSITION (-1) while the holder is being
            // removed.
            if(v.getTag() != null){//包含ViewHolder，用户点击了文章区域，而不是点赞按钮
                mListener.onArticleClicked(getAdapterPosition());
            }else{
                mListener.onLikeClicked(getAdapterPosition());
            }
        }
    }

    /**
     * Values returned by getItemViewType and used by onCreateViewHolder to pick which view a
     * holder wraps.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CONTENT = 1;
    private static final int VIEW_TYPE_FOOTER = 2;
    private static final int VIEW_TYPE_EMPTY = 3;
    /**
     * The list is stored by reference, so the caller's later changes show after a notify call. A
     * null element stands for the footer row.
     */
    List<E> items;
    private Context mContext;
    private View header;
    private View emptyView;
    private View footerView;

    private ArticleCardViewHolder.ArticleCardClickListener clickListener;

    /**
     * header, emptyView and footerView are optional, and each is used as is rather than inflated.
     * The listener is only given to content holders.
     */
    public RecyclerViewWithArticleCardBaseAdapter(Context context, List<E> items, @Nullable View header,
                                                  @Nullable View emptyView, @Nullable View footerView,
                                                  ArticleCardViewHolder.ArticleCardClickListener listener){
        this.items = items;
        this.header = header;
        this.emptyView = emptyView;
        this.footerView = footerView;
        this.mContext= context;
        this.clickListener = listener;
    }

    @Override
    public ArticleCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ArticleCardViewHolder holder;
        // Non-content holders get a null listener and never register click handlers, so taps on
        // them are not routed.
        if(viewType == VIEW_TYPE_HEADER){
            holder = new ArticleCardViewHolder(header, true, null);
        }else if(viewType == VIEW_TYPE_EMPTY){
            holder = new ArticleCardViewHolder(emptyView, true, null);
        }else if(viewType == VIEW_TYPE_FOOTER){
            holder = new ArticleCardViewHolder(footerView, true, null);
        }else{
            View inflated = View.inflate(parent.getContext(), R.layout.article_card, null);
            holder = new ArticleCardViewHolder(inflated, false, clickListener);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The order of checks matters. With a header, an empty list and an emptyView, position 0
        // is the header and position 1 is the empty view.
        if(header != null && position == 0){
            return VIEW_TYPE_HEADER;
        }else if(emptyView != null && items.size() == 0){
            return VIEW_TYPE_EMPTY;
        }else{
            if(header != null){
                // Shifts past the header, so position 1 maps to items index 0.
                --position;
            }
            // For example, with a header and the list [a, b, null], positions 1 and 2 are content
            // and position 3 is the footer.
            return items.get(position) == null ? VIEW_TYPE_FOOTER : VIEW_TYPE_CONTENT;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerViewWithArticleCardBaseAdapter.ArticleCardViewHolder holder, int position) {
        // Header, empty and footer rows are prebuilt Views and need no binding.
        if(getItemViewType(position) == VIEW_TYPE_CONTENT){
            if(header != null) {
                --position;
            }
            E item = items.get(position);
            ArticleItem articleItem = item.getArticleItem();
            UserData user = articleItem.getUser();

            String nameString = user.getNickName();
            // A null or whitespace-only nickname falls back to the default name resource, and the
            // role does the same with its own default.
            if(nameString == null || nameString.trim().isEmpty()){
                holder.nickNameTextView.setText(R.string.default_nick_name);
            }else{
                holder.nickNameTextView.setText(nameString);
            }

            nameString = user.getRole();
            if(nameString == null || nameString.trim().isEmpty()){
                holder.authorRoleTextView.setText(mContext.getString(R.string.default_role));
            }else{
                holder.authorRoleTextView.setText(user.getRole());
            }

            holder.likeCountTextView.setText(String.valueOf(articleItem.getLikeCount()));
            holder.titleTextView.setText(articleItem.getTitle());

            // The item loads its own images into the card's views.
            item.setArticleFolderImage(holder.articleFolderImageView);
            item.setAvatarImage(holder.avatarImageView);

            if(articleItem.isLiked()){
                holder.isLikingImageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.like_fill));
            }else{
                holder.isLikingImageView.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.like));
            }

            //设置创建时间
            Date now = new Date();
            // Integer division truncates to whole hours. For example, 90 minutes gives 1 and shows
            // 刚刚, 47 hours gives 47 and shows 1天前, and anything over 168 hours shows 7天前. A
            // creation time in the future gives a negative value and also shows 刚刚.
            long timeDiff = (now.getTime() - articleItem.getCreationTime().getTime()) / 3600000;//calculate time difference into hour
            if(timeDiff <= 1) {
                holder.timeTextView.setText("刚刚");
            }else if(timeDiff <= 24){
                holder.timeTextView.setText(String.valueOf(timeDiff) + "小时前");
            }else if(timeDiff <= 24*7){
                holder.timeTextView.setText(String.valueOf(timeDiff/24) + "天前");
            }else{
                holder.timeTextView.setText("7天前");
            }

            //设置标签文字，通过split对逗号进行解析
            String[] tags = articleItem.getTags().split(",");
            // A recycled card may still show the tags of the article bound before.
            holder.tagTextView2.setVisibility(View.GONE);
            holder.tagTextView3.setVisibility(View.GONE);
            // split drops trailing empty strings, so "a,b," gives two tags, while "" gives one
            // empty tag. Only the first three tags are shown.
            if(tags.length >= 1) {
                holder.tagTextView1.setText(tags[0]);
                holder.tagTextView1.setVisibility(View.VISIBLE);
                if(tags.length >= 2){
                    holder.tagTextView2.setText(tags[1]);
                    holder.tagTextView2.setVisibility(View.VISIBLE);
                    if(tags.length >= 3){
                        holder.tagTextView3.setText(tags[2]);
                        holder.tagTextView3.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // For example, a header with an empty list and an emptyView gives 2, and a header with [a,
        // b, null] gives 4.
        int count = items.size();
        if(header != null){//增加header的计数
            ++count;
        }
        if(items.size() == 0 && emptyView != null){
            ++count;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 whenever the list is empty, whatever the position. Otherwise it shifts by one
        // for the header, as getItemViewType does.
        if(items.size() == 0){
            return -1;//no item
        }else if(header != null){
            return items.get(position - 1).getId();
        }else{
            return items.get(position).getId();
        }
    }
}
