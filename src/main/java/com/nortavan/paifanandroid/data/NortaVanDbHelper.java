/*
 * Defines the app's local SQLite schema and creates it through SQLiteOpenHelper. Six CREATE TABLE
 * statements are built once as string constants by joining the column names from the contract
 * classes with type suffixes and separators. When the database file has no schema yet, the
 * framework calls onCreate on first open, which runs the statements in order. Each table gets an
 * _id INTEGER PRIMARY KEY, so the row id an insert returns is that key. The repository classes
 * take an SQLiteDatabase and use the same contract names, so their queries match these columns.
 */
package com.nortavan.paifanandroid.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nortavan.paifanandroid.data.contracts.ArticleItemContract;
import com.nortavan.paifanandroid.data.contracts.ClassifyItemContract;
import com.nortavan.paifanandroid.data.contracts.ClassifyTypeContract;
import com.nortavan.paifanandroid.data.contracts.MyArticleContract;
import com.nortavan.paifanandroid.data.contracts.UserDataContract;
import com.nortavan.paifanandroid.data.contracts.UserPlatformDataContract;

public class NortaVanDbHelper extends SQLiteOpenHelper {

    /**
     * 本地数据库的名字
     */
    private static final String DB_NAME = "NortaVan.db";
    /**
     * 本地数据库的版本
     */
    private static final int DB_VERSION = 1;
    /**
     * Each type suffix starts with a space so that name plus suffix reads as a column definition;
     * for example "ordinal" + INTEGER_TYPE + COMMA_SEP gives "ordinal INTEGER,".
     */
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * Yields CREATE TABLE classify_types (_id INTEGER PRIMARY KEY,ordinal INTEGER,name
     * TEXT,description TEXT,server_reference TEXT ). The last column takes no COMMA_SEP because a
     * trailing comma before the closing parenthesis is an SQL syntax error.
     */
    private static final String SQL_CREATE_CLASSIFY_TYPES_ENTRIES = "CREATE TABLE " + ClassifyTypeContract.ClassifyTypeEntry.TABLE_NAME + " (" +
            ClassifyTypeContract.ClassifyTypeEntry._ID + " INTEGER PRIMARY KEY," +
            ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_ORDINAL + INTEGER_TYPE + COMMA_SEP +
            ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
            ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
            ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_SERVER_REFERENCE + TEXT_TYPE +
            " )";

    /**
     * ClassifyItemRepository.getByTypeId selects items by type_id. No foreign key is declared, so
     * SQLite accepts any integer there without checking classify_types.
     */
    private static final String SQL_CREATE_CLASSIFY_ITEMS_ENTRIES = "CREATE TABLE " + ClassifyItemContract.ClassifyItemEntry.TABLE_NAME + " (" +
            ClassifyItemContract.ClassifyItemEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
            ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_TYPE_ID + INTEGER_TYPE + COMMA_SEP +
            ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_ORDINAL + INTEGER_TYPE + COMMA_SEP +
            ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
            ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
            ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_SERVER_REFERENCE + TEXT_TYPE + COMMA_SEP +
            ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_PIC + TEXT_TYPE +
            " )";

    /**
     * creation_time has TEXT affinity, so the millisecond long that UserDataRepository writes is
     * kept as digit text, which getUsers parses back with Long.parseLong; active holds 0 or 1.
     */
    private static final String SQL_CREATE_USER_DATA_ENTRIES = "CREATE TABLE " + UserDataContract.UserDataEntry.TABLE_NAME + " (" +
            UserDataContract.UserDataEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
            UserDataContract.UserDataEntry.COLUMN_NAME_USER_ID + INTEGER_TYPE + COMMA_SEP +
            UserDataContract.UserDataEntry.COLUMN_NAME_USER_NAME + TEXT_TYPE + COMMA_SEP +
            UserDataContract.UserDataEntry.COLUMN_NAME_TOKEN + TEXT_TYPE + COMMA_SEP +
            UserDataContract.UserDataEntry.COLUMN_NAME_ACTIVE + INTEGER_TYPE + COMMA_SEP +
            UserDataContract.UserDataEntry.COLUMN_NAME_CREATION_TIME + TEXT_TYPE + COMMA_SEP+
            UserDataContract.UserDataEntry.COLUMN_NAME_SERVER_REFERENCE + TEXT_TYPE + COMMA_SEP+
            UserDataContract.UserDataEntry.COLUMN_NAME_NICK_NAME + TEXT_TYPE + COMMA_SEP+
            UserDataContract.UserDataEntry.COLUMN_NAME_AVATAR + TEXT_TYPE +
            " )";

