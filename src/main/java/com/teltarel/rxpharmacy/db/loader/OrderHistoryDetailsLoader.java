/*
 * Loads one order from the order history by the id fixed at construction, reloading when
 * notifyOrderHistoryDetailsChanged posts to ORDER_HISTORY_DETAILS_URI.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.Order;
import com.teltarel.rxpharmacy.db.OrderHistoryDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;

public class OrderHistoryDetailsLoader extends ContentUriLoader<Order> {

	/**
	 * The uri carries no order id, so one notification reloads every open details loader whatever
	 * order it shows.
	 */
	private static final Uri ORDER_HISTORY_DETAILS_URI =
			Uri.parse("content://com.teltarel.medicap.loader/orderHistoryDetails");

	/* Fields */

	private final String orderId;

	/**
	 * Notify that the order history details have changed
	 * @param context An application context
	 */
	public static void notifyOrderHistoryDetailsChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(ORDER_HISTORY_DETAILS_URI, null);
	}

	public OrderHistoryDetailsLoader(Context context, String orderId) {
		super(context);

		this.orderId = orderId;
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return ORDER_HISTORY_DETAILS_URI;
	}

	@Override
	public Order loadInBackground() {

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// A null order is not cached by ContentUriLoader, so each start forces a new query until
		// an order is found.
		return OrderHistoryDb.getOrderHistory(db, orderId);
	}
}
