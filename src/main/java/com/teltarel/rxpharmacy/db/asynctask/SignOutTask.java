package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.OrderHistoryDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.rx.RxHelper;

import io.reactivex.functions.Action;

/**
 * Signs out: deletes the stored account with its profiles, medications, addresses, order history
 * and messages, tells the screens through the local broadcast rxpharmacy.SIGN_OUT_ACTION, reloads
 * them, then calls back on the main thread. The pharmacy stays.
 */
public class SignOutTask {

	public interface Callback {
		void onComplete();
	}

	public interface OnCompleteListener extends Callback {
	}

	private final Context context;
	private final Callback callback;

	public SignOutTask(Context context) {
		// Without a callback, the broadcast is the only sign that sign-out finished.
		this(context, null);
	}

	public SignOutTask(Context context, Callback callback) {
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	public void start() {
		RxHelper.subscribeWithAction(new Action() {
			@Override
			public void run() {
				SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
				// Order history is found through the account, so it is deleted before clearAll
				// removes the account.
				OrderHistoryDb.deleteOrderHistory(db, RxQueries.queryAccount(db));
				RxQueries.clearAll(db);
				// Messages are removed by dropping and recreating their tables rather than
				// deleting rows.
				MessagingDb.dropAndRecreateTables(db);
				RxDataLoader.refreshAll(context);
			}
		}, new Action() {
			@Override
			public void run() {
				// The broadcast goes out even when there is no callback.
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("rxpharmacy.SIGN_OUT_ACTION"));
				if (callback != null) {
					callback.onComplete();
				}
			}
		});
	}
}
