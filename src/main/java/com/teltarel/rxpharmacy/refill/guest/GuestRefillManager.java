package com.teltarel.rxpharmacy.refill.guest;

import android.content.Context;

import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.Notification;
import com.teltarel.rxpharmacy.data.RefillData;
import com.teltarel.rxpharmacy.data.BaseRefillOrder;
import com.teltarel.rxpharmacy.db.loader.GuestRefillConfirmationLoader;
import com.teltarel.rxpharmacy.db.loader.GuestRefillLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of the guest order, shared by the guest refill pages, and of the results of
 * its last submit, shown by the confirmation screen.
 */
public class GuestRefillManager {

    /**
     * Starts with an empty item list so the medication page can add lines at once.
     */
    private RefillData order = newOrder();
    /**
     * Null until a submit completes, and again after clear.
     */
    private ArrayList<Notification> items;
    private int successCount;
    private static GuestRefillManager instance;

    private GuestRefillManager() {}

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized GuestRefillManager getInstance() {
        if (instance == null) {
            instance = new GuestRefillManager();
        }
        return instance;
    }

    private static RefillData newOrder() {
        RefillData refillData = new RefillData();
        refillData.setItems(new ArrayList<Medication>());
        return refillData;
    }

    /**
     * Starts a fresh guest order and drops the results of an earlier one.
     */
    public void clear(Context context) {
        synchronized (this) {
            order = newOrder();
            items = null;
            successCount = 0;
        }

        // Notified outside the lock, after the new order is in place.
        GuestRefillLoader.notifyGuestRefillChanged(context);
    }

    public synchronized BaseRefillOrder getOrder() {
        return order;
    }

    public BaseRefillOrder getRefillOrder() {
        return getOrder();
    }

    public synchronized ArrayList<Notification> getItems() {
        return items;
    }

    public synchronized int getSuccessCount() {
        return successCount;
    }

    /**
     * Called from the request's parse thread with the submitted order and its per-item results.
     */
    public void onRefillCompleted(Context context, RefillData refillData, List<Notification> results, int count) {
        synchronized (this) {
            order = refillData;
            // Copied so later changes to the caller's list do not reach the confirmation screen.
            items = new ArrayList<>(results);
            successCount = count;
        }

        // Notified outside the lock, after all three fields are set together.
        GuestRefillConfirmationLoader.notifyGuestRefillConfirmationChanged(context);
    }

    /**
     * Replaces the order line with the same id. No loader is notified: the confirmation rows call
     * this while they are bound, and a reload would bind them again.
     */
    public synchronized void updateMedication(Medication medication) {
        // The order's list is changed in place. Lines are matched by getId and only the first
        // match is replaced; with no match, nothing changes.
        ArrayList<Medication> lines = order.getItems();
        if (lines == null || medication == null) {
            return;
        }

        for (int i = 0; i < lines.size(); i++) {
            if (medication.getId().equals(lines.get(i).getId())) {
                lines.set(i, medication);
                return;
            }
        }
    }
}
