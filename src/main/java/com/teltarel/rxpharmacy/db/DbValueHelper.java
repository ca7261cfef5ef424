/*
 * Moves nullable Java values into ContentValues and reads typed columns from a Cursor by column
 * name. The put helpers leave the key out on null or empty text, and each get helper looks up the
 * column index on every call.
 */
package com.teltarel.rxpharmacy.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

public class DbValueHelper {

    /**
     * Leaving the key out on null means an update keeps the stored column value and an insert
     * falls back to the column default.
     */
    public static void putBoolean(ContentValues values, String key, Boolean value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putDouble(ContentValues values, String key, Double value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putInteger(ContentValues values, String key, Integer value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putLong(ContentValues values, String key, Long value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * Convenience function to avoid overwriting values with empty strings or nulls.
     */
    public static void putNonEmptyString(ContentValues values, String key, String value) {
        // isEmpty is true for both null and the empty string, but a string of spaces is still
        // stored.
        if (!TextUtils.isEmpty(value)) {
            values.put(key, value);
        }
    }

    /**
     * Only a stored 1 reads as true; 0 or any other integer reads as false.
     */
    public static boolean getBoolean(Cursor cursor, String column) {
        return (cursor.getInt(cursor.getColumnIndex(column)) == 1);
    }

    public static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndex(column));
    }

    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    /**
     * Checking isNull first returns a SQL NULL as null instead of an int, so it stays distinct
     * from a stored 0.
     */
    public static Integer getNullableInt(Cursor cursor, String column) {
        final int columnIndex = cursor.getColumnIndex(column);

        if (cursor.isNull(columnIndex)) {
            return null;
        }
        else {
            return cursor.getInt(columnIndex);
        }
    }

    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

}