    /**
     * Here and in the next two statements the primary key is followed by ", " instead of
     * COMMA_SEP; the extra space has no effect in SQL. creation_time receives the toString() text
     * of the item's creation time.
     */
    private static final String SQL_CREATE_ARTICLE_DATA_ENTRIES = "CREATE TABLE " + ArticleItemContract.ArticleItemEntry.TABLE_NAME + " (" +
            ArticleItemContract.ArticleItemEntry._ID + " INTEGER PRIMARY KEY, " +
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_ARTICLE_ID + INTEGER_TYPE + COMMA_SEP +
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_USER_ID + INTEGER_TYPE + COMMA_SEP +
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_COVER + TEXT_TYPE + COMMA_SEP +
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_CREATION_TIME + TEXT_TYPE + COMMA_SEP +
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_TAGS + TEXT_TYPE + COMMA_SEP +
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_LIKE_COUNT + INTEGER_TYPE + COMMA_SEP +
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
            ArticleItemContract.ArticleItemEntry.COLUMN_NAME_SERVER_REFERENCE + TEXT_TYPE +
            " ) ";

    /**
     * UserPlatformDataRepository.insertOrUpdate looks a row up by user_id and platform_id before
     * writing; the schema itself declares no UNIQUE constraint on that pair.
     */
    private static final String SQL_CREATE_USER_PLATFORM_DATA_ENTRIES = "CREATE TABLE " + UserPlatformDataContract.UserPlatformEntry.TABLE_NAME + " (" +
            UserPlatformDataContract.UserPlatformEntry._ID + " INTEGER PRIMARY KEY, " +
            UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_USER_ID + INTEGER_TYPE + COMMA_SEP +
            UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_UNION_ID + INTEGER_TYPE + COMMA_SEP +
            UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_PLATFORM_ID + INTEGER_TYPE + COMMA_SEP +
            UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_TOKEN + TEXT_TYPE + COMMA_SEP +
            UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_REFRESH_TOKEN + TEXT_TYPE + COMMA_SEP +
            UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_LAST_REFRESH_TIME + INTEGER_TYPE +
            " ) ";

    /**
     * type holds one of the MyArticleEntry TYPE_ codes and ordinal the position of the article
     * within that type's list, as MyArticleRepository writes them.
     */
    private static final String SQL_CREATE_MY_ARTICLE_ENTRIES = "CREATE TABLE " + MyArticleContract.MyArticleEntry.TABLE_NAME + " (" +
            MyArticleContract.MyArticleEntry._ID + " INTEGER PRIMARY KEY, " +
            MyArticleContract.MyArticleEntry.COLUMN_NAME_ARTICLE__ID + INTEGER_TYPE + COMMA_SEP +
            MyArticleContract.MyArticleEntry.COLUMN_NAME_TYPE + INTEGER_TYPE + COMMA_SEP +
            MyArticleContract.MyArticleEntry.COLUMN_NAME_ORDINAL + INTEGER_TYPE +
            " ) ";

    /**
     * Passes a null CursorFactory so default cursors are used. DB_VERSION is stored in the file,
     * and a higher value on a later open makes the framework call onUpgrade instead of onCreate.
     */
    public NortaVanDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Called by the framework only when the database has no schema yet, inside the framework's own
     * transaction, so a statement that fails leaves no partial schema behind; editing these
     * strings alone does not change an existing database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_CLASSIFY_TYPES_ENTRIES);
        db.execSQL(SQL_CREATE_CLASSIFY_ITEMS_ENTRIES);
        db.execSQL(SQL_CREATE_USER_DATA_ENTRIES);
        db.execSQL(SQL_CREATE_ARTICLE_DATA_ENTRIES);
        db.execSQL(SQL_CREATE_USER_PLATFORM_DATA_ENTRIES);
        db.execSQL(SQL_CREATE_MY_ARTICLE_ENTRIES);
    }

    /**
     * Runs when DB_VERSION is higher than the version stored in the file; with this empty body the
     * existing tables and rows stay as they are and only the stored version is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
