/*
 * Names the classify_items table and its columns, shared by the CREATE statement in
 * NortaVanDbHelper and by ClassifyItemRepository; _ID comes from BaseColumns.
 */
package com.nortavan.paifanandroid.data.contracts;

import android.provider.BaseColumns;

public class ClassifyItemContract {
    public ClassifyItemContract(){}

    public abstract class ClassifyItemEntry implements BaseColumns  {
        public static final String TABLE_NAME = "classify_items";
        public static final String COLUMN_NAME_ORDINAL = "ordinal";
        public static final String COLUMN_NAME_NAME = "name";
        /**
         * ClassifyItemRepository.getByTypeId selects items by this column.
         */
        public static final String COLUMN_NAME_TYPE_ID = "type_id";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_SERVER_REFERENCE = "server_reference";
        public static final String COLUMN_NAME_PIC = "picture";
    }
}
