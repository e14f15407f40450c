/*
 * Mutable holder for one section of an article, exposed to readers through IArticleDetailItem;
 * each setter stores its value as given.
 */
package com.nortavan.paifanandroid.entities;

import java.math.BigDecimal;
import java.util.List;

/**
 * One item of an article: text, price, buy link and pictures.
 */
public class ArticleDetailItem implements IArticleDetailItem {
    private int articleDetailId;
    private String title;
    private String content;
    /**
     * BigDecimal keeps the price as an exact decimal, so an amount such as 19.90 is not rounded as
     * a double would be.
     */
    private BigDecimal price;
    private String buyLink;
    private List<String> imageUrls;

    @Override
    public int getId() {
        // The interface id is articleDetailId, which is set through setArticleDetailId.
        return articleDetailId;
    }

    public void setArticleDetailId(int articleDetailId) {
        this.articleDetailId = articleDetailId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    @Override
    public String getBuyLink() {
        return buyLink;
    }

    public void setBuyLink(String buyLink) {
        this.buyLink = buyLink;
    }

    @Override
    public List<String> getImageUrls() {
        return imageUrls;
    }

    /**
     * The list reference is stored, not copied, so later changes to the caller's list show through
     * getImageUrls.
     */
    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }
}
