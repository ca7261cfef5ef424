/*
 * Holds a notification's status and message codes, the related item id and a Medication payload.
 * Status codes decide whether a notification is critical, and NotificationComparator uses that to
 * sort critical notifications ahead of the rest.
 */
package com.teltarel.rxpharmacy.data;

import java.util.Comparator;

public class Notification {
    private int status;

    private int messageCode;
    private String itemId;
    private Medication payload;

    public Medication getPayload() {
        return payload;
    }

    public String getItemId() {
        return itemId;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Statuses 1101, 1102 and 1103 count as critical; 1103 is also severe.
     */
    public boolean isCritical() {
        switch (status) {
            case 1101:
            case 1102:
            case 1103:
                return true;
        }
        return false;
    }

    public boolean isSevere() {
        return status == 1103;
    }

    public void setPayload(Medication payload) {
        this.payload = payload;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static class NotificationComparator implements Comparator<Notification> {

        @Override
        public int compare(Notification o1, Notification o2) {
            // A null entry counts as critical, so nulls sort with the critical group instead of
            // causing an exception.
            boolean first = o1 == null || o1.isCritical();
            // Example: o1 critical and o2 not gives Boolean.compare(false, true), a negative
            // value, so o1 sorts first; two critical or two non-critical notifications compare
            // equal and keep their relative order in a stable sort.
            boolean second = o2 == null || o2.isCritical();

            // Note that false is considered less than true
            return Boolean.compare(second, first);
        }
    }
}
