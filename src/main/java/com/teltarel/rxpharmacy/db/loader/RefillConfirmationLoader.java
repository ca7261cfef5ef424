/*
 * Feeds RefillConfirmationLoaderBase with the pending items and order from the RefillSession
 * singleton, and resolves the order's lines against the medications stored for the order's patient
 * profile. The base class then pairs those resolved lines with the notifications to build the
 * refill result. notifyRefillConfirmationChanged posts to REFILL_CONFIRMATION_URI so an active
 * loader reloads.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.Notification;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.data.BaseRefillOrder;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.refill.RefillSession;

import java.util.ArrayList;
import java.util.HashMap;

public class RefillConfirmationLoader extends RefillConfirmationLoaderBase {

	/* Fields */

	private static final Uri REFILL_CONFIRMATION_URI =
			Uri.parse("content://com.teltarel.medicap.loader/refill_confirmation");

	/**
	 * Notify that the refill confirmation has changed
	 * @param context An application context
	 */
	public static void notifyRefillConfirmationChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(REFILL_CONFIRMATION_URI, null);
	}

	/* Constructor */

	public RefillConfirmationLoader(Context context) {
		super(context);
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return REFILL_CONFIRMATION_URI;
	}

	/* RefillConfirmationLoaderBase overrides */

	@Override
	protected ArrayList<Notification> getPendingItems() {
		return RefillSession.getInstance().getItems();
	}

	@Override
	protected BaseRefillOrder getRefillOrder() {
		return RefillSession.getInstance().getOrder();
	}

	@Override
	protected ArrayList<Medication> getMatchedOrderLines(BaseRefillOrder order) {

		ArrayList<Medication> references = null;

		// Get the order lines requested for the order
		ArrayList<Medication> orderLines = order.getItems();
		// An empty line list, a missing profile or a blank profile id each return null, which
		// makes the base loader deliver a null result.
		if (CollectionUtils.isEmpty(orderLines)) {
			return references;
		}

		// Get the order's profile id
		PatientProfile profile = order.getPatientProfile();
		if (profile == null) {
			return references;
		}
		String profileId = profile.getProfileId();
		if (TextUtils.isEmpty(profileId)) {
			return references;
		}

		// Get the account
		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Account account = RxQueries.queryAccount(db);

		// Get the medications of each profile on the account
		HashMap<String, ArrayList<Medication>> medicationMap =
				RxQueries.queryMedicationsByProfile(db, account);
		// Only medications stored under the order's own profile are used as references; a missing
		// map or an empty list for that profile ends matching with null.
		if (medicationMap != null) {
			references = medicationMap.get(profileId);
			if (CollectionUtils.isEmpty(references)) {
				return null;
			}
		} else {
			return references;
		}

		ArrayList<Medication> matchingLines = new ArrayList<Medication>();
		for (Medication orderLine : orderLines) {

			String orderLineId = orderLine.getId();

			for (Medication reference : references) {
				// Duplicate ids are not collapsed, so two order lines sharing an id add the same
				// reference twice.
				if (orderLineId.equals(reference.getId())) {
					matchingLines.add(reference);
				}
			}
		}

		return matchingLines;
	}
}
