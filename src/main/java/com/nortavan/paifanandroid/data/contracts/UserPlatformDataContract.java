/*
 * Names the user_platform_data table and its columns for NortaVanDbHelper and
 * UserPlatformDataRepository, which looks a row up by user_id and platform_id before each write.
 */
package com.nortavan.paifanandroid.data.contracts;

import android.provider.BaseColumns;

public class UserPlatformDataContract {
    public UserPlatformDataContract(){}

    /**
     * The _ID from BaseColumns is the key insertOrUpdate uses when it updates an existing row.
     */
    public abstract class UserPlatformEntry implements BaseColumns {

        public static final String TABLE_NAME = "user_platform_data";
        /**
         * 用户 ID
         */
        public static final String COLUMN_NAME_USER_ID = "user_id";
        /**
         * 第三方平台登录ID
         */
        public static final String COLUMN_NAME_UNION_ID = "union_id";
        /**
         * 平台ID
         */
        public static final String COLUMN_NAME_PLATFORM_ID = "platform_id";
        /**
         * 第三方平台Token
         */
        public static final String COLUMN_NAME_TOKEN = "token";
        /**
         * 第三方平台 refresh Token
         */
        public static final String COLUMN_NAME_REFRESH_TOKEN = "refresh_token";
        /**
         * 上次刷新 Token 的时间
         */
        public static final String COLUMN_NAME_LAST_REFRESH_TIME= "last_refresh_time";

    }
}
