package com.nortavan.paifanandroid.entities;

import android.widget.ImageView;

/**
 * An article shown as a cell of the mine grid: the cover, the title and, under it, the audit
 * status.
 */
public class ArticleFolderItem implements IButtonWithImage {
    private ArticleItem item;

    public static ArticleFolderItem fromArticleItem(ArticleItem item) {
        ArticleFolderItem folderItem = new ArticleFolderItem();
        folderItem.item = item;
        return folderItem;
    }

    public ArticleItem getItem() {
        return item;
    }

    @Override
    public void setImage(ImageView imageView) {
        item.setArticleFolderImage(imageView);
    }

    @Override
    public String getText() {
        return item.getTitle();
    }

    @Override
    public String getMiddleText() {
        return item.getServerReference();
    }

    @Override
    public int getId() {
        return item.getArticleId();
    }
}
