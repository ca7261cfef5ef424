/*
 * Runs on the IntentService worker thread. It reads the stored account and, for each of its
 * profiles, queues a conversation request with its own fresh paging. The listener ignores both
 * outcomes because the requests write their results themselves.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.inbox.InboxPaging;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.GetConversationsRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;

/**
 * Fetches the inbox conversations of every profile of the stored account; the requests store them
 * and notify the conversation loaders.
 */
public class GetConversationsIntentService extends IntentService {

	public static void start(Context context) {
		context.startService(new Intent(context, GetConversationsIntentService.class));
	}

	public GetConversationsIntentService() {
		super("GetConversationsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SQLiteDatabase db = RxDatabaseHelper.getInstance(this).getReadableDatabase();
		Account account = RxQueries.queryAccount(db);
		// No stored account means nothing can be fetched, so nothing is queued and the intent ends
		// here.
		if (account == null) {
			return;
		}

		for (PatientProfile profile : RxQueries.queryProfiles(db, account)) {
			// A new InboxPaging per profile means each request asks for page 1, and no paging
			// state is shared between profiles.
			GetConversationsRequest request = new GetConversationsRequest(this, account, profile, new InboxPaging(), new BaseJsonRequest.ResponseListener<Void>() {
				@Override
				public void onError(VolleyError error) {
					// no-op, it's okay
				}

				@Override
				public void onSuccess(Void response) {
					// no-op, the request stores the conversations itself
				}
			});
			// Requests are only queued; onHandleIntent returns without waiting for any response.
			RxRequestQueue.getInstance().addRequest(this, request);
		}
	}
}
