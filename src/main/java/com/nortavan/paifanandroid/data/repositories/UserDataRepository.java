/*
 * Keeps the logged-in user in the user_data table. getLoginUser returns the first row with a
 * non-null token, updateLoginUser uses it to choose between inserting a new row and updating that
 * row with the new token, and deleteLoginUser empties the table. Creation time is stored as epoch
 * milliseconds and turned back into a Date by getUsers, which also closes the cursor it is given.
 */
package com.nortavan.paifanandroid.data.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortavan.paifanandroid.data.contracts.UserDataContract;
import com.nortavan.paifanandroid.entities.UserData;

import java.util.ArrayList;
import java.util.Date;

public final class UserDataRepository {
    public static String[] projection = {
            UserDataContract.UserDataEntry._ID, //0
            UserDataContract.UserDataEntry.COLUMN_NAME_USER_ID, //1
            UserDataContract.UserDataEntry.COLUMN_NAME_USER_NAME, //2
            UserDataContract.UserDataEntry.COLUMN_NAME_ACTIVE, //3
            UserDataContract.UserDataEntry.COLUMN_NAME_SERVER_REFERENCE, //4
            UserDataContract.UserDataEntry.COLUMN_NAME_AVATAR, //5
            UserDataContract.UserDataEntry.COLUMN_NAME_CREATION_TIME, //6
            UserDataContract.UserDataEntry.COLUMN_NAME_TOKEN, //7
            UserDataContract.UserDataEntry.COLUMN_NAME_NICK_NAME, //8
    };

    /**
     * Writes all columns but _id and returns the new row id cast to int, or -1 on failure;
     * creation_time is left out, and so stays NULL, when the user has no creation time.
     */
    public static int insert(SQLiteDatabase db, UserData user) {
        ContentValues values = new ContentValues();
        values.put(UserDataContract.UserDataEntry.COLUMN_NAME_USER_ID, user.getUserId());
        values.put(UserDataContract.UserDataEntry.COLUMN_NAME_USER_NAME, user.getUserName());
        values.put(UserDataContract.UserDataEntry.COLUMN_NAME_AVATAR, user.getAvatar());
        values.put(UserDataContract.UserDataEntry.COLUMN_NAME_ACTIVE, user.isActive());
        values.put(UserDataContract.UserDataEntry.COLUMN_NAME_SERVER_REFERENCE, user.getServerReference());
        values.put(UserDataContract.UserDataEntry.COLUMN_NAME_NICK_NAME, user.getNickName());
        if (user.getCreationTime() != null) {
            values.put(UserDataContract.UserDataEntry.COLUMN_NAME_CREATION_TIME, user.getCreationTime().getTime());
        }
        values.put(UserDataContract.UserDataEntry.COLUMN_NAME_TOKEN, user.getToken());
        return (int) db.insert(UserDataContract.UserDataEntry.TABLE_NAME, null, values);
    }

    /**
     * Skips a null user or an id of 0 or less; rows inserted here get positive _id values from
     * SQLite. user_id is not written, so its stored value is kept, and creation_time is kept too
     * when the new value is null.
     */
    public static void update(SQLiteDatabase db, UserData user) {
        if (user != null && user.getId() > 0) {
            ContentValues values = new ContentValues();
            values.put(UserDataContract.UserDataEntry.COLUMN_NAME_USER_NAME, user.getUserName());
            values.put(UserDataContract.UserDataEntry.COLUMN_NAME_AVATAR, user.getAvatar());
            // active is stored as 1 or 0, which getUsers turns back into true and false.
            values.put(UserDataContract.UserDataEntry.COLUMN_NAME_ACTIVE, user.isActive() ? 1 : 0);
            values.put(UserDataContract.UserDataEntry.COLUMN_NAME_SERVER_REFERENCE, user.getServerReference());
            if (user.getCreationTime() != null) {
                values.put(UserDataContract.UserDataEntry.COLUMN_NAME_CREATION_TIME, user.getCreationTime().getTime());
            }
            values.put(UserDataContract.UserDataEntry.COLUMN_NAME_TOKEN, user.getToken());
            values.put(UserDataContract.UserDataEntry.COLUMN_NAME_NICK_NAME, user.getNickName());
            String where = UserDataContract.UserDataEntry._ID + " = ? ";
            String[] whereArgs = new String[] {
                    String.valueOf(user.getId())
            };
            db.update(
                    UserDataContract.UserDataEntry.TABLE_NAME,
                    values,
                    where,
                    whereArgs
            );
        }
    }

