package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.Notification;
import com.teltarel.rxpharmacy.data.BaseRefillOrder;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillManager;

import java.util.ArrayList;

/**
 * Confirmation loader for guest refills; items and order come from the guest manager rather than
 * the database.
 */
public class GuestRefillConfirmationLoader extends RefillConfirmationLoaderBase {

	private static final Uri GUEST_REFILL_CONFIRMATION_URI =
			Uri.parse("content://com.teltarel.medicap.loader/guest_refill_confirmation");

	/**
	 * Notify that the guest refill confirmation information has changed
	 * @param context An application context
	 */
	public static void notifyGuestRefillConfirmationChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// Also triggered by GuestRefillLoader.notifyGuestRefillChanged, so a guest refill change
		// refreshes this screen too.
		contentResolver.notifyChange(GUEST_REFILL_CONFIRMATION_URI, null);
	}

	/* Constructor */

	public GuestRefillConfirmationLoader(Context context) {
		super(context);
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return GUEST_REFILL_CONFIRMATION_URI;
	}

	/* RefillConfirmationLoaderBase overrides */

	@Override
	protected ArrayList<Notification> getPendingItems() {
		return GuestRefillManager.getInstance().getItems();
	}

	@Override
	protected BaseRefillOrder getRefillOrder() {
		return GuestRefillManager.getInstance().getOrder();
	}

	/**
	 * Every order line counts as matched, so the base class pairs items directly against the
	 * order's own items.
	 */
	@Override
	protected ArrayList<Medication> getMatchedOrderLines(BaseRefillOrder order) {
		// For guests, return the order lines from the order instead of referencing another source
		return order.getItems();
	}
}
