/*
 * Names the article_items table and its columns as constants, so the CREATE statement in
 * NortaVanDbHelper and the queries in ArticleDataRepository use the same strings; _ID comes from
 * BaseColumns.
 */
package com.nortavan.paifanandroid.data.contracts;

import android.provider.BaseColumns;

public class ArticleItemContract {
    public ArticleItemContract(){}

    public abstract class ArticleItemEntry implements BaseColumns {

        public static final String TABLE_NAME = "article_items";

        /**
         * 文章的ID
         */
        public static final String COLUMN_NAME_ARTICLE_ID = "article_id";
        /**
         * This and the columns below are written by ArticleDataRepository.insert; title, cover,
         * tags and description are TEXT, like_count is INTEGER.
         */
        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_COVER = "cover";
        public static final String COLUMN_NAME_TAGS = "tags";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_LIKE_COUNT = "like_count";
        public static final String COLUMN_NAME_CREATION_TIME = "creation_time";
        /**
         * 服务器的文档引用
         */
        public static final String COLUMN_NAME_SERVER_REFERENCE = "server_reference";
    }
}
