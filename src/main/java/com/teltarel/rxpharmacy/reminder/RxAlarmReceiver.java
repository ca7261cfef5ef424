/*
 * Works out when a reminder's next dose and next refill alarms go off and keeps them set in
 * AlarmManager. scheduleAlarms cancels both pending intents of a reminder and then sets whichever
 * of getNextDoseTimeMillis and getRefillAlarm returns a time. Each alarm fires once, so onReceive
 * posts the notification for the fired type and then schedules the same reminder again to set the
 * following one. A broadcast with no reminder id hands the work to ReminderIntentService. The
 * package-private overloads take "now" as an argument, and the public ones pass the current time.
 */
package com.teltarel.rxpharmacy.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.core.app.AlarmManagerCompat;

import com.teltarel.rxpharmacy.data.DoseReminderTrigger;
import com.teltarel.rxpharmacy.data.Reminder;
import com.teltarel.rxpharmacy.db.ReminderNewsDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Schedules the dose and refill alarms of a reminder and posts the notification when one fires.
 * Each reminder uses the request codes id*3 (dose) and id*3+1 (refill), as NotificationHelper does.
 */
public class RxAlarmReceiver extends BroadcastReceiver
{
    /**
     * The fired intent carries the reminder's string id; onReceive looks it up among the stored
     * reminders, so a deleted reminder fires nothing.
     */
    private static final String EXTRA_REMINDER_ID = "rxpharmacy.reminder.EXTRA_REMINDER_ID";
    private static final String EXTRA_TYPE = "rxpharmacy.reminder.EXTRA_TYPE";
    private static final int TYPE_DOSE = 0;
    private static final int TYPE_REFILL = 1;

    /**
     * When a refill alarm goes off.
     */
    public static class AlarmSchedule
    {
        /**
         * Boxed, matching the Long returned by the dose calculation.
         */
        private final Long timeMillis;

        AlarmSchedule(Long timeMillis)
        {
            this.timeMillis = timeMillis;
        }

        public Long getTimeMillis()
        {
            return this.timeMillis;
        }
    }



    /**
     * The time of day comes from seconds after midnight: 30600 gives 30600/3600 = 8 hours,
     * (30600%3600)/60 = 30 minutes and 0 seconds, so 08:30:00.000 on the given day.
     */
    private static Calendar atSeconds(Calendar day, int secondsFromMidnight)
    {
        // A clone is used so the caller's calendar, often "now", is left unchanged.
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, secondsFromMidnight / 3600);
        time.set(Calendar.MINUTE, (secondsFromMidnight % 3600) / 60);
        time.set(Calendar.SECOND, secondsFromMidnight % 60);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    public static Long getNextDoseTimeMillis(Reminder reminder)
    {
        return getNextDoseTimeMillis(reminder, Calendar.getInstance());
    }

    /**
     * The first dose time after now on a day the reminder is set for, or null without doses or days.
     */
    static Long getNextDoseTimeMillis(Reminder reminder, Calendar now)
    {
        ArrayList<DoseReminderTrigger> doses = reminder.getDoses();
        if (doses == null || doses.isEmpty() || reminder.isNoDaySelected())
        {
            return null;
        }

        // On a set day the doses are tried in list order, and the first one still ahead of now
        // wins. With doses at 08:00 and 20:00 and now 12:00, 08:00 is past and 20:00 is returned.
        // At 21:00 both are past, and the search moves to a later day.
        if (reminder.isDayOfWeek(now))
        {
            for (DoseReminderTrigger dose : doses)
            {
                Calendar time = atSeconds(now, dose.getTriggerSecondsFromMidnight());
                if (time.after(now))
                {
                    return time.getTimeInMillis();
                }
            }
        }

        Calendar day = (Calendar) now.clone();
        // getDaysUntilNextDay gives the offset to the next set day, and that day uses the time of
        // the first dose in the list.
        day.add(Calendar.DAY_OF_MONTH, reminder.getDaysUntilNextDay(now));
        return atSeconds(day, doses.get(0).getTriggerSecondsFromMidnight()).getTimeInMillis();
    }

    public static AlarmSchedule getRefillAlarm(Reminder reminder)
    {
        return getRefillAlarm(reminder, Calendar.getInstance());
    }

