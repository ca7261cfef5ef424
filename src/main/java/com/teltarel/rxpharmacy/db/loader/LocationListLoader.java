/*
 * Gathers the stored pharmacy's locations and its default location into one LocationList,
 * reloading when notifyLocationListChanged posts to LOCATION_LIST_URI.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.LocationList;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;

import java.util.ArrayList;

public class LocationListLoader extends ContentUriLoader<LocationList> {

	private static final Uri LOCATION_LIST_URI =
			Uri.parse("content://com.teltarel.medicap.loader/location_list");

	/**
	 * Notify that the location list has changed
	 * @param context An application context
	 */
	public static void notifyLocationListChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(LOCATION_LIST_URI, null);
	}

	public LocationListLoader(Context context) {
		super(context);
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return LOCATION_LIST_URI;
	}

	@Override
	public LocationList loadInBackground() {

		LocationList locationList = new LocationList();

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// No early return follows, so a LocationList object is built and returned on every load
		// whatever the pharmacy lookup gives; both queries receive pharmacyInfo as returned.
		PharmacyInfo pharmacyInfo = PharmacyDb.getPharmacy(db);

		ArrayList<Location> locations = PharmacyDb.getLocations(db, pharmacyInfo);
		Location defaultLocation = PharmacyDb.getDefaultLocation(db, pharmacyInfo);

		// The list and default are set independently; the default is whatever getDefaultLocation
		// returns and is not checked against the list.
		locationList.setLocations(locations);
		locationList.setDefaultLocation(defaultLocation);

		return locationList;
	}
}
