/*
 * Models one medication reminder: the weekdays it applies to as a bit mask, the dose times, and an
 * optional refill reminder with its start date, lead days and trigger time. Day bits run from
 * Sunday at bit 0 to Saturday at bit 6, which is the Calendar constant minus one, and every
 * setter, check and label uses that layout. Rows are written by toContentValues and read by the
 * Cursor constructor. The Parcel constructor and writeToParcel must read and write fields in the
 * same order. Display text for doses and refills is built from times that RxAlarmReceiver
 * computes.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.db.DbValueHelper;
import com.teltarel.rxpharmacy.reminder.RxAlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

/**
 * A reminder is a set of days in which the user can have repeating doses or refill reminders.
 */
public class Reminder implements Parcelable {

    /**
     * The no-argument constructor sets a random UUID. addDose stamps it onto each trigger it
     * creates, so it must be set before doses are added.
     */
    private String reminderId;
    private String doseMessage;
    /**
     * Bit i set means day index i is selected, from Sunday at 0 to Saturday at 6; the day checks
     * look only at the low seven bits.
     */
    private int dayOfWeekFlags;
    /**
     * Database row id from the _id column; the no-argument constructor leaves it null.
     */
    private Integer id;
    private String refillMessage;
    private Integer dosePerRefill;
    private long refillStartTimeMillis;
    private Integer remindDaysBeforeRefill;
    private Integer refillTriggerSecondsFromMidnight;
    private boolean refillActive;
    private ArrayList<DoseReminderTrigger> doses;

    private Integer color;
    /**
     * Memo for getDaysText; setDayFlag clears it so the next call rebuilds the text.
     */
    private String cachedDaysText;
    private String pharmacyName;

    public Reminder() {
        reminderId = UUID.randomUUID().toString();
        // 0x7F sets bits 0 to 6, so a new reminder starts on every day of the week.
        dayOfWeekFlags = 0x7F;
        color = ThemeColors.getInstance().getPrimaryColor();
    }

    /**
     * Changing any day invalidates the cached label, which is why every day setter goes through
     * here.
     */
    private void setDayFlag(int flag, boolean isSet) {
        if (isSet) {
            // Add flag
            this.dayOfWeekFlags = dayOfWeekFlags | flag;
        } else {
            // Remove flag
            this.dayOfWeekFlags = dayOfWeekFlags & ~flag;
        }
        cachedDaysText = null;
    }

    /**
     * Converts Calendar's 1-based day constants to the 0-based bit index used by the mask; an
     * unexpected value falls back to Sunday.
     */
    public static int getDayOfWeekIndex(Calendar day) {
        int index;
        switch (day.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY: index = 0; break;
            case Calendar.MONDAY: index = 1; break;
            case Calendar.TUESDAY: index = 2; break;
            case Calendar.WEDNESDAY: index = 3; break;
            case Calendar.THURSDAY: index = 4; break;
            case Calendar.FRIDAY: index = 5; break;
            case Calendar.SATURDAY: index = 6; break;
            default: index = 0; break;
        }
        return index;
    }

    public void setFriday(boolean isSet) {
        // Subtraction binds tighter than shift, so this is 1 << (6 - 1), which is 32, Friday's
        // bit.
        setDayFlag(1 << Calendar.FRIDAY - 1, isSet);
    }

    public void setMonday(boolean isSet) {
        setDayFlag(1 << Calendar.MONDAY - 1, isSet);
    }

    public void setSaturday(boolean isSet) {
        setDayFlag(1 << Calendar.SATURDAY - 1, isSet);
    }

    public void setSunday(boolean isSet) {
        setDayFlag(1 << Calendar.SUNDAY - 1, isSet);
    }

    public void setThursday(boolean isSet) {
        setDayFlag(1 << Calendar.THURSDAY - 1, isSet);
    }

    public void setTuesday(boolean isSet) {
        setDayFlag(1 << Calendar.TUESDAY - 1, isSet);
    }

    public void setWednesday(boolean isSet) {
        setDayFlag(1 << Calendar.WEDNESDAY - 1, isSet);
    }

    public boolean isTuesday() {
        return isDayFlagSet(1 << Calendar.TUESDAY - 1);
    }

