/*
 * Checks that Reminder.addDose drops a repeated time and keeps its doses sorted by time of day.
 */
package com.teltarel.rxpharmacy.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DoseReminderTriggerTest {

    @Test
    public void doseTimesAreKeptOnceEarliestFirst() {
        Reminder reminder = new Reminder();
        reminder.addDose(20, 0);
        reminder.addDose(8, 30);
        reminder.addDose(20, 0);

        ArrayList<DoseReminderTrigger> doses = reminder.getDoses();
        assertEquals(2, doses.size());
        // 8:30 is 8 * 3600 + 30 * 60 = 30600 seconds after midnight, so it sorts ahead of 20:00 at
        // 72000 even though it was added later.
        assertEquals(8 * 3600 + 30 * 60, doses.get(0).getTriggerSecondsFromMidnight());
        assertEquals(20 * 3600, doses.get(1).getTriggerSecondsFromMidnight());
        assertEquals(reminder.getReminderId(), doses.get(1).getReminderId());
    }
}
