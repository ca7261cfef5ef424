/*
 * Builds a CouponList holding the stored pharmacy's properties, reloading when notifyCouponChanged
 * posts to COUPON_URI.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.CouponList;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;

public class CouponLoader extends ContentUriLoader<CouponList> {

	private static final Uri COUPON_URI =
			Uri.parse("content://com.teltarel.medicap.loader/coupon");

	/**
	 * Notify that the coupon list has changed
	 * @param context An application context
	 */
	public static void notifyCouponChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(COUPON_URI, null);
	}

	public CouponLoader(Context context) {
		super(context);
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return COUPON_URI;
	}

	@Override
	public CouponList loadInBackground() {

		CouponList coupons = new CouponList();

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		PharmacyInfo pharmacyInfo = PharmacyDb.getPharmacy(db);
		// With no stored pharmacy an empty CouponList is returned, not null, so ContentUriLoader
		// caches it and later starts redeliver it instead of forcing a new load each time.
		if (pharmacyInfo == null) {
			return coupons;
		}

		coupons.setPharmacyProperties(PharmacyDb.getPharmacyProperties(db, pharmacyInfo));

		return coupons;
	}
}
