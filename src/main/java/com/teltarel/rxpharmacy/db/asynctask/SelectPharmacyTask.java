/*
 * Takes one PharmacyLocation pairing a pharmacy with a location, writes both, and marks that
 * location as the pharmacy's default on a background thread.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.data.PharmacyLocation;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

/**
 * Saves the pharmacy chosen in the search with the chosen location as its default, then reloads
 * the screens, which then find a pharmacy.
 */
public class SelectPharmacyTask extends AsyncTask<PharmacyLocation, Void, Void> {

	private final Context context;

	public SelectPharmacyTask(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(PharmacyLocation... params) {
		// Only params[0] is read; any further execute arguments are ignored.
		PharmacyInfo pharmacyInfo = params[0].getPharmacyInfo();
		Location location = params[0].getLocation();
		SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();

		// The pharmacy and location are saved first, then the location id is assigned as the
		// default. refreshAll runs last, so loaders reread only after all three writes.
		PharmacyDb.savePharmacy(context, db, pharmacyInfo);
		PharmacyDb.updateLocation(db, location);
		PharmacyDb.assignDefaultLocation(db, pharmacyInfo, location.getLocationId());
		RxDataLoader.refreshAll(context);
		return null;
	}
}
