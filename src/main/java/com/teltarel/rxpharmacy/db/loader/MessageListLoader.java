/*
 * Supplies a cursor over the messages of the conversation given at construction, through
 * CursorLoaderBase's queryCursor hook, reloading when notifyMessageListChanged posts to
 * MESSAGE_LIST_URI.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;

public class MessageListLoader extends CursorLoaderBase {

	/* Private fields */

	private String conversationId;

	/**
	 * The uri holds no conversation id, so one notification reloads every active message list
	 * loader regardless of which conversation changed.
	 */
	private static final Uri MESSAGE_LIST_URI =
			Uri.parse("content://com.teltarel.medicap.loader/message_list");

	/**
	 * Notify that the message list has changed
	 * @param context An application context
	 */
	public static void notifyMessageListChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(MESSAGE_LIST_URI, null);
	}

	public MessageListLoader(Context context, String conversationId) {
		super(context);

		this.conversationId = conversationId;
	}

	/* CursorLoaderBase overrides */

	@Override
	protected Uri getContentUri() {
		return MESSAGE_LIST_URI;
	}

	@Override
	protected Cursor queryCursor() {

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		return MessagingDb.getMessages(db, conversationId);
	}
}
