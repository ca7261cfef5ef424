package com.teltarel.rxpharmacy.db.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.data.Reminder;
import com.teltarel.rxpharmacy.db.ReminderNewsDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

/**
 * Deletes a reminder with its dose triggers and alarm, reloads the screens that list reminders,
 * then calls back on the main thread.
 */
public class DeleteReminderTask extends AsyncTask<Reminder, Void, Void> {

	public interface Callback {
		void onComplete();
	}

	private final Context context;
	private final Callback callback;

	public DeleteReminderTask(Activity activity, Callback callback) {
		// Only the application context is kept, so the task holds no reference to the activity
		// while it runs.
		this.context = activity.getApplicationContext();
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Reminder... params) {
		// Only the first reminder passed to execute is deleted, so execute needs at least one.
		ReminderNewsDb.deleteReminder(context, RxDatabaseHelper.getInstance(context).getWritableDatabase(), params[0]);
		RxDataLoader.refreshAll(context);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The callback is required; a null one fails here.
		callback.onComplete();
	}
}
