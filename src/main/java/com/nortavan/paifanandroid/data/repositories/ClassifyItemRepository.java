/*
 * Maps ClassifyItem objects to and from classify_items rows. insert writes every column except
 * _id, updateOrInsert first calls getById to choose between insert and an update by _id, getById
 * returns one item or null, and getByTypeId returns all items of one type ordered by ordinal. Each
 * query uses the shared projection and reads values by column name, and every method that opens a
 * cursor closes it before returning.
 */
package com.nortavan.paifanandroid.data.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortavan.paifanandroid.data.contracts.ClassifyItemContract;
import com.nortavan.paifanandroid.entities.ClassifyItem;

import java.util.ArrayList;

public class ClassifyItemRepository {
    private static String[] projection = {
            ClassifyItemContract.ClassifyItemEntry._ID, //0
            ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_TYPE_ID, //1
            ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_NAME,  //2
            ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_DESCRIPTION, //3
            ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_ORDINAL, //4
            ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_SERVER_REFERENCE, //5
            ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_PIC,// 6
    };
    /**
     * A bare column name sorts ascending, so items come back with the smallest ordinal first;
     * items with equal ordinals have no defined order among themselves.
     */
    private static String sortOrder = ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_ORDINAL;

    /**
     * Returns the new _id (the row id) or -1 on failure. No _id is written, so SQLite picks the
     * key and item.getId() plays no part here.
     */
    public static long insert(SQLiteDatabase db, ClassifyItem item) {
        ContentValues values = new ContentValues();
        values.put(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_NAME, item.getName());
        values.put(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_TYPE_ID, item.getTypeId());
        values.put(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_DESCRIPTION, item.getDescription());
        values.put(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_ORDINAL, item.getOrdinal());
        values.put(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_SERVER_REFERENCE, item.getServerReference());
        values.put(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_PIC, item.getPicture());
        return db.insert(ClassifyItemContract.ClassifyItemEntry.TABLE_NAME, null, values);
    }

    /**
     * Decides by local _id. When getById finds no row, the item goes through insert, which lets
     * SQLite choose the key; otherwise the six data columns of row item.getId() are overwritten.
     */
    public static void updateOrInsert(SQLiteDatabase db, ClassifyItem item) {
        ClassifyItem currentItem = getById(db, item.getId());
        if (currentItem == null) {
            insert(db, item);
        } else {
            ContentValues values = new ContentValues();
            values.put(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_NAME, item.getName());
            values.put(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_TYPE_ID, item.getTypeId());
            values.put(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_DESCRIPTION, item.getDescription());
            values.put(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_ORDINAL, item.getOrdinal());
            values.put(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_SERVER_REFERENCE, item.getServerReference());
            values.put(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_PIC, item.getPicture());
            // The id is bound as a string, and SQLite applies the column's integer affinity to it
            // before comparing, so "12" matches _id 12.
            db.update(ClassifyItemContract.ClassifyItemEntry.TABLE_NAME,
                    values,
                    ClassifyItemContract.ClassifyItemEntry._ID + " = ?",
                    new String[]{
                            String.valueOf(item.getId())
                    });
        }

    }

    /**
     * Returns null when no row has this _id; because _id is unique, only the first moveToNext is
     * needed to build the item.
     */
    public static ClassifyItem getById(SQLiteDatabase db, int id) {
        ClassifyItem item =  null;
        Cursor c = db.query(ClassifyItemContract.ClassifyItemEntry.TABLE_NAME,
                projection,
                ClassifyItemContract.ClassifyItemEntry._ID + " = ? ",
                new String[] {
                        String.valueOf(id)
                },
                null,
                null,
                null);

        if (c.moveToNext()) {
            item = new ClassifyItem();
            item.setId(c.getInt(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry._ID)));
            item.setTypeId(c.getInt(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_TYPE_ID)));
            item.setName(c.getString(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_NAME)));
            item.setPicture(c.getString(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_PIC)));
            item.setDescription(c.getString(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_DESCRIPTION)));
            item.setServerReference(c.getString(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_SERVER_REFERENCE)));
            item.setOrdinal(c.getInt(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_ORDINAL)));
            // The cursor is closed in each branch before the single return, so it does not stay
            // open on either path.
            c.close();
        } else {
            c.close();
        }
        return item;
    }

    /**
     * Returns every item whose type_id equals typeId, ordered by ordinal; an unknown typeId gives
     * an empty list, never null. For example, items with ordinals 3, 1, 2 come back as 1, 2, 3.
     */
    public static ArrayList<ClassifyItem> getByTypeId(SQLiteDatabase db, int typeId) {
        Cursor c = db.query(
                ClassifyItemContract.ClassifyItemEntry.TABLE_NAME,
                projection, // The array of columns to return (pass null to get all)
                ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_TYPE_ID + "= ? ", // The columns for the WHERE clause
                new String[]{
                        String.valueOf(typeId)
                }, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );

        ArrayList<ClassifyItem> items = new ArrayList<>();
        // moveToNext starts before the first row, so this loop visits each row once and stops
        // after the last.
        while (c.moveToNext()) {
            ClassifyItem item = new ClassifyItem();
            item.setId(c.getInt(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry._ID)));
            item.setTypeId(c.getInt(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_TYPE_ID)));
            item.setName(c.getString(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_NAME)));
            item.setDescription(c.getString(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_DESCRIPTION)));
            item.setOrdinal(c.getInt(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_ORDINAL)));
            item.setServerReference(c.getString(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_SERVER_REFERENCE)));
            item.setPicture(c.getString(c.getColumnIndex(ClassifyItemContract.ClassifyItemEntry.COLUMN_NAME_PIC)));
            items.add(item);
        }
        c.close();
        return items;
    }
}
