/*
 * Feeds a RecyclerView that shows one article as an optional header row, one row per detail item,
 * and an optional author footer row. getItemViewType maps an adapter position to one of the three
 * view types. onCreateViewHolder reuses the header or footer view passed in, or inflates a fresh
 * content row. onBindViewHolder shifts the position back by one when a header exists, then indexes
 * the detail list. Each view holder looks up only the child views of its own type, and buy taps
 * and image long-presses go back through the shared ArticleDetailClickListener.
 */
package com.nortavan.paifanandroid.tools;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nortavan.paifanandroid.R;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.IArticleCardItem;
import com.nortavan.paifanandroid.entities.IArticleDetailItem;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.states.ApplicationStates;

import java.math.BigDecimal;
import java.util.List;

/**
 * Generic over the detail row type E and the card type F; the card supplies the header's article
 * and loads its cover image.
 */
@SuppressWarnings("unused")
public class RecyclerViewWithArticleDetailBaseAdapter<E extends IArticleDetailItem, F extends IArticleCardItem> extends RecyclerView.Adapter<RecyclerViewWithArticleDetailBaseAdapter.ArticleDetailViewHolder> {
    /**
     * View type codes shared by the adapter and the view holder constructor, which uses them to
     * decide which child views to look up.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_CONTENT = 1;
    public static final int VIEW_TYPE_BOTTOM = 2;
    private UserData user;
    private F articleCard;
    private Context mContext;
    /**
     * Single views supplied by the caller; a null header or footer drops that row from both the
     * item count and the position mapping.
     */
    private View header;
    private View footer;
    private List<E> items;
    private ArticleDetailClickListener clickListener;

    /**
     * The list is kept by reference, not copied, and is read again on every count and bind.
     */
    public RecyclerViewWithArticleDetailBaseAdapter(Context context, List<E> items, F card, UserData user, View header, View footer, ArticleDetailClickListener clickListener) {
        this.items = items;
        this.header = header;
        this.footer = footer;
        this.mContext = context;
        this.articleCard = card;
        this.user = user;
        this.clickListener = clickListener;
    }

    @Override
    public ArticleDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ArticleDetailViewHolder holder;
        if (viewType == VIEW_TYPE_HEADER) {
            holder = new ArticleDetailViewHolder(header, VIEW_TYPE_HEADER, clickListener);
        } else if (viewType == VIEW_TYPE_CONTENT) {
            // Inflated with a null parent, so the layout params declared on the row's root in XML
            // are not applied.
            View view = View.inflate(parent.getContext(), R.layout.article_detail_item, null);
            holder = new ArticleDetailViewHolder(view, VIEW_TYPE_CONTENT, clickListener);
        } else {
            // Any code other than header or content falls through to here and reuses the single
            // footer view.
            holder = new ArticleDetailViewHolder(footer, VIEW_TYPE_BOTTOM, clickListener);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with a header, a footer and three items: position 0 is the header, and positions
        // 1 to 3 map to items 0 to 2.
        if (position == 0 && header != null) {
            return VIEW_TYPE_HEADER;
        }
        // Continuing the example, position 4 gives 4 - 1 = 3, which is not below the size of 3, so
        // it becomes the footer.
        if ((header != null ? position - 1 : position) >= items.size() && footer != null) {
            return VIEW_TYPE_BOTTOM;
        } else {
            return VIEW_TYPE_CONTENT;
        }
    }

