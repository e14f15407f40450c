/*
 * Maps ClassifyType objects to and from classify_types rows. insert writes all columns but _id,
 * updateOrInsert asks getById whether the id exists and then inserts or updates, getById loads one
 * type or null, and getAllTypes returns every type ordered by ordinal. projection and sortOrder
 * are public static fields, so code elsewhere can read or reassign them and change what these
 * queries fetch.
 */
package com.nortavan.paifanandroid.data.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortavan.paifanandroid.data.contracts.ClassifyTypeContract;
import com.nortavan.paifanandroid.entities.ClassifyType;

import java.util.ArrayList;

public class ClassifyTypeRepository {
    public static String[] projection = {
            ClassifyTypeContract.ClassifyTypeEntry._ID, //0
            ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_NAME, //1
            ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_DESCRIPTION, //2
            ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_ORDINAL, //3
            ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_SERVER_REFERENCE, //4
    };
    /**
     * Ascending by ordinal; types stored with ordinals 2, 0, 1 are returned in the order 0, 1, 2.
     */
    public static String sortOrder = ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_ORDINAL;

    /**
     * The long row id from SQLite is cast to int, and the -1 of a failed insert stays -1.
     */
    public static int insert(SQLiteDatabase db, ClassifyType type) {
        ContentValues values = new ContentValues();
        values.put(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_NAME, type.getName());
        values.put(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_DESCRIPTION, type.getDescription());
        values.put(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_ORDINAL, type.getOrdinal());
        values.put(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_SERVER_REFERENCE, type.getServerReference());
        return (int) db.insert(ClassifyTypeContract.ClassifyTypeEntry.TABLE_NAME, null, values);
    }

    /**
     * Existence is checked by local _id through getById. If no row is found, insert stores the
     * type under a key SQLite chooses; otherwise the four data columns of that row are replaced.
     */
    public static void updateOrInsert(SQLiteDatabase db, ClassifyType type) {
        ClassifyType currentType = getById(db, type.getId());
        if (currentType == null) {
            insert(db, type);
        } else {
            ContentValues values = new ContentValues();
            values.put(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_NAME, type.getName());
            values.put(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_DESCRIPTION, type.getDescription());
            values.put(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_ORDINAL, type.getOrdinal());
            values.put(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_SERVER_REFERENCE, type.getServerReference());
            // The literal "_ID" matches the _id column because SQLite column names are
            // case-insensitive.
            db.update(ClassifyTypeContract.ClassifyTypeEntry.TABLE_NAME,
                    values,
                    "_ID = ? ",
                    new String[] {
                            String.valueOf(type.getId())
                    });
        }

    }

    /**
     * Returns null when no row has this _id; at most one row can match because _id is the primary
     * key, and the cursor is closed either way.
     */
    public static ClassifyType getById(SQLiteDatabase db, int id) {
        Cursor c = db.query(ClassifyTypeContract.ClassifyTypeEntry.TABLE_NAME,
                projection,
                ClassifyTypeContract.ClassifyTypeEntry._ID + " = ? ",
                new String[] {
                        String.valueOf(id)
                },
                null,
                null,
                null);

        ClassifyType type = null;
        if (c.moveToNext()) {
            type = new ClassifyType();
            type.setId(c.getInt(c.getColumnIndex(ClassifyTypeContract.ClassifyTypeEntry._ID)));
            type.setName(c.getString(c.getColumnIndex(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_NAME)));
            type.setServerReference(c.getString(c.getColumnIndex(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_SERVER_REFERENCE)));
            type.setDescription(c.getString(c.getColumnIndex(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_DESCRIPTION)));
            type.setOrdinal(c.getInt(c.getColumnIndex(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_ORDINAL)));
        }
        c.close();
        return type;
    }

    /**
     * A null selection and null arguments fetch every row; the result is a new list, empty when
     * the table has no rows.
     */
    public static ArrayList<ClassifyType> getAllTypes(SQLiteDatabase db) {
        Cursor c = db.query(
                ClassifyTypeContract.ClassifyTypeEntry.TABLE_NAME,
                projection, // The array of columns to return (pass null to get all)
                null, // The columns for the WHERE clause
                null, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );



        ArrayList<ClassifyType> items = new ArrayList<>();
        // Each row becomes a new ClassifyType, added in cursor order, which is the ordinal order
        // requested above.
        while (c.moveToNext()) {
            ClassifyType item = new ClassifyType();
            item.setId(c.getInt(c.getColumnIndex(ClassifyTypeContract.ClassifyTypeEntry._ID)));
            item.setName(c.getString(c.getColumnIndex(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_NAME)));
            item.setDescription(c.getString(c.getColumnIndex(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_DESCRIPTION)));
            item.setOrdinal(c.getInt(c.getColumnIndex(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_ORDINAL)));
            item.setServerReference(c.getString(c.getColumnIndex(ClassifyTypeContract.ClassifyTypeEntry.COLUMN_NAME_SERVER_REFERENCE)));
            items.add(item);


        }
        c.close();
        return items;
    }
}
