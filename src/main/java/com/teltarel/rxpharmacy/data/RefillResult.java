package com.teltarel.rxpharmacy.data;

import java.util.ArrayList;

/**
 * The result of a refill: one notification per requested medication.
 */
public class RefillResult {
    private BaseRefillOrder refillOrder;
    /**
     * Null until setNotifications is called. getItems hands back this list itself, so changes made
     * to it show here.
     */
    private ArrayList<Notification> items;
    /**
     * Some medications were refused in a way the user can fix and send again.
     */
    private boolean partial;
    /**
     * partial, failed and successCount are set separately; nothing here derives them from items or
     * from each other.
     */
    private boolean failed;
    private int successCount;

    public ArrayList<Notification> getItems() {
        return items;
    }

    public boolean isPartial() {
        return partial;
    }

    /**
     * True when any medication was refused.
     */
    public boolean isFailed() {
        return failed;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setRefillOrder(BaseRefillOrder refillOrder) {
        this.refillOrder = refillOrder;
    }

    public void setNotifications(ArrayList<Notification> items) {
        this.items = items;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }
}
