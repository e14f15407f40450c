/*
 * Rewrites the locally stored list of published article ids. updatePublishedArticles removes every
 * my_article row of type TYPE_PUBLISH and inserts one row per given article with its list position
 * as ordinal; rows of other types are left alone.
 */
package com.nortavan.paifanandroid.data.repositories;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.nortavan.paifanandroid.data.contracts.MyArticleContract;
import com.nortavan.paifanandroid.entities.ArticleItem;

import java.util.List;

public class MyArticleRepository {
    public static String[] projection = {
            MyArticleContract.MyArticleEntry.COLUMN_NAME_ARTICLE__ID,
            MyArticleContract.MyArticleEntry.COLUMN_NAME_TYPE,
            MyArticleContract.MyArticleEntry.COLUMN_NAME_ORDINAL,
    };

    /**
     * Synchronized on the class, so two calls of this method cannot interleave their delete and
     * inserts. For example, articles with ids 7, 3, 9 become rows (7, 1, 0), (3, 1, 1), (9, 1, 2)
     * as article__id, type, ordinal; an empty list only clears the published rows.
     */
    synchronized public static void updatePublishedArticles(SQLiteDatabase db, List<ArticleItem> articleItems) {
        String deleteWhere = "TYPE = ?";
        String[] deleteWhereArgs = new String[]{String.valueOf(MyArticleContract.MyArticleEntry.TYPE_PUBLISH)};
        db.delete(
                MyArticleContract.MyArticleEntry.TABLE_NAME,
                deleteWhere,
                deleteWhereArgs
        );

        int ordinal = 0;
        for(ArticleItem item: articleItems) {
            ContentValues values = new ContentValues();
            values.put(MyArticleContract.MyArticleEntry.COLUMN_NAME_ARTICLE__ID, item.getArticleId());
            values.put(MyArticleContract.MyArticleEntry.COLUMN_NAME_TYPE, MyArticleContract.MyArticleEntry.TYPE_PUBLISH);
            values.put(MyArticleContract.MyArticleEntry.COLUMN_NAME_ORDINAL, ordinal++);
            db.insert(MyArticleContract.MyArticleEntry.TABLE_NAME, null, values);
        }
    }
}
