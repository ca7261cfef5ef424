package com.teltarel.rxpharmacy.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keyed writes for the table helpers: the rows matching the where clause are updated, and the
 * values are inserted as a new row when none match.
 */
public class DbUpdater {

    /**
     * Columns left out of the values keep their stored value on update and their default on
     * insert. Returns false when the insert fails.
     */
    public static boolean insertOrUpdate(SQLiteDatabase db, String table, ContentValues values,
                                         String where, String[] args) {
        // Every matching row is updated, not only one.
        if (db.update(table, values, where, args) > 0) {
            return true;
        }
        // The where clause is not applied here, so values must include the key columns or later
        // updates will not find the row.
        return (db.insert(table, null, values) != -1);
    }

}
