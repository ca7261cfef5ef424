/*
 * Loads the stored account on a background thread and reloads it whenever notifyAccountChanged
 * posts a change to ACCOUNT_URI. ContentUriLoader registers an observer on that uri when loading
 * first starts, and caches the delivered account so later starts redeliver it without querying.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;

/**
 * Loads the stored account
 */
public class AccountLoader extends ContentUriLoader<Account> {

	/**
	 * The observer is registered on this exact uri without descendants, so only notifications to
	 * this same string trigger a reload.
	 */
	private static final Uri ACCOUNT_URI =
			Uri.parse("content://com.teltarel.medicap.loader/account");

	/**
	 * Notify that the account has changed
	 * @param context An application context
	 */
	public static void notifyAccountChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(ACCOUNT_URI, null);
	}

	public AccountLoader(Context context) {
		super(context);
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return ACCOUNT_URI;
	}

	@Override
	public Account loadInBackground() {

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return RxQueries.queryAccount(db);
	}
}