    public boolean isWednesday() {
        return isDayFlagSet(1 << Calendar.WEDNESDAY - 1);
    }

    public boolean isDayOfWeek(Calendar day) {
        // Uses the 0-based index directly, which matches the Calendar-constant-minus-one bits used
        // by the day setters.
        return isDayFlagSet(1 << getDayOfWeekIndex(day));
    }

    public boolean isDayFlagSet(int flag) {
        // True only when every bit in flag is set, so a multi-day mask asks whether all of those
        // days are selected; getDaysText relies on this for its full-week test.
        return (dayOfWeekFlags & flag) == flag;
    }

    public boolean isRefillEnabled() {
        // Refills count as enabled only with a positive doses-per-refill and the active switch on;
        // null or zero disables them.
        return dosePerRefill != null && dosePerRefill > 0 && refillActive;
    }

    public void removeDose(DoseReminderTrigger dose) {
        // Returns early when no list exists, so removing a dose before any is added does nothing.
        if (CollectionUtils.isEmpty(doses)) {
            return;
        }
        doses.remove(dose);
    }

    public void setDoseMessage(String doseMessage) {
        this.doseMessage = doseMessage;
    }

    public void setDosePerRefill(Integer dosePerRefill) {
        this.dosePerRefill = dosePerRefill;
    }

    public void setDoses(ArrayList<DoseReminderTrigger> doses) {
        this.doses = doses;
    }

