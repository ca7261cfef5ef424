/*
 * Carries one batch of notifications together with an error flag, a more-available flag and a
 * total count, all filled in through setters. Until it is set, the list is null and the flags and
 * count keep their false, false and 0 defaults.
 */
package com.teltarel.rxpharmacy.data;

import java.util.ArrayList;

public class NotificationsResult {

    private ArrayList<Notification> notifications;
    /**
     * Defaults to false, so a result whose setter is never called reports nothing more to load.
     */
    private boolean hasMore = false;
    private boolean error = false;
    /**
     * Stored on its own and not derived from the notification list, so it can differ from that
     * list's size.
     */
    private int totalCount = 0;

    public int getTotalCount() {
        return totalCount;
    }

    public ArrayList<Notification> getNotifications() {
        return notifications;
    }

    /**
     * Takes a refill order but changes no state here.
     */
    public void handleRefillOrder(BaseRefillOrder refillOrder) {

    }

    public boolean isError() {
        return error;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setNotifications(ArrayList<Notification> notifications) {
        this.notifications = notifications;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
