/*
 * Applies the stored pharmacy's primary and title colors to the shared ThemeColors instance as a
 * side effect of loading; the loader itself delivers null on every path. It reloads when
 * notifyColorChanged posts to COLOR_URI.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;

public class ColorLoader extends ContentUriLoader<Void> {

	private static final Uri COLOR_URI =
			Uri.parse("content://com.teltarel.medicap.loader/color");

	/**
	 * Notify that the color has changed
	 * @param context An application context
	 */
	public static void notifyColorChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(COLOR_URI, null);
	}

	public ColorLoader(Context context) {
		super(context);
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return COLOR_URI;
	}

	@Override
	public Void loadInBackground() {

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		PharmacyInfo pharmacyInfo = PharmacyDb.getPharmacy(db);
		// With no stored pharmacy the current theme colors are left as they are.
		if (pharmacyInfo == null) {
			return null;
		}

		ThemeColors colors = ThemeColors.getInstance();
		colors.setPrimaryColor(pharmacyInfo.getPrimaryColor());
		colors.setTitleColor(pharmacyInfo.getTitleColor());

		// Because the delivered result is null, ContentUriLoader never caches one, so each
		// onStartLoading forces a fresh load and reapplies the colors.
		return null;
	}
}
