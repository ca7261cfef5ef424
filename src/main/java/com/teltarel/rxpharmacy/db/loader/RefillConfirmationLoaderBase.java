package com.teltarel.rxpharmacy.db.loader;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.Notification;
import com.teltarel.rxpharmacy.data.RefillResult;
import com.teltarel.rxpharmacy.data.BaseRefillOrder;

import java.util.ArrayList;

/**
 * Builds a refill confirmation from a pending order and its notification items, pairing each item
 * with the matching order line.
 */
public abstract class RefillConfirmationLoaderBase extends ContentUriLoader<RefillResult> {

	/* Constructor */

	public RefillConfirmationLoaderBase(Context context) {
		super(context);
	}

	/* AsyncTaskLoader overrides */

	@Override
	public RefillResult loadInBackground() {

		// Get the refill order and notifications objects
		BaseRefillOrder refillOrder = getRefillOrder();
		// Returns null when there is no order or no pending items, so callers must treat a null
		// result as nothing to confirm.
		ArrayList<Notification> notifications = getPendingItems();
		if (refillOrder == null
				|| CollectionUtils.isEmpty(notifications)) {
			return null;
		}

		// Get the order lines requested for the refill order
		ArrayList<Medication> orderLines = getMatchedOrderLines(refillOrder);
		// No matched lines also yields null rather than an empty result.
		if (CollectionUtils.isEmpty(orderLines)) {
			return null;
		}

		// The order's items are replaced by the matched lines before pairing, so the result's
		// refill order carries these lines.
		refillOrder.setItems(orderLines);

		// Assign each order line to a notification object
		boolean isSevere = false;
		boolean isCritical = false;
		int nonCriticalCount = 0;
		for (Notification notification : notifications) {

			String itemId = notification.getItemId();
			// Items with an empty item id are skipped entirely: they count toward no flag and get
			// no payload.
			if (TextUtils.isEmpty(itemId)) {
				continue;
			}

			if (notification.isSevere()) {
				isSevere = true;
			}

			// Every non-empty item that is not critical is counted; for example two critical and
			// three other items give a count of three.
			if (notification.isCritical()) {
				isCritical = true;
			} else {
				nonCriticalCount++;
			}

			// Find matching order line
			for (Medication orderLine : orderLines) {
				// The first order line with an equal id wins; an item with no match keeps whatever
				// payload it already had.
				if (itemId.equals(orderLine.getId())) {
					notification.setPayload(orderLine);
					break;
				}
			}
		}

		RefillResult refillResult = new RefillResult();
		refillResult.setRefillOrder(refillOrder);
		refillResult.setNotifications(notifications);
		refillResult.setPartial(isSevere);
		refillResult.setFailed(isCritical);
		refillResult.setSuccessCount(nonCriticalCount);

		return refillResult;
	}

	/* Abstract methods */

	/**
	 * @return Pending items for the refill
	 */
	protected abstract ArrayList<Notification> getPendingItems();

	/**
	 * @return The refill order session
	 */
	protected abstract BaseRefillOrder getRefillOrder();

	/**
	 * Gets the lines equivalent to those that are in queue for a given order
	 * @param order The order to match lines of
	 * @return Reference lines for matching the order
	 */
	protected abstract ArrayList<Medication> getMatchedOrderLines(BaseRefillOrder order);
}
