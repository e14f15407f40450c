/*
 * Builds the detail adapter directly with three items, a header and a footer, then binds rows by
 * hand. One holder is reused across items to show that each field is reset on rebind, not left
 * from an earlier item. The header's tag split and the footer's fallbacks are checked the same
 * way.
 */
package com.nortavan.paifanandroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nortavan.paifanandroid.entities.ArticleDetailItem;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.tools.RecyclerViewWithArticleDetailBaseAdapter;
import com.nortavan.paifanandroid.tools.RecyclerViewWithArticleDetailBaseAdapter.ArticleDetailViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Arrays;

import static com.nortavan.paifanandroid.TestSupport.text;
import static org.junit.Assert.assertEquals;

/** The detail adapter's rules: what a row without title, text, price or link shows, and rebinding. */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailAdapterTest {

    static ArticleDetailItem item(String title, String content, String price, String buyLink, String... pictures) {
        ArticleDetailItem item = new ArticleDetailItem();
        item.setTitle(title);
        item.setContent(content);
        // The price is parsed from a string, so "0" and "-1" can test the rules for non-positive
        // prices.
        item.setPrice(new BigDecimal(price));
        item.setBuyLink(buyLink);
        item.setImageUrls(Arrays.asList(pictures));
        return item;
    }

    static int visibility(ArticleDetailViewHolder row, int id) {
        return row.itemView.findViewById(id).getVisibility();
    }

    @Test
    public void rowsShowOnlyWhatTheyHaveAndRebindCleanly() {
        Context context = RuntimeEnvironment.getApplication();
        ViewGroup parent = new FrameLayout(context);
        ArticleItem article = new ArticleItem();
        article.setTags("a,b,c,d,e");
        article.setUser(new UserData());
        article.getUser().setNickName("  ");
        RecyclerViewWithArticleDetailBaseAdapter<ArticleDetailItem, ArticleItem> adapter = new RecyclerViewWithArticleDetailBaseAdapter<>(
                context, Arrays.asList(item("衬衫", "白色", "59.5", "http://x/?id=1", "u1", "u2"), item("", null, "0", "", "u3"), item("鞋", "", "-1", "l")),
                article, article.getUser(), View.inflate(context, R.layout.article_detail_top, null),
                View.inflate(context, R.layout.article_detail_bottom, null), null);
        // Five rows: the header, the three items and the footer.
        assertEquals(5, adapter.getItemCount());

        ArticleDetailViewHolder row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        // The holder is first bound to item 1, which has everything and two pictures, so every
        // field checked after the rebind was filled before.
        adapter.onBindViewHolder(row, 1);
        adapter.onBindViewHolder(row, 2);
        // Item 2 has an empty title, null text, price 0 and an empty link, so those fields hide,
        // the price is blank and one picture replaces the two.
        assertEquals(View.GONE, visibility(row, R.id.article_detail_content_title));
        assertEquals(View.GONE, visibility(row, R.id.article_detail_content_content));
        assertEquals("", text(row.itemView, R.id.article_detail_content_price));
        assertEquals(View.GONE, visibility(row, R.id.article_detail_content_buy));
        assertEquals(1, ((ViewGroup) row.itemView.findViewById(R.id.article_detail_item_picture_layout)).getChildCount());
        adapter.onBindViewHolder(row, 3);
        // Item 3 has a title, empty text, price -1 and link "l": the title and buy button show,
        // the text hides, and a negative price is also blank.
        assertEquals(View.VISIBLE, visibility(row, R.id.article_detail_content_title));
        assertEquals(View.GONE, visibility(row, R.id.article_detail_content_content));
        assertEquals("", text(row.itemView, R.id.article_detail_content_price));
        assertEquals(View.VISIBLE, visibility(row, R.id.article_detail_content_buy));

        // Four tags on the first row, the rest on the second, however often it is bound.
        ArticleDetailViewHolder header = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(header, 0);
        // Binding twice must not add tags again: five tags split as four plus one.
        adapter.onBindViewHolder(header, 0);
        assertEquals(4, ((ViewGroup) header.itemView.findViewById(R.id.article_detail_tag_layout)).getChildCount());
        assertEquals(1, ((ViewGroup) header.itemView.findViewById(R.id.article_detail_tag_layout2)).getChildCount());

        // A blank nickname and a missing role fall back to the defaults.
        ArticleDetailViewHolder footer = adapter.onCreateViewHolder(parent, adapter.getItemViewType(4));
        adapter.onBindViewHolder(footer, 4);
        assertEquals("匿名用户", text(footer.itemView, R.id.article_detail_name));
        assertEquals("普通用户", text(footer.itemView, R.id.article_detail_role));
    }
}