    @Override
    public void onBindViewHolder(final ArticleDetailViewHolder holder, int position) {
        // Converts 15 dp to pixels for the image margins, for example 30 px at density 2.0.
        int padding = dip2px(mContext, 15);
        int type = getItemViewType(position);
        // From here on, position indexes items; for the header row it becomes -1, and that value
        // is not used.
        position = header != null ? --position : position;
        if (type == VIEW_TYPE_HEADER) {
            final ArticleItem article = articleCard.getArticleItem();
            holder.topTitle.setText(article.getTitle());
            // The card loads the cover into the image view itself; the cover is also stored as the
            // tag, so a long-press hands over a view tagged with it.
            articleCard.setArticleFolderImage(holder.topImage);
            holder.topImage.setTag(article.getCover());

            holder.topContent.setText(article.getDescription());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels, not dp.
            params.setMargins(15, 0, 0, 0);
            int index = 0;
            // Bound views are reused, so tags from an earlier bind are cleared before the new ones
            // are added.
            holder.tagLayout.removeAllViews();
            holder.tagLayout2.removeAllViews();
            // Tags arrive as one comma-separated string; the first four go to the first row and
            // any more to the second, so "a,b,c,d,e" puts e alone in tagLayout2.
            for (String str : article.getTags().split(",")) {
                TextView textView = new TextView(mContext);
                textView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.red_circle_text_view));
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
                textView.setPadding(10, 5, 10, 5);
                textView.setText(str);
                if (index < 4) {
                    holder.tagLayout.addView(textView, params);
                } else {
                    holder.tagLayout2.addView(textView, params);
                }
                index++;
            }

        } else if (type == VIEW_TYPE_CONTENT) {
            IArticleDetailItem item = items.get(position);
            // Title and body are hidden when null or empty, and set visible again otherwise,
            // because a recycled row may have hidden them.
            if (item.getTitle() != null && !item.getTitle().isEmpty()) {
                holder.contentTitle.setVisibility(View.VISIBLE);
                holder.contentTitle.setText(item.getTitle());
            } else {
                holder.contentTitle.setVisibility(View.GONE);
            }

            if (item.getContent() != null && !item.getContent().isEmpty()) {
                holder.contentContent.setVisibility(View.VISIBLE);
                holder.contentContent.setText(item.getContent());
            } else {
                holder.contentContent.setVisibility(View.GONE);
            }

            // Only a price above zero is shown, written as plain decimal text without an exponent;
            // zero or a negative price clears the label.
            if (item.getPrice().compareTo(new BigDecimal(0)) > 0) {
                holder.contentPrice.setText("价格：" + item.getPrice().toPlainString() + "元");
            } else {
                holder.contentPrice.setText("");
            }

            if (item.getBuyLink() != null && !item.getBuyLink().isEmpty()) {
                holder.buyButton.setVisibility(View.VISIBLE);
                // The item rides on the button's tag so that the holder's onClick can pass it to
                // onBuyClicked.
                holder.buyButton.setTag(item);
            } else {
                holder.buyButton.setVisibility(View.GONE);
            }

            ImageLoader imageLoader = ApplicationStates.getImageLoader(mContext);

            LinearLayout imageLayout = holder.pictureLayout;
            // Images from a previous bind are removed first. One ProportionalImageView is then
            // added per URL, at full width, with the 15 dp margin on the left, right and bottom.
            imageLayout.removeAllViews();
            for (final String url : item.getImageUrls()) {
                ProportionalImageView imageView = new ProportionalImageView(mContext);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(padding, 0, padding, padding);
                imageView.setLayoutParams(param);
                imageLoader.displayImage(url, imageView);
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The URL is written to the tag at press time so the listener can read
                        // which image was pressed.
                        v.setTag(url);
                        clickListener.onPictureLongClicked((ImageView) v);
                        return true;
                    }
                });
                imageLayout.addView(imageView);
            }


        } else {
            ImageLoader imageLoader = ApplicationStates.getImageLoader(mContext);
            // The nickname and role fall back to default strings when null or blank; the nickname
            // check trims whitespace first, but the role check does not.
            if (user.getNickName() == null || user.getNickName().trim().isEmpty()) {
                holder.authorName.setText(R.string.default_nick_name);
            } else {
                holder.authorName.setText(user.getNickName());
            }
            if (user.getRole() == null || user.getRole().isEmpty()) {
                holder.authorRole.setText(mContext.getString(R.string.default_role));
            } else {
                holder.authorRole.setText(user.getRole());
            }
            holder.authorDescription.setText(user.getDescription());
            imageLoader.displayImage(user.getAvatar(), holder.avatarImage);
        }

    }

    @Override
    public int getItemCount() {
        // Counts the content rows plus one each for a header and a footer that are present; three
        // items with both gives 5.
        int count = items.size();
        count = header != null ? ++count : count;
        count = footer != null ? ++count : count;
        return count;
    }

    /**
     * Rounds dp to pixels by adding 0.5 before truncating, so 15 dp at density 1.5 gives 22.5 +
     * 0.5 = 23.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Callbacks the holder forwards to: a buy tap with its detail item, and a long-pressed image
     * view carrying its URL or cover in its tag.
     */
    public interface ArticleDetailClickListener {
        void onBuyClicked(IArticleDetailItem articleDetailItem);

        void onPictureLongClicked(ImageView picture);
    }

    /**
     * Holds the child views of one row type; the fields for the other two types stay null in that
     * holder.
     */
    public static class ArticleDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        //view type header
        private ImageView topImage;
        private TextView topTitle;
        private TextView topContent;
        private LinearLayout tagLayout;
        private LinearLayout tagLayout2;
        //view type content
        private TextView contentTitle;
        private TextView contentContent;
        private TextView contentPrice;
        private LinearLayout pictureLayout;
        private Button buyButton;
        //view type bottom
        private ImageView avatarImage;
        private TextView authorName;
        private TextView authorRole;
        private TextView authorDescription;

        private ArticleDetailClickListener mListener;

        public ArticleDetailViewHolder(View itemView, int viewType, ArticleDetailClickListener clickListener) {
            super(itemView);
            this.mListener = clickListener;
            if (viewType == VIEW_TYPE_HEADER) {
                topImage = (ImageView) itemView.findViewById(R.id.article_detail_top_img);
                topTitle = (TextView) itemView.findViewById(R.id.article_detail_top_title);
                topContent = (TextView) itemView.findViewById(R.id.article_detail_top_content);
                tagLayout = (LinearLayout) itemView.findViewById(R.id.article_detail_tag_layout);
                tagLayout2 = (LinearLayout) itemView.findViewById(R.id.article_detail_tag_layout2);

                // A long-press on the header image goes straight to the listener with the view,
                // whose tag holds the cover set during binding.
                topImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mListener.onPictureLongClicked((ImageView) v);
                        return true;
                    }
                });
            } else if (viewType == VIEW_TYPE_CONTENT) {
                contentTitle = (TextView) itemView.findViewById(R.id.article_detail_content_title);
                contentContent = (TextView) itemView.findViewById(R.id.article_detail_content_content);
                contentPrice = (TextView) itemView.findViewById(R.id.article_detail_content_price);
                pictureLayout = (LinearLayout) itemView.findViewById(R.id.article_detail_item_picture_layout);
                buyButton = (Button) itemView.findViewById(R.id.article_detail_content_buy);
                // The holder itself handles buy taps through onClick.
                buyButton.setOnClickListener(this);
            } else if (viewType == VIEW_TYPE_BOTTOM) {
                avatarImage = (ImageView) itemView.findViewById(R.id.article_detail_avatar);
                authorName = (TextView) itemView.findViewById(R.id.article_detail_name);
                authorRole = (TextView) itemView.findViewById(R.id.article_detail_role);
                authorDescription = (TextView) itemView.findViewById(R.id.article_detail_author_description);
            }
        }

        @Override
        public void onClick(View v) {
            // A view tagged with a detail item counts as a buy tap; otherwise an ImageView is
            // passed on as a picture long-press.
            Object tag = v.getTag();
            if (tag != null && tag instanceof IArticleDetailItem) {
                mListener.onBuyClicked((IArticleDetailItem) tag);
            } else if (v instanceof ImageView) {
                mListener.onPictureLongClicked((ImageView) v);
            }
        }
    }
}
