/*
 * Supplies a cursor over the conversations for the stored account and the userId fixed at
 * construction, reloading when notifyConversationListChanged posts to CONVERSATION_LIST_URI. The
 * cursor is produced through the queryCursor hook of CursorLoaderBase.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;

public class ConversationListLoader extends CursorLoaderBase {

	/* Private fields */

	private String userId;

	/**
	 * The uri holds no user id, so one notification reloads every active conversation list loader
	 * whatever userId it was built with.
	 */
	private static final Uri CONVERSATION_LIST_URI =
			Uri.parse("content://com.teltarel.medicap.loader/conversation_list");

	/**
	 * Notify that the conversation list has changed
	 * @param context An application context
	 */
	public static void notifyConversationListChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(CONVERSATION_LIST_URI, null);
	}

	public ConversationListLoader(Context context, String userId) {
		super(context);

		this.userId = userId;
	}

	/* CursorLoaderBase overrides */

	@Override
	protected Uri getContentUri() {
		return CONVERSATION_LIST_URI;
	}

	@Override
	protected Cursor queryCursor() {

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// The account is read fresh on each query rather than stored in the loader; only userId
		// stays fixed for the loader's lifetime.
		Account account = RxQueries.queryAccount(db);

		Cursor cursor = MessagingDb.getConversations(db, account, userId);

		return cursor;
	}
}
