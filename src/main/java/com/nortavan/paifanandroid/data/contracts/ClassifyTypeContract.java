/*
 * Names the classify_types table and its columns for NortaVanDbHelper and ClassifyTypeRepository;
 * _ID comes from BaseColumns, and ordinal is the column ClassifyTypeRepository sorts by.
 */
package com.nortavan.paifanandroid.data.contracts;

import android.provider.BaseColumns;

public final class ClassifyTypeContract {
    public ClassifyTypeContract(){}

    public static abstract class ClassifyTypeEntry implements BaseColumns  {
        public static final String TABLE_NAME = "classify_types";
        public static final String COLUMN_NAME_ORDINAL = "ordinal";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_SERVER_REFERENCE = "server_reference";
    }
}
