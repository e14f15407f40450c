/*
 * Names the user_data table and its columns for NortaVanDbHelper and UserDataRepository; the
 * logged-in user is whichever row UserDataRepository.getLoginUser finds with a non-null token.
 */
package com.nortavan.paifanandroid.data.contracts;

import android.provider.BaseColumns;

public class UserDataContract {
    public UserDataContract(){}

    public abstract class UserDataEntry implements BaseColumns {
        public static final String TABLE_NAME = "user_data";
        /**
         * 用户ID
         */
        public static final String COLUMN_NAME_USER_ID = "user_id";
        /**
         * 用户名
         */
        public static final String COLUMN_NAME_USER_NAME = "user_name";
        /**
         * nick_name and avatar are TEXT columns written by both insert and update in
         * UserDataRepository.
         */
        public static final String COLUMN_NAME_NICK_NAME = "nick_name";

        /**
         * 用户的登录信息
         */
        public static final String COLUMN_NAME_TOKEN = "token";
        /**
         * 用户是否激活的标志
         */
        public static final String COLUMN_NAME_ACTIVE = "active";
        /**
         * 用户的创建时间
         */
        public static final String COLUMN_NAME_CREATION_TIME = "creation_time";
        /**
         * 服务器端的文档引用
         */
        public static final String COLUMN_NAME_SERVER_REFERENCE = "server_reference";
        public static final String COLUMN_NAME_AVATAR = "avatar";

    }
}
