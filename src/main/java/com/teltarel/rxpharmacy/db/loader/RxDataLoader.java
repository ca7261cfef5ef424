/*
 * Gathers the pharmacy, its locations and settings, the signed-in account with its profiles,
 * medications and addresses, plus reminders and unread message counts into one AccountLoadResult,
 * read on a background thread from the shared readable database. getContentUri returns a fixed
 * content URI. refreshAll sends a change notification on that URI and then calls each other
 * loader's change hook in turn, so one call asks every loader in that list to reload.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.ReminderNewsDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;

public class RxDataLoader extends ContentUriLoader<AccountLoadResult> {

	private static final Uri CONTENT_URI = Uri.parse( "content://com.teltarel.medicap.loader/rxdata" );

	public RxDataLoader(Context context) {
		super( context );
	}

	@Override protected Uri getContentUri() {
		return CONTENT_URI;
	}

	/**
	 * Returns an empty result rather than null when no pharmacy row exists, so callers check the
	 * fields, not the result itself. The pharmacy query has to run first because every location,
	 * property and promotion query takes it as an argument.
	 */
	@Override public AccountLoadResult loadInBackground() {
		final AccountLoadResult loadResult = new AccountLoadResult();
		// Every query below only reads.
		final SQLiteDatabase db = RxDatabaseHelper.getInstance( getContext().getApplicationContext() ).getReadableDatabase();

		final PharmacyInfo pharmacy = PharmacyDb.getPharmacy( db );

		if ( pharmacy == null ) {
			// Can't do much without a pharmacy identifier.
			return loadResult;
		}

		// Update the color map
		ThemeColors.getInstance().setPrimaryColor( pharmacy.getPrimaryColor() );
		ThemeColors.getInstance().setTitleColor( pharmacy.getTitleColor() );

		final Location defaultLocation = PharmacyDb.getDefaultLocation( db, pharmacy );
		loadResult.setPharmacyInfo( pharmacy );
		loadResult.setLocation( defaultLocation );
		loadResult.setLocations( PharmacyDb.getLocations( db, pharmacy ) );
		loadResult.setAccountSettings( PharmacyDb.getPharmacyProperties( db, pharmacy ) );
		loadResult.setLocationProperties( PharmacyDb.getLocationProperties( db, pharmacy ) );
		loadResult.setPromotion( PharmacyDb.getPromotion( db, pharmacy ) );

		// The account read here is passed to the profile, medication, address and unread-count
		// queries, so it must be fetched before them.
		final Account account = RxQueries.queryAccount( db );
		loadResult.setAccount( account );
		loadResult.setPatientProfiles( RxQueries.queryProfiles( db, account ) );
		loadResult.setMedicationsByProfile( RxQueries.queryMedicationsByProfile( db, account ) );
		loadResult.setAddresses( RxQueries.queryAddresses( db, account ) );

		loadResult.setReminders( ReminderNewsDb.getReminders( db ) );

		loadResult.setCounts( MessagingDb.getUnreadCounts( db, account ) );

		return loadResult;
	}

	/**
	 * Static, so it needs only a Context and no loader instance. A loader that should join this
	 * refresh needs its notify call added to this list.
	 */
	public static void refreshAll(Context context) {
		// We can pass in null as the observer since the registered one is what's being notified
		context.getContentResolver().notifyChange(
		    RxDataLoader.CONTENT_URI,
		    null
		);
		GuestRefillLoader.notifyGuestRefillChanged( context );
		RefillConfirmationLoader.notifyRefillConfirmationChanged( context );
		ColorLoader.notifyColorChanged( context );
		RemindersLoader.notifyRemindersChanged( context );
		CouponLoader.notifyCouponChanged( context );
		AccountLoader.notifyAccountChanged( context );
		ConversationListLoader.notifyConversationListChanged( context );
		PromotionListLoader.notifyPromotionListChanged( context );
		OrderHistoryLoader.notifyOrderHistoryChanged( context );
	}

}
