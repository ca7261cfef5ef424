/*
 * Caches orders per account in the OrderHistory table. Every operation catches SQLite errors, logs
 * them through RemoteLogger under TAG, and returns false or null instead of throwing. Orders are
 * saved through DbUpdater.insertOrUpdate, keyed on the UNIQUE OrderId. They are read back either
 * as a cursor of all an account's orders, newest created first, or as one Order looked up by id.
 */
package com.teltarel.rxpharmacy.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Order;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

public class OrderHistoryDb {

    /**
     * Used as the tag on every RemoteLogger error from this class.
     */
    private static String TAG = "OrderHistoryDbOperations";

    /**
     * Create order history table.
     */
    public static boolean createOrderHistoryTable(final SQLiteDatabase db) {
        // Stays true unless the CREATE statement throws, for example when the table already
        // exists.
        boolean producedNoErrors = true;

        try {
            db.execSQL("CREATE TABLE OrderHistory (" +
                            "_id INTEGER PRIMARY KEY," +
                            "OrderId TEXT UNIQUE," +
                            "AccountId TEXT," +
                            "OrderStatusCode INTEGER," +
                            "OrderTotal DOUBLE," +
                            "CreatedDateMillis INTEGER DEFAULT 0," +
                            "UpdatedDateMillis INTEGER DEFAULT 0," +
                            "DeliveryMethodId INTEGER DEFAULT NULL," +
                            "PharmacyId TEXT," +
                            "PharmacyName TEXT," +
                            "PharmacyAddressJSON TEXT," +
                            "DeliveryAddressJSON TEXT," +
                            "ProfilesJSON TEXT" +
                            ")");
        } catch (SQLiteException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot create order history table");
            producedNoErrors = false;
        }

        return producedNoErrors;
    }

    /**
     * Delete all locally cached order history objects of the account.
     */
    public static boolean deleteOrderHistory(final SQLiteDatabase db, final Account account) {
        boolean producedNoErrors = true;

        if (account == null) {
            return false;
        }

        try {
            String accountId = account.getAccountId();

            if (TextUtils.isEmpty(accountId)) {
                return false;
            }

            // The result is true only when at least one row was deleted. An account with no cached
            // orders therefore returns false, the same as a null account or empty account id.
            return (db.delete(
                    "OrderHistory",
                    "AccountId = ?",
                    new String[]{accountId}) > 0);
        } catch (SQLException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot delete all order history objects");
            producedNoErrors = false;
        }

        return producedNoErrors;
    }

    /**
     * Drop order history tables.
     */
    public static boolean dropOrderHistoryTable(final SQLiteDatabase db) {
        boolean producedNoErrors = true;

        try {
            // IF EXISTS makes this succeed even when the table is missing, so it returns false
            // only on another SQLite error.
            db.execSQL("DROP TABLE IF EXISTS OrderHistory");
        } catch (SQLiteException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot drop order history tables");
            producedNoErrors = false;
        }

        return producedNoErrors;
    }

    /**
     * Get the cursor for order history cached by the current account.
     */
    public static Cursor getOrderHistoryCursor(final SQLiteDatabase db, final Account account) {
        Cursor cursor = null;

        if (account == null) {
            return null;
        }

        try {
            String accountId = account.getAccountId();

            if (TextUtils.isEmpty(accountId)) {
                return null;
            }

            // The caller must close this cursor. If the query throws, the error is logged and null
            // is returned, just as for a null account or empty id.
            cursor = db.query(
                    "OrderHistory",
                    null,
                    "AccountId = ?",
                    new String[]{accountId},
                    null,
                    null,
                    "CreatedDateMillis DESC");
        } catch (SQLException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot read list of order history objects");
        }

        return cursor;
    }

    public static Order getOrderHistory(final SQLiteDatabase db, final String orderId) {
        Order order = null;
        Cursor cursor = null;

        if (!TextUtils.isEmpty(orderId)) {
            try {
                cursor = db.query(
                        "OrderHistory",
                        null,
                        "OrderId = ?",
                        new String[]{orderId},
                        null,
                        null,
                        null);

                // OrderId is UNIQUE, so there is at most one row, and moveToFirst then positions
                // on it before the Order is built.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    order = new Order(cursor);
                }
            } catch (SQLException e) {
                RemoteLogger.getInstance().logError(TAG, "Cannot read order history object by orderId");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return order;
    }

    public static boolean saveOrderHistory(final SQLiteDatabase db, final Order order) {
        ContentValues values = null;

        if (order != null) {
            values = order.toContentValues();
        }

        // A null order, or a ContentValues of null from toContentValues, skips the write and
        // returns false.
        if (order != null && values != null) {
            try {
                // Returns insertOrUpdate's own boolean; a thrown SQLException is logged and turned
                // into false.
                return DbUpdater.insertOrUpdate(
                        db,
                        "OrderHistory",
                        values,
                        "OrderId = ?",
                        new String[]{order.orderId});
            } catch (SQLException e) {
                RemoteLogger.getInstance().logError(TAG, "Cannot create or update order history object");
                return false;
            }
        }

        return false;
    }

}