    public void setRefillActive(boolean refillActive) {
        this.refillActive = refillActive;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setRefillMessage(String refillMessage) {
        this.refillMessage = refillMessage;
    }

    public void setRefillStartTimeMillis(long refillStartTimeMillis) {
        this.refillStartTimeMillis = refillStartTimeMillis;
    }

    /**
     * Set the trigger time to define when the refill alarm goes off on the refill date
     *
     * @param hoursFromMidnight hours, midnight is 0
     * @param minutes minutes, 0-59
     */
    public void setRefillTriggerTime(int hoursFromMidnight, int minutes) {
        this.refillTriggerSecondsFromMidnight = CollectionUtils.toSecondsFromMidnight(hoursFromMidnight, minutes);
    }

    public void setRemindDaysBeforeRefill(Integer remindDaysBeforeRefill) {
        this.remindDaysBeforeRefill = remindDaysBeforeRefill;
    }

    public void setPharmacyName(String pharmacyName) {
        this.pharmacyName = pharmacyName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the reminder row; doses, color and pharmacy name are not among these columns.
     * Nullable numbers go through DbValueHelper, while the day mask and the refill switch are put
     * directly.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("ReminderId", reminderId);
        DbValueHelper.putNonEmptyString(values, "DoseMessage", doseMessage);
        values.put("DayOfWeekFlags", dayOfWeekFlags);
        DbValueHelper.putNonEmptyString(values, "RefillMessage", refillMessage);
        DbValueHelper.putInteger(values, "DosePerRefill", dosePerRefill);
        DbValueHelper.putLong(values, "RefillStartTimeMillis", refillStartTimeMillis);
        DbValueHelper.putInteger(values, "RemindDaysBeforeRefill", remindDaysBeforeRefill);
        DbValueHelper.putInteger(values, "RefillTriggerSecondsFromMidnight", refillTriggerSecondsFromMidnight);

        values.put("IsRefillActive", refillActive);

        return values;
    }

    public void addDose(int hoursFromMidnight, int minutes) {
        // The list is created lazily, so a reminder can exist with null doses.
        if (doses == null) {
            doses = new ArrayList<>();
        }

        int totalSeconds = CollectionUtils.toSecondsFromMidnight(hoursFromMidnight, minutes);
        DoseReminderTrigger trigger = new DoseReminderTrigger(reminderId, totalSeconds);
        // contains uses DoseReminderTrigger.equals, so a time already in the list is not added
        // twice and the list is not sorted again.
        if (!doses.contains(trigger)) {
            doses.add(trigger);

            // sort after adding
            Collections.sort(doses, new DoseReminderTrigger.TriggerComparator());
        }
    }

    public boolean isNoDaySelected() {
        // The result equals a test that all seven low mask bits are zero.
        boolean isNoDaySelected = true;
        for (int i=0; i<7; i++) {
            int dayFlag = 1 << i;
            if (isDayFlagSet(dayFlag)) {
                isNoDaySelected = false;
            }
        }

        return isNoDaySelected;
    }

    /**
     * Get the number of days between this day (such as Wednesday), and the next day reminder
     * that is flagged (such as Saturday).
     *
     * @param dateTime Date we want to calculate next time from
     * @return Whole days only
     */
    public Integer getDaysUntilNextDay(Calendar dateTime) {
        if (dateTime == null) {
            return null;
        }

        // days counts the candidate day itself, so a flagged next day gives 1. The search starts
        // with the day after dateTime and never checks dateTime's own day first.
        int days = 1;
        int dayIndexInRotation = (getDayOfWeekIndex(dateTime) + 1) % 7;
        int searchDayIndexCount = 0;
        // Example: from Wednesday (index 3) with only Saturday set, indexes 4 and 5 are skipped
        // and index 6 matches, giving 3. With only the same weekday set the answer is 7. With no
        // day set the loop stops after seven tries and returns 8.
        while (searchDayIndexCount < 7 && !isDayFlagSet(1 << dayIndexInRotation)) {
            ++dayIndexInRotation;
            dayIndexInRotation = dayIndexInRotation % 7;
            ++days;
            ++searchDayIndexCount;
        }
        return days;
    }

    public String getDaysText(Context context) {
        // An empty cached string counts as missing, so a reminder with no days set rebuilds its
        // label on every call.
        if (TextUtils.isEmpty(cachedDaysText)) {
            // Builds the same 0x7F full-week mask as the constructor, one day at a time.
            int fullWeekBits = 1 << Calendar.SUNDAY - 1;
            fullWeekBits = fullWeekBits | 1 << Calendar.MONDAY - 1;
            fullWeekBits = fullWeekBits | 1 << Calendar.TUESDAY - 1;
            fullWeekBits = fullWeekBits | 1 << Calendar.WEDNESDAY - 1;
            fullWeekBits = fullWeekBits | 1 << Calendar.THURSDAY - 1;
            fullWeekBits = fullWeekBits | 1 << Calendar.FRIDAY - 1;
            fullWeekBits = fullWeekBits | 1 << Calendar.SATURDAY - 1;

            Resources resources = context.getResources();

            // Verify if every day is selected
            if (isDayFlagSet(fullWeekBits)) {
                cachedDaysText = resources.getString(R.string.every_day);
            } else {
                // Find the last set day in the rotation
                int lastSetDayBit = 0;
                // Records the highest selected index so the join below knows where to stop adding
                // commas.
                for (int i = 0; i < 7; ++i) {
                    if (isDayFlagSet(1 << i)) {
                        lastSetDayBit = i;
                    }
                }

                // Create list of days like: Mon, Tue, Sat
                StringBuilder dayText = new StringBuilder();
                // Example: Monday, Tuesday and Saturday (bits 1, 2, 6) give lastSetDayBit 6 and a
                // label like Mon, Tue, Sat in the resource language, with no comma after the last
                // day.
                for (int i = 0; i < 7; ++i) {
                    int bitValue = 1 << i;
                    if (isDayFlagSet(bitValue)) {

                        int dayAbbreviationResId = getDayAbbreviationResId(bitValue);
                        // Every bit from 0 to 6 has an abbreviation, so the zero result from
                        // getDayAbbreviationResId acts only as a guard.
                        if (dayAbbreviationResId > 0) {
                            String dayLabel = resources.getString(dayAbbreviationResId);
                            dayText.append(dayLabel);

                            // Add comma unless this is the last day
                            if (i < lastSetDayBit) {
                                dayText.append(", ");
                            }
                        }
                    }
                }
                cachedDaysText = dayText.toString();
            }
        }
        return cachedDaysText;
    }

    public String getDoseMessage() {
        return doseMessage;
    }

    public Integer getDosePerRefill() {
        return dosePerRefill;
    }

    public ArrayList<DoseReminderTrigger> getDoses() {
        return doses;
    }

    /**
     * Get the date and time of the next upcoming dose
     *
     * @return Time text of the next dose
     */
    public String getNextDoseText(Context context) {
        // RxAlarmReceiver computes the next dose time; null means there is no upcoming dose, and
        // it is shown as an empty string.
        Long nextDoseTimeMillis= RxAlarmReceiver.getNextDoseTimeMillis(this);
        if (nextDoseTimeMillis == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nextDoseTimeMillis);

        boolean isToday = CollectionUtils.isToday(calendar);
        boolean isTomorrow = CollectionUtils.isTomorrow(calendar);

        // Today and tomorrow show only the localized time inside a today-at or tomorrow-at string;
        // any other day uses the full date-time pattern.
        if (isToday || isTomorrow) {
            String localizedTime = DateFormat.format(CollectionUtils.getTimePattern(context), calendar).toString();
            int resourceId = isToday ? R.string.today_at_time : R.string.tomorrow_at_time;
            return context.getResources().getString(resourceId, localizedTime);

        } else {
            return DateFormat.format(CollectionUtils.getDateTimePattern(context, true), calendar).toString();
        }
    }

    /**
     * Get the date of the next upcoming refill
     *
     * @return Date text of the next refill
     */
    public String getNextRefillText(Context context) {
        // An inactive refill shows nothing, even if an alarm could be computed.
        if (!refillActive) {
            return "";
        }

        // A null schedule and a schedule without a time both yield an empty string.
        RxAlarmReceiver.AlarmSchedule alarmSchedule = RxAlarmReceiver.getRefillAlarm(this);
        if (alarmSchedule == null) {
            return "";
        }

        Long nextTimeMillis = alarmSchedule.getTimeMillis();
        if (nextTimeMillis == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nextTimeMillis);

        boolean isToday = CollectionUtils.isToday(calendar);
        boolean isTomorrow = CollectionUtils.isTomorrow(calendar);

        if (isToday || isTomorrow) {
            int resourceId = isToday ? R.string.today : R.string.tomorrow;
            return context.getResources().getString(resourceId);

        } else {
            // Later days use an abbreviated weekday, an abbreviated month and the day of month, in
            // the device's default time zone.
            return DateFormat.format("EEE, MMM d", calendar).toString();
        }
    }

    public String getDoseCountText(Context context) {
        if (CollectionUtils.isEmpty(doses)) {
            return "";
        }

        int numDoses = doses.size();
        // getQuantityString picks the plural form from numDoses and also fills it into the text,
        // so it is passed twice.
        return context.getResources().getQuantityString(R.plurals.number_of_doses, numDoses, numDoses);
    }

    public Integer getColor() {
        return color;
    }

    public String getRefillMessage() {
        return refillMessage;
    }

    public long getRefillStartTimeMillis() {
        return refillStartTimeMillis;
    }

    public String getRefillTriggerTimeText(Context context) {
        return CollectionUtils.formatSeconds(context, refillTriggerSecondsFromMidnight);
    }

    public Integer getRefillTriggerSecondsFromMidnight() {
        return refillTriggerSecondsFromMidnight;
    }

    public Integer getRemindDaysBeforeRefill() {
        return remindDaysBeforeRefill;
    }

    public String getReminderId() {
        return reminderId;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Maps a single-day bit to its abbreviation string; a mask with more than one bit, or no bit,
     * gets 0.
     */
    private int getDayAbbreviationResId(int dayBitValue) {
        switch (dayBitValue) {
            // The shift expressions are constants, which lets them serve as case labels: Sunday is
            // 1, Monday 2, and so on up to Saturday at 64.
            case 1 << Calendar.SUNDAY - 1: return R.string.sunday_abbreviation;
            case 1 << Calendar.MONDAY - 1: return R.string.monday_abbreviation;
            case 1 << Calendar.TUESDAY - 1: return R.string.tuesday_abbreviation;
            case 1 << Calendar.WEDNESDAY - 1: return R.string.wednesday_abbreviation;
            case 1 << Calendar.THURSDAY - 1: return R.string.thursday_abbreviation;
            case 1 << Calendar.FRIDAY - 1: return R.string.friday_abbreviation;
            case 1 << Calendar.SATURDAY - 1: return R.string.saturday_abbreviation;
            default: return 0;
        }
    }

    public String getRefillStartDateText(Context context) {
        // Zero or negative means no start date; otherwise the date is shown as two-digit month and
        // day and four-digit year in the device's zone.
        if (refillStartTimeMillis <= 0) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(refillStartTimeMillis);
        return DateFormat.format("MM/dd/yyyy", calendar).toString();
    }

    // Creates a reminder from a database cursor
    public Reminder(Cursor cursor) {
        // Reads the same columns that toContentValues writes, plus _id; doses, color and pharmacy
        // name are not in the row and stay null here.
        id = DbValueHelper.getInt(cursor, "_id");
        reminderId = DbValueHelper.getString(cursor, "ReminderId");
        doseMessage = DbValueHelper.getString(cursor, "DoseMessage");
        dayOfWeekFlags = DbValueHelper.getInt(cursor, "DayOfWeekFlags");
        refillMessage = DbValueHelper.getString(cursor, "RefillMessage");
        dosePerRefill = DbValueHelper.getNullableInt(cursor, "DosePerRefill");
        refillStartTimeMillis = DbValueHelper.getLong(cursor, "RefillStartTimeMillis");
        remindDaysBeforeRefill = DbValueHelper.getNullableInt(cursor, "RemindDaysBeforeRefill");
        refillTriggerSecondsFromMidnight = DbValueHelper.getNullableInt(cursor, "RefillTriggerSecondsFromMidnight");
        refillActive = DbValueHelper.getBoolean(cursor, "IsRefillActive");
    }



    // Parcel methods
    protected Reminder(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; each nullable Integer is
        // preceded by a byte, 0 for null and 1 for a value.
        reminderId = in.readString();
        doseMessage = in.readString();
        dayOfWeekFlags = in.readInt();
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        refillMessage = in.readString();
        if (in.readByte() == 0) {
            dosePerRefill = null;
        } else {
            dosePerRefill = in.readInt();
        }
        refillStartTimeMillis = in.readLong();
        if (in.readByte() == 0) {
            remindDaysBeforeRefill = null;
        } else {
            remindDaysBeforeRefill = in.readInt();
        }
        if (in.readByte() == 0) {
            refillTriggerSecondsFromMidnight = null;
        } else {
            refillTriggerSecondsFromMidnight = in.readInt();
        }
        refillActive = in.readByte() != 0;
        // Doses are rebuilt with DoseReminderTrigger.CREATOR to match writeTypedList.
        doses = in.createTypedArrayList(DoseReminderTrigger.CREATOR);
        if (in.readByte() == 0) {
            color = null;
        } else {
            color = in.readInt();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must be added at the same position in the Parcel constructor, or
        // every later field is read out of step. cachedDaysText and pharmacyName are not written,
        // so a parcelled copy rebuilds its label and has no pharmacy name.
        dest.writeString(reminderId);
        dest.writeString(doseMessage);
        dest.writeInt(dayOfWeekFlags);
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeString(refillMessage);
        if (dosePerRefill == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(dosePerRefill);
        }
        dest.writeLong(refillStartTimeMillis);
        if (remindDaysBeforeRefill == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(remindDaysBeforeRefill);
        }
        if (refillTriggerSecondsFromMidnight == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(refillTriggerSecondsFromMidnight);
        }
        // The boolean is sent as a byte because the Parcel constructor reads it back with
        // readByte.
        dest.writeByte((byte) (refillActive ? 1 : 0));
        dest.writeTypedList(doses);
        if (color == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(color);
        }
    }

    /**
     * Used by Android to rebuild reminders, and arrays of them, from a Parcel.
     */
    public static final Creator<Reminder> CREATOR = new Creator<Reminder>() {
        @Override
        public Reminder createFromParcel(Parcel in) {
            return new Reminder(in);
        }

        @Override
        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };

    public boolean isFriday() {
        return isDayFlagSet(1 << Calendar.FRIDAY - 1);
    }

    public boolean isMonday() {
        return isDayFlagSet(1 << Calendar.MONDAY - 1);
    }

    public boolean isSaturday() {
        return isDayFlagSet(1 << Calendar.SATURDAY - 1);
    }

    public boolean isThursday() {
        return isDayFlagSet(1 << Calendar.THURSDAY - 1);
    }

    public boolean isSunday() {
        return isDayFlagSet(1 << Calendar.SUNDAY - 1);
    }

}
