/*
 * Assembles a PharmacyState for the guest refill screen from the stored pharmacy, its default
 * location, its location list and location properties, plus the current order held in memory by
 * GuestRefillManager. notifyGuestRefillChanged posts to GUEST_REFILL_URI and also to the guest
 * refill confirmation uri, so both loaders reload from one call.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.data.PharmacyState;
import com.teltarel.rxpharmacy.data.RefillData;
import com.teltarel.rxpharmacy.data.BaseRefillOrder;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillManager;

import java.util.ArrayList;

public class GuestRefillLoader extends ContentUriLoader<PharmacyState> {

	private static final Uri GUEST_REFILL_URI =
			Uri.parse("content://com.teltarel.medicap.loader/guest_refill");

	/**
	 * Notify that the guest refill has changed
	 * @param context An application context
	 */
	public static void notifyGuestRefillChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(GUEST_REFILL_URI, null);

		// Also notify the confirmation screen
		GuestRefillConfirmationLoader.notifyGuestRefillConfirmationChanged(context);
	}

	public GuestRefillLoader(Context context) {
		super(context);
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return GUEST_REFILL_URI;
	}

	@Override
	public PharmacyState loadInBackground() {

		PharmacyState guestRefill = new PharmacyState();

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		PharmacyInfo pharmacyInfo = PharmacyDb.getPharmacy(db);
		if (pharmacyInfo == null) {
			// Without a stored pharmacy an empty PharmacyState is returned rather than null, so it
			// is cached and redelivered on later starts without a forced load.
			return guestRefill;
		}

		// The order comes from the GuestRefillManager singleton, not the database, so changes to
		// it are only picked up after notifyGuestRefillChanged is called.
		BaseRefillOrder order = GuestRefillManager.getInstance().getOrder();
		Location defaultLocation = PharmacyDb.getDefaultLocation(db, pharmacyInfo);
		ArrayList<Location> locations = PharmacyDb.getLocations(db, pharmacyInfo);

		// Assign the data to the guest refill
		guestRefill.setPharmacyInfo(pharmacyInfo);
		// The order must be a RefillData or null; any other BaseRefillOrder subtype makes this
		// cast throw ClassCastException on the loader thread.
		guestRefill.setRefillData((RefillData) order);
		guestRefill.setLocation(defaultLocation);
		guestRefill.setLocations(locations);
		guestRefill.setLocationProperties(PharmacyDb.getLocationProperties(db, pharmacyInfo));

		return guestRefill;
	}
}
