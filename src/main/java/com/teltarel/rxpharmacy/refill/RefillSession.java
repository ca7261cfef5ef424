/*
 * Process-wide singleton holding the current refill: the submitted order, its per-item results and
 * a submitted count, plus a profile ID and a confirmed flag. start replaces the refill values
 * together and tells the confirmation loader to reload, and the confirmation screens read the
 * order and count back.
 */
package com.teltarel.rxpharmacy.refill;

import android.content.Context;

import com.teltarel.rxpharmacy.data.Notification;
import com.teltarel.rxpharmacy.data.RefillOrder;
import com.teltarel.rxpharmacy.db.loader.RefillConfirmationLoader;

import java.util.ArrayList;

public class RefillSession {

    private String profileId;
    private boolean confirmed;
    private ArrayList<Notification> items;
    private int count;
    private RefillOrder order;
    private static RefillSession instance;

    private RefillSession() {}

    /**
     * Creation is synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized RefillSession getInstance() {
        if (instance == null) {
            instance = new RefillSession();
        }
        return instance;
    }

    public int getCount() {
        return count;
    }

    public ArrayList<Notification> getItems() {
        return items;
    }

    public String getProfileId() {
        return profileId;
    }

    public RefillOrder getOrder() {
        return order;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Replaces all three values, then notifies the loader so an open confirmation screen reloads.
     * The profileId and confirmed values are left unchanged.
     */
    public void start(Context context, RefillOrder refill, ArrayList<Notification> submitted, int submittedCount) {

        // All three values are assigned before the notification, so a reload it triggers sees the
        // new order.
        order = refill;
        items = submitted;
        count = submittedCount;

        RefillConfirmationLoader.notifyRefillConfirmationChanged(context);
    }
}
