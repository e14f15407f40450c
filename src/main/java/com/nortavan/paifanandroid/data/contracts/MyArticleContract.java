/*
 * Names the my_article table, which lists article ids per list type with an ordinal, and defines
 * the integer codes stored in its type column.
 */
package com.nortavan.paifanandroid.data.contracts;

import android.provider.BaseColumns;

public class MyArticleContract {
    public MyArticleContract(){}

    public abstract class MyArticleEntry implements BaseColumns {

        /**
         * Rows here point to articles only by article__id; MyArticleRepository deletes and
         * rewrites every row of one type at a time.
         */
        public static final String TABLE_NAME = "my_article";
        /**
         * 文章的ID
         */
        public static final String COLUMN_NAME_ARTICLE__ID = "article__id";
        /**
         * 文章的类型，发布或者喜欢
         */
        public static final String COLUMN_NAME_TYPE = "type";
        /**
         * 文章在本地数据中的排序位置
         */
        public static final String COLUMN_NAME_ORDINAL = "ordinal";

        /**
         * 用户发布的文章
         */
        public static final int TYPE_PUBLISH = 1;
        /**
         * 被用户喜欢的文章
         */
        public static final int TYPE_LIKE = 2;
    }
}
