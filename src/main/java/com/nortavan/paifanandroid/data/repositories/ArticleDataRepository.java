/*
 * Stores and loads article_items rows for ArticleItem objects. insert maps an item's getters onto
 * columns and returns the new row id, and getArticleById reads one row back by its local _id into
 * a fresh ArticleItem. The static projection lists the columns fetched; values are looked up by
 * column name, not by the index noted beside each entry, so reordering the array does not change
 * the results.
 */
package com.nortavan.paifanandroid.data.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortavan.paifanandroid.data.contracts.ArticleItemContract;
import com.nortavan.paifanandroid.entities.ArticleItem;

public class ArticleDataRepository {
    /**
     * Every column read with getColumnIndex must appear here, because getColumnIndex returns -1
     * for a name the query did not fetch.
     */
    private static String[] projection = {
            ArticleItemContract.ArticleItemEntry._ID, //0
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_ARTICLE_ID, //1
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_SERVER_REFERENCE, //2
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_CREATION_TIME, //3
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_LIKE_COUNT, //4
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_TITLE, //5
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_COVER, //6
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_DESCRIPTION,// 7
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_TAGS,// 8
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_USER_ID, // 9
    };

    /**
     * Returns the _id SQLite assigns, which is the new row id because _id is INTEGER PRIMARY KEY,
     * or -1 when the insert fails. getCreationTime() must not be null, since its toString() text
     * is what the TEXT column stores.
     */
    public static long insert(SQLiteDatabase db, ArticleItem item) {
        ContentValues values = new ContentValues();
        values.put(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_ARTICLE_ID, item.getArticleId());
        values.put(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_SERVER_REFERENCE, item.getServerReference());
        values.put(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_TITLE, item.getTitle());
        values.put(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_CREATION_TIME, item.getCreationTime().toString());
        values.put(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_LIKE_COUNT, item.getLikeCount());
        values.put(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_COVER, item.getCover());
        values.put(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_DESCRIPTION, item.getDescription());
        values.put(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_TAGS, item.getTags());
        values.put(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_USER_ID, item.getUserId());
        return db.insert(ArticleItemContract.ArticleItemEntry.TABLE_NAME, null, values);
    }

    /**
     * Matches on the local _id, not on article_id, and returns null when no row matches; the
     * cursor is closed on both paths before returning.
     */
    public static ArticleItem getArticleById(SQLiteDatabase db, int id) {
        Cursor c = db.query(ArticleItemContract.ArticleItemEntry.TABLE_NAME,
                projection,
                ArticleItemContract.ArticleItemEntry._ID + " = ? ",
                new String[] {
                        String.valueOf(id)
                },
                null,
                null,
                null);

        ArticleItem item =  null;
        // _id is unique, so at most one row can match and a single moveToNext is enough.
        if (c.moveToNext()) {
            item = new ArticleItem();
            item.setId(c.getInt(c.getColumnIndex(ArticleItemContract.ArticleItemEntry._ID)));
            item.setArticleId(c.getInt(c.getColumnIndex(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_ARTICLE_ID)));
            item.setTitle(c.getString(c.getColumnIndex(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_TITLE)));
            item.setServerReference(c.getString(c.getColumnIndex(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_SERVER_REFERENCE)));
            item.setCover(c.getString(c.getColumnIndex(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_COVER)));
            item.setLikeCount(c.getInt(c.getColumnIndex(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_LIKE_COUNT)));
            item.setTags(c.getString(c.getColumnIndex(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_TAGS)));
            item.setDescription(c.getString(c.getColumnIndex(ArticleItemContract.ArticleItemEntry.COLUMN_NAME_DESCRIPTION)));
        }
        c.close();
        return item;
    }
}