    /**
     * Builds one UserData per remaining row and closes the cursor, so callers must not use it
     * afterwards. Any nonzero active reads as true. A NULL creation_time becomes new Date(0); a
     * stored value of 1000 is parsed from its text form into a Date one second after the epoch.
     */
    private static ArrayList<UserData> getUsers(Cursor c) {
        ArrayList<UserData> users = new ArrayList<>();
        while (c.moveToNext()) {
            UserData user = new UserData();

            user.setId(c.getInt(c.getColumnIndex(UserDataContract.UserDataEntry._ID)));
            user.setUserId(c.getInt(c.getColumnIndex(UserDataContract.UserDataEntry.COLUMN_NAME_USER_ID)));
            user.setUserName(c.getString(c.getColumnIndex(UserDataContract.UserDataEntry.COLUMN_NAME_USER_NAME)));
            user.setActive(c.getInt(c.getColumnIndex(UserDataContract.UserDataEntry.COLUMN_NAME_ACTIVE)) == 0 ? false : true);
            user.setAvatar(c.getString(c.getColumnIndex(UserDataContract.UserDataEntry.COLUMN_NAME_AVATAR)));
            if (! c.isNull(c.getColumnIndex(UserDataContract.UserDataEntry.COLUMN_NAME_CREATION_TIME))) {
                user.setCreationTime(new Date(Long.parseLong(c.getString(c.getColumnIndex(UserDataContract.UserDataEntry.COLUMN_NAME_CREATION_TIME)))));
            } else {
                user.setCreationTime(new Date(0));
            }
            user.setServerReference(c.getString(c.getColumnIndex(UserDataContract.UserDataEntry.COLUMN_NAME_SERVER_REFERENCE)));
            user.setToken(c.getString(c.getColumnIndex(UserDataContract.UserDataEntry.COLUMN_NAME_TOKEN)));
            user.setNickName(c.getString(c.getColumnIndex(UserDataContract.UserDataEntry.COLUMN_NAME_NICK_NAME)));
            users.add(user);
        }
        c.close();
        return users;
    }

    /**
     * A where clause of "1" is true for every row, so all user rows are removed, not only the
     * logged-in one.
     */
    public static void deleteLoginUser(SQLiteDatabase db) {
        db.delete(
                UserDataContract.UserDataEntry.TABLE_NAME,
                "1",
                null
        );
    }

    /**
     * Reads through readableDb and writes through writableDb. When no row has a token the user is
     * inserted with the token; otherwise the user takes the existing row's _id so update
     * overwrites that row instead of adding another.
     */
    public static void updateLoginUser(SQLiteDatabase writableDb, SQLiteDatabase readableDb, UserData user, String token) {
        UserData elem = getLoginUser(readableDb);
        if (elem == null) {
            user.setToken(token);
            insert(writableDb, user);
        } else {
            user.setId(elem.getId());
            user.setToken(token);
            update(writableDb, user);
        }
    }

    /**
     * Uses the query overload whose last argument is a limit, set to "1", so at most one row with
     * a non-null token is read; with no order clause, which row that is among several is not
     * defined. Returns null when no row has a token.
     */
    public static UserData getLoginUser(SQLiteDatabase db){
         Cursor c = db.query(
                UserDataContract.UserDataEntry.TABLE_NAME,
                projection,
                "token IS NOT NULL ",
                null,
                 null,
                 null,
                 null,
                 "1"
        );

        ArrayList<UserData> users = UserDataRepository.getUsers(c);
        UserData elem = users.size() == 0 ? null : users.get(0);
        return elem;
    }
}