    /**
     * A supply of getDosePerRefill doses starts on the refill start day and is used up by the
     * doses of each set day. The reminder goes off getRemindDaysBeforeRefill days before the first
     * day without supply; once that time has passed, the next supply is taken to start that day.
     */
    static AlarmSchedule getRefillAlarm(Reminder reminder, Calendar now)
    {
        ArrayList<DoseReminderTrigger> doses = reminder.getDoses();
        // With refill off, no start time, no doses or no days there is no refill alarm.
        if (!reminder.isRefillEnabled() || reminder.getRefillStartTimeMillis() <= 0
                || doses == null || doses.isEmpty() || reminder.isNoDaySelected())
        {
            return null;
        }

        Integer daysBefore = reminder.getRemindDaysBeforeRefill();
        Integer triggerSeconds = reminder.getRefillTriggerSecondsFromMidnight();
        if (triggerSeconds == null)
        {
            // Without its own refill time the alarm uses the time of the first dose.
            triggerSeconds = doses.get(0).getTriggerSecondsFromMidnight();
        }

        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(reminder.getRefillStartTimeMillis());
        // Counting starts at midnight of the refill start day, whatever time of day was stored.
        day = atSeconds(day, 0);
        while (true)
        {
            // Each pass models one supply. With 30 doses per refill, two doses a day and every day
            // set, 15 days use it up, so day becomes start+15. With a three-day lead the alarm is
            // start+12 at the trigger time.
            int remaining = reminder.getDosePerRefill();
            while (remaining > 0)
            {
                if (reminder.isDayOfWeek(day))
                {
                    // Only set days use supply. A day can use more than is left: 5 doses at 2 a
                    // day gives 5, 3, 1, -1, which ends after three days.
                    remaining -= doses.size();
                }
                day.add(Calendar.DAY_OF_MONTH, 1);
            }

            // day is now the first day without supply.
            Calendar alarm = atSeconds(day, triggerSeconds);
            // A null lead time puts the alarm on the first day without supply itself.
            alarm.add(Calendar.DAY_OF_MONTH, daysBefore == null ? 0 : -daysBefore);
            // If the alarm is already past, the loop goes round again and starts the next supply
            // from that day, so day carries over to the next pass.
            if (alarm.after(now))
            {
                return new AlarmSchedule(alarm.getTimeInMillis());
            }
        }
    }

    private static PendingIntent getPendingIntent(Context context, Reminder reminder, int type)
    {
        Intent intent = new Intent(context, RxAlarmReceiver.class);
        intent.putExtra(EXTRA_REMINDER_ID, reminder.getReminderId());
        intent.putExtra(EXTRA_TYPE, type);
        // Dose and refill get different request codes, so they are two separate alarms.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent, and
        // FLAG_IMMUTABLE keeps the system from changing them.
        return PendingIntent.getBroadcast(context, reminder.getId() * 3 + type, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets the next dose and refill alarms of a stored reminder, replacing earlier ones.
     */
    public static void scheduleAlarms(Context context, Reminder reminder)
    {
        // Without a stored id there is no request code, so nothing is scheduled.
        if (reminder.getId() == null)
        {
            return;
        }

        // Cancelling first removes an alarm whose new time is null, for example after refill is
        // turned off, which setting alone would not.
        cancelAlarm(context, reminder);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Long doseTime = getNextDoseTimeMillis(reminder);
        if (doseTime != null)
        {
            // setAndAllowWhileIdle lets the wakeup alarm fire while the device is in Doze.
            AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, doseTime,
                    getPendingIntent(context, reminder, TYPE_DOSE));
        }

        AlarmSchedule refill = getRefillAlarm(reminder);
        if (refill != null)
        {
            AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, refill.getTimeMillis(),
                    getPendingIntent(context, reminder, TYPE_REFILL));
        }
    }

    public static void cancelAlarm(Context context, Reminder reminder)
    {
        if (reminder == null || reminder.getId() == null)
        {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel matches on the same request code and intent, so both alarms set by scheduleAlarms
        // are removed.
        alarmManager.cancel(getPendingIntent(context, reminder, TYPE_DOSE));
        alarmManager.cancel(getPendingIntent(context, reminder, TYPE_REFILL));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String reminderId = intent.getStringExtra(EXTRA_REMINDER_ID);
        // Boot clears every alarm, so all reminders are scheduled again.
        if (TextUtils.isEmpty(reminderId))
        {
            ReminderIntentService.enqueueWork(context, new Intent());
            return;
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getReadableDatabase();
        // The database is read again when the alarm fires, so the notification uses the reminder's
        // current messages and color.
        ArrayList<Reminder> reminders = ReminderNewsDb.getReminders(db);
        if (reminders == null)
        {
            return;
        }

        for (Reminder reminder : reminders)
        {
            if (!reminderId.equals(reminder.getReminderId()))
            {
                continue;
            }

            // A missing type counts as a dose alarm.
            if (intent.getIntExtra(EXTRA_TYPE, TYPE_DOSE) == TYPE_REFILL)
            {
                NotificationHelper.showRefillReminder(context, reminder.getId(), reminder.getRefillMessage(), reminder.getColor());
            }
            else
            {
                NotificationHelper.showDoseReminder(context, reminder.getId(), reminder.getDoseMessage(), reminder.getColor());
            }

            // Scheduling again sets the next dose or refill time after the one that just fired.
            scheduleAlarms(context, reminder);
            return;
        }
    }
}
