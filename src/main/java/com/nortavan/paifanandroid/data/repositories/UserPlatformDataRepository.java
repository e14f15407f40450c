/*
 * Stores platform login data per user and platform in user_platform_data. insertOrUpdate builds
 * the column values, asks getByUserIdAndPlatformId whether a row for that user and platform pair
 * exists, then inserts a new row or updates that row by its _id; the lookup returns the first
 * matching row or null.
 */
package com.nortavan.paifanandroid.data.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortavan.paifanandroid.data.contracts.UserPlatformDataContract;
import com.nortavan.paifanandroid.entities.UserPlatformData;

public class UserPlatformDataRepository {
    public static String[] projection = {
            UserPlatformDataContract.UserPlatformEntry._ID,
            UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_USER_ID,
            UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_UNION_ID,
            UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_PLATFORM_ID,
            UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_TOKEN,
            UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_REFRESH_TOKEN,
            UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_LAST_REFRESH_TIME
    };

    /**
     * The return value tells the paths apart: the new row id, or -1 if the insert fails, after an
     * insert, and 0 after an update, because id keeps its initial value on that branch. The same
     * values, user_id and platform_id included, are written on both paths.
     */
    public static int insertOrUpdate(SQLiteDatabase db, UserPlatformData platformData) {
        ContentValues values = new ContentValues();
        values.put(UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_USER_ID, platformData.getUserId());
        values.put(UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_UNION_ID, platformData.getUnionId());
        values.put(UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_PLATFORM_ID, platformData.getPlatformId());
        values.put(UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_TOKEN, platformData.getToken());
        values.put(UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_REFRESH_TOKEN, platformData.getRefreshToken());
        values.put(UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_LAST_REFRESH_TIME, platformData.getLastRefreshTime());

        // Matching on both ids lets one user hold a separate row per platform; user 5 with
        // platforms 1 and 2 gets two rows.
        UserPlatformData currentItem = getByUserIdAndPlatformId(db, platformData.getUserId(), platformData.getPlatformId());

        int id = 0;
        if (currentItem == null) {
            id = (int) db.insert(UserPlatformDataContract.UserPlatformEntry.TABLE_NAME, null, values);
        } else {
            db.update(
                    UserPlatformDataContract.UserPlatformEntry.TABLE_NAME,
                    values,
                    UserPlatformDataContract.UserPlatformEntry._ID + " = ? ",
                    new String[] {
                            String.valueOf(currentItem.getId())
                    }
            );
        }
        return id;
    }

    /**
     * Filters on user_id and platform_id with limit "1", so the loop below runs at most once;
     * returns null when no row matches and closes the cursor before returning.
     */
    public static UserPlatformData getByUserIdAndPlatformId(SQLiteDatabase db, int userId, int platformId) {
        Cursor c = db.query(
                UserPlatformDataContract.UserPlatformEntry.TABLE_NAME,
                projection,
                UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_USER_ID +" = ?  AND "
                        + UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_PLATFORM_ID + " = ? ",
                new String[] {
                        String.valueOf(userId),
                        String.valueOf(platformId)
                },
                null,
                null,
                null,
                "1"
        );

        UserPlatformData data = null;
        while (c.moveToNext()) {
            data = new UserPlatformData();
            data.setId(c.getInt(c.getColumnIndex(UserPlatformDataContract.UserPlatformEntry._ID)));
            data.setUserId(c.getInt(c.getColumnIndex(UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_USER_ID)));
            data.setPlatformId(c.getInt(c.getColumnIndex(UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_PLATFORM_ID)));
            data.setToken(c.getString(c.getColumnIndex(UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_TOKEN)));
            data.setRefreshToken(c.getString(c.getColumnIndex(UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_REFRESH_TOKEN)));
            data.setUnionId(c.getString(c.getColumnIndex(UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_UNION_ID)));
            data.setLastRefreshTime(c.getLong(c.getColumnIndex(UserPlatformDataContract.UserPlatformEntry.COLUMN_NAME_LAST_REFRESH_TIME)));
        }
        c.close();
        return data;
    }
}
