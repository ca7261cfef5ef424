package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.db.RxDatabaseHelper;

/**
 * Opens the database at start-up, so creating or upgrading it runs off the main thread before the
 * first loader needs it.
 */
public class PreloadTask extends AsyncTask<Void, Void, Void> {

	private final Context context;

	public PreloadTask(Context context) {
		// Only the application context is kept, so no activity is held.
		this.context = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(Void... params) {
		RxDatabaseHelper.getInstance(context).getWritableDatabase();
		return null;
	}
}
