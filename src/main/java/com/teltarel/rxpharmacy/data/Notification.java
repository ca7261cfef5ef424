package com.teltarel.rxpharmacy.data;

import java.util.Comparator;

public class Notification {
    private int code;

    private int priority;
    private String message;
    private Medication payload;

    public Medication getPayload() {
        return payload;
    }

    public String getMessage() {
        return message;
    }

    public int getPriority() {
        return priority;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes 1101, 1102 and 1103 count as critical; 1103 is also severe.
     */
    public boolean isCritical() {
        switch (code) {
            case 1101:
            case 1102:
            case 1103:
                return true;
        }
        return false;
    }

    public boolean isSevere() {
        return code == 1103;
    }

    public void setPayload(Medication payload) {
        this.payload = payload;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public static class NotificationComparator implements Comparator<Notification> {

        @Override
        public int compare(Notification o1, Notification o2) {
            // A null notification is ranked as critical, so nulls sort with the critical ones.
            boolean first = o1 == null || o1.isCritical();
            boolean second = o2 == null || o2.isCritical();

            // Note that false is considered less than true
            return Boolean.compare(second, first);
        }
    }
}
