/*
 * Writes the pharmacy passed as the first execute argument on a background thread. Both flags are
 * set on that same object, so any caller still holding it sees the changes.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

/**
 * Saves the pharmacy with its terms of service accepted, then reloads the screens that show it.
 */
public class SaveSessionTask extends AsyncTask<PharmacyInfo, Void, Void> {

	private final Context context;

	public SaveSessionTask(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(PharmacyInfo... params) {
		PharmacyInfo pharmacyInfo = params[0];
		// Acceptance is set before saving, so the stored pharmacy carries it.
		pharmacyInfo.setTermsAccepted(true);
		PharmacyDb.savePharmacy(context, RxDatabaseHelper.getInstance(context).getWritableDatabase(), pharmacyInfo);
		// The in-progress flag is cleared only after the save returns and before the loaders
		// reload.
		pharmacyInfo.setSaveInProgress(false);
		RxDataLoader.refreshAll(context);
		return null;
	}
}
