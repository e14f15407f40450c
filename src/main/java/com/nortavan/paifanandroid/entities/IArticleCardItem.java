/*
 * Card item that loads its folder and avatar images into given views, exposing id and ArticleItem.
 */
package com.nortavan.paifanandroid.entities;

import android.widget.ImageView;

public interface IArticleCardItem {
    void setArticleFolderImage(ImageView articleFolderImageView);
    void setAvatarImage(ImageView avatarImageView);
    int getId();

    ArticleItem getArticleItem();
}
