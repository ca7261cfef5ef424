/*
 * Loads the stored pharmacy's promotions, reloading when notifyPromotionListChanged posts to
 * PROMOTION_LIST_URI.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.data.Promotion;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;

import java.util.ArrayList;

public class PromotionListLoader extends ContentUriLoader<ArrayList<Promotion>> {

	private static final Uri PROMOTION_LIST_URI =
			Uri.parse("content://com.teltarel.medicap.loader/promotion_list");

	/**
	 * Notify that the promotion list has changed
	 * @param context An application context
	 */
	public static void notifyPromotionListChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(PROMOTION_LIST_URI, null);
	}

	public PromotionListLoader(Context context) {
		super(context);
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return PROMOTION_LIST_URI;
	}

	@Override
	public ArrayList<Promotion> loadInBackground() {

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		PharmacyInfo pharmacyInfo = PharmacyDb.getPharmacy(db);
		if (pharmacyInfo == null) {
			// No pharmacy gives null rather than an empty list, so callers must handle null; since
			// a null result is never cached, every start queries again until a pharmacy exists.
			return null;
		}

		// The list from getPromotions is returned unchanged, so whether it can be empty or null is
		// decided by PharmacyDb.
		ArrayList<Promotion> promotions = PharmacyDb.getPromotions(db, pharmacyInfo);

		return promotions;
	}
}
