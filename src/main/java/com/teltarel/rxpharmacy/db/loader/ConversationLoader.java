package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.Conversation;
import com.teltarel.rxpharmacy.data.MessageBinding;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;

/**
 * Loads one conversation together with the patient profile it belongs to.
 */
public class ConversationLoader extends ContentUriLoader<MessageBinding> {

	/* Private fields */

	private String conversationId;

	private static final Uri CONVERSATION_URI =
			Uri.parse("content://com.teltarel.medicap.loader/conversation");

	/**
	 * Notify that the conversation has changed
	 * @param context An application context
	 */
	public static void notifyConversationChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(CONVERSATION_URI, null);
	}

	public ConversationLoader(Context context, String conversationId) {
		super(context);

		// The id is fixed for the loader's lifetime; a different conversation needs a new loader.
		this.conversationId = conversationId;
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return CONVERSATION_URI;
	}

	@Override
	public MessageBinding loadInBackground() {

		// A binding is always returned, even when the conversation is not found; its conversation
		// and profile may then be null.
		MessageBinding messageBinding = new MessageBinding();

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Try to load a conversation
		Conversation conversation = MessagingDb.getConversation(db, conversationId);

		// Try to load a patient profile
		PatientProfile profile = null;
		// The profile is only looked up when a conversation exists, so a missing conversation also
		// leaves the profile null.
		if (conversation != null) {
			String profileId = conversation.getProfileId();
			profile = RxQueries.queryProfile(db, profileId, false);
		}

		messageBinding.setConversation(conversation);
		messageBinding.setProfile(profile);

		return messageBinding;
	}
}
