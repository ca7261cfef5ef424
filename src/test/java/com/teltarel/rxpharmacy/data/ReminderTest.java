/*
 * Checks the text helpers of Reminder, which read their strings through the application context.
 * The next-dose and next-refill texts also depend on the device's current clock, so the tests
 * build their dates from Calendar.getInstance rather than from fixed values.
 */
package com.teltarel.rxpharmacy.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A reminder set for the single weekday of the given calendar. */
    private static Reminder onlyOn(Calendar day) {
        Reminder reminder = new Reminder();
        reminder.setSunday(false);
        reminder.setMonday(false);
        reminder.setTuesday(false);
        reminder.setWednesday(false);
        reminder.setThursday(false);
        reminder.setFriday(false);
        reminder.setSaturday(false);
        // The six listed cases leave Saturday as the only weekday for the default branch.
        switch (day.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY: reminder.setSunday(true); break;
            case Calendar.MONDAY: reminder.setMonday(true); break;
            case Calendar.TUESDAY: reminder.setTuesday(true); break;
            case Calendar.WEDNESDAY: reminder.setWednesday(true); break;
            case Calendar.THURSDAY: reminder.setThursday(true); break;
            case Calendar.FRIDAY: reminder.setFriday(true); break;
            default: reminder.setSaturday(true); break;
        }
        return reminder;
    }

    @Test
    public void daysAndDoseCountTexts() {
        Reminder reminder = new Reminder();
        // A new reminder is set for every day and has no doses, so its dose count text is empty.
        assertEquals("Every day", reminder.getDaysText(context));
        assertEquals("", reminder.getDoseCountText(context));

        reminder.setSunday(false);
        reminder.setWednesday(false);
        reminder.setThursday(false);
        reminder.setFriday(false);
        reminder.addDose(8, 0);
        reminder.addDose(20, 0);
        // Clearing Sunday, Wednesday, Thursday and Friday leaves three days, joined with commas in
        // weekday order.
        assertEquals("Mon, Tue, Sat", reminder.getDaysText(context));
        assertEquals("2 doses a day", reminder.getDoseCountText(context));
    }

    @Test
    public void nextDoseOnTheNextSetDayIsTomorrowAtItsTime() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow is the only set day, so the next dose cannot fall today, whatever the current
        // time is.
        Reminder reminder = onlyOn(tomorrow);
        reminder.addDose(8, 30);

        String text = reminder.getNextDoseText(context);
        // Only "8:30" is checked, which both an "8:30 AM" and a "08:30" form of the time contain.
        assertTrue(text, text.startsWith("Tomorrow at ") && text.contains("8:30"));
    }

    @Test
    public void refillIsDueTheSetDaysBeforeTheSupplyRunsOut() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        Reminder reminder = new Reminder();
        reminder.addDose(8, 0);
        // Two daily doses last today and tomorrow; the reminder comes one day before they run out.
        reminder.setDosePerRefill(2);
        reminder.setRefillStartTimeMillis(today.getTimeInMillis());
        reminder.setRemindDaysBeforeRefill(1);
        reminder.setRefillTriggerTime(9, 0);
        // While the refill reminder is not active, no refill text is given.
        assertEquals("", reminder.getNextRefillText(context));

        reminder.setRefillActive(true);
        assertEquals("Tomorrow", reminder.getNextRefillText(context));
    }
}
