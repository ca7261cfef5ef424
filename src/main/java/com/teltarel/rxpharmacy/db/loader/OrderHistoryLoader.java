/*
 * Returns a cursor over the stored account's order history, reloading when
 * notifyOrderHistoryChanged posts to ORDER_HISTORY_URI. Unlike the list loaders that use
 * CursorLoaderBase, the cursor here is simply the ContentUriLoader result.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.db.OrderHistoryDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;

public class OrderHistoryLoader extends ContentUriLoader<Cursor> {

	private static final Uri ORDER_HISTORY_URI =
			Uri.parse("content://com.teltarel.medicap.loader/orderHistory");

	/**
	 * Notify that the order history has changed
	 * @param context An application context
	 */
	public static void notifyOrderHistoryChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(ORDER_HISTORY_URI, null);
	}

	public OrderHistoryLoader(Context context) {
		super(context);
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return ORDER_HISTORY_URI;
	}

	@Override
	public Cursor loadInBackground() {

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Account account = RxQueries.queryAccount(db);
		// The account is read on each load, so the cursor reflects whichever account is stored at
		// the time of the reload.
		return OrderHistoryDb.getOrderHistoryCursor(db, account);
	}
}
