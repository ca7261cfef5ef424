/*
 * Loads the stored reminders list from ReminderNewsDb and reloads it when notifyRemindersChanged
 * posts to REMINDERS_URI, with ContentUriLoader caching and redelivering the last list.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.Reminder;
import com.teltarel.rxpharmacy.db.ReminderNewsDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;

import java.util.ArrayList;

public class RemindersLoader extends ContentUriLoader<ArrayList<Reminder>> {

	private static final Uri REMINDERS_URI =
			Uri.parse("content://com.teltarel.medicap.loader/reminders");

	/**
	 * Notify that the list of reminder feeds has changed
	 * @param context An application context
	 */
	public static void notifyRemindersChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(REMINDERS_URI, null);
	}

	public RemindersLoader(Context context) {
		super(context);
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return REMINDERS_URI;
	}

	@Override
	public ArrayList<Reminder> loadInBackground() {

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// A null list is not cached by ContentUriLoader, so each start forces a fresh load until a
		// non-null list is returned.
		return ReminderNewsDb.getReminders(db);
	}
}
