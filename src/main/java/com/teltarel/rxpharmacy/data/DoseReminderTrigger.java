/*
 * Represents one daily alarm time of a dose reminder and moves it between a DoseReminderTrigger
 * row, a Parcel and sorted lists. equals and hashCode both use the reminder id and the time, so
 * sets keep one trigger per reminder per second. TriggerComparator sorts by time alone.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltarel.rxpharmacy.db.DbValueHelper;

import java.util.Comparator;

/**
 * A time of day at which a reminder's dose alarm goes off (table DoseReminderTrigger).
 */
public class DoseReminderTrigger implements Parcelable {
    private String reminderId;
    /**
     * Seconds after midnight; for example, 8:30 am is 8*3600 + 30*60 = 30600. The range is not
     * checked here.
     */
    private int triggerSecondsFromMidnight;

    public DoseReminderTrigger(String reminderId, int triggerSecondsFromMidnight) {
        this.reminderId = reminderId;
        this.triggerSecondsFromMidnight = triggerSecondsFromMidnight;
    }

    public String getReminderId() {
        return reminderId;
    }

    public int getTriggerSecondsFromMidnight() {
        return triggerSecondsFromMidnight;
    }

    /**
     * Triggers of the same reminder at the same time are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DoseReminderTrigger)) {
            return false;
        }
        DoseReminderTrigger other = (DoseReminderTrigger) o;
        return triggerSecondsFromMidnight == other.triggerSecondsFromMidnight &&
                (reminderId == null ? other.reminderId == null : reminderId.equals(other.reminderId));
    }

    @Override
    public int hashCode() {
        // Example: a null reminder id and time 30600 hash to 31*0 + 30600 = 30600. Equal triggers
        // always hash alike because both fields feed the sum.
        return 31 * (reminderId == null ? 0 : reminderId.hashCode()) + triggerSecondsFromMidnight;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // The id goes in directly rather than through DbValueHelper, so a null id is written as
        // null.
        values.put("ReminderId", reminderId);
        values.put("TriggerSecondsFromMidnight", triggerSecondsFromMidnight);

        return values;
    }

    public DoseReminderTrigger(Cursor cursor) {
        reminderId = DbValueHelper.getString(cursor, "ReminderId");
        triggerSecondsFromMidnight = DbValueHelper.getInt(cursor, "TriggerSecondsFromMidnight");
    }

    /**
     * Orders triggers earliest in the day first.
     */
    public static class TriggerComparator implements Comparator<DoseReminderTrigger> {

        @Override
        public int compare(DoseReminderTrigger o1, DoseReminderTrigger o2) {
            // Integer.compare avoids the overflow a subtraction could cause. Triggers of different
            // reminders at the same second compare as 0.
            return Integer.compare(o1.triggerSecondsFromMidnight, o2.triggerSecondsFromMidnight);
        }
    }

    // Parcel methods
    protected DoseReminderTrigger(Parcel in) {
        // Fields are read in the order writeToParcel writes them, string then int; changing one
        // order without the other corrupts both values.
        reminderId = in.readString();
        triggerSecondsFromMidnight = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reminderId);
        dest.writeInt(triggerSecondsFromMidnight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DoseReminderTrigger> CREATOR = new Creator<DoseReminderTrigger>() {
        @Override
        public DoseReminderTrigger createFromParcel(Parcel in) {
            return new DoseReminderTrigger(in);
        }

        @Override
        public DoseReminderTrigger[] newArray(int size) {
            return new DoseReminderTrigger[size];
        }
    };
}
