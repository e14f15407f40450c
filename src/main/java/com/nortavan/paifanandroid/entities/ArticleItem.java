/*
 * Holds one article's fields and acts as its own card item: getArticleItem returns this object,
 * and the two image methods load the cover and the author's avatar through the shared image loader
 * from ApplicationStates. The detail page link is derived from the service address and articleId.
 */
package com.nortavan.paifanandroid.entities;

import android.widget.ImageView;

import com.nortavan.paifanandroid.states.ApplicationStates;

import java.util.Date;

/**
 * An article (a suit) as the cards, the detail page and the local cache show it.
 */
public class ArticleItem implements IArticleCardItem {
    /**
     * Returned by getId and kept apart from articleId, which the detail link and the folder cells
     * use.
     */
    private int id;
    private int articleId;
    private String title;
    private String cover;
    private int likeCount;
    private String tags;
    private Date creationTime;
    private String description;
    private String serverReference;
    private boolean liked;
    /**
     * May be null; getUserId allows that, setAvatarImage does not.
     */
    private UserData user;

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getServerReference() {
        return serverReference;
    }

    public void setServerReference(String serverReference) {
        this.serverReference = serverReference;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public UserData getUser() {
        return user;
    }

    public void setUser(UserData user) {
        this.user = user;
    }

    /**
     * The author's user id, 0 when the article has no author.
     */
    public int getUserId() {
        // Example: with no user set this returns 0; otherwise it returns the author's userId
        // field, not UserData.getId.
        return user == null ? 0 : user.getUserId();
    }

    /**
     * The page of the REST service that shows this article, the link every share sends.
     */
    public String getDetailPageUrl() {
        // Example: for articleId 42 the result is the service address followed by
        // /terminal/suit/detail.html?suitId=42.
        return ApplicationStates.getRestServiceAddress() + "/terminal/suit/detail.html?suitId=" + articleId;
    }

    @Override
    public void setArticleFolderImage(ImageView articleFolderImageView) {
        // The loader comes from the view's own context and is given the cover string as its image
        // address.
        ApplicationStates.getImageLoader(articleFolderImageView.getContext()).displayImage(cover, articleFolderImageView);
    }

    @Override
    public void setAvatarImage(ImageView avatarImageView) {
        // user must be set before this call, since user.getAvatar() is read without a null check.
        ApplicationStates.getImageLoader(avatarImageView.getContext()).displayImage(user.getAvatar(), avatarImageView);
    }

    @Override
    public ArticleItem getArticleItem() {
        // Returning this lets card code reach every article field without a copy.
        return this;
    }
}
