/*
 * Covers medication reminders: creating one through the Reminders tab, its alarms and
 * notifications, input checks, deletion, and the two time calculations in RxAlarmReceiver.
 * addReminder sets up a reminder through the screens; the tests then read alarms and notifications
 * through Robolectric shadows of the system services. The app start enqueues a job for
 * ReminderIntentService, which schedules stored reminders again, and each fired alarm posts a
 * notification and sets its next alarm. The last two tests call the static time calculations
 * directly with calendars built by at.
 */
package com.teltarel.rxpharmacy.reminder;

import static com.teltarel.rxpharmacy.Screens.click;
import static com.teltarel.rxpharmacy.Screens.follow;
import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.type;
import static com.teltarel.rxpharmacy.Screens.until;
import static com.teltarel.rxpharmacy.refill.TestPharmacy.awaitText;
import static com.teltarel.rxpharmacy.refill.TestPharmacy.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.data.Reminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    /**
     * The shadow of the app's AlarmManager records every alarm set or cancelled, which is how the
     * tests count scheduled alarms.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private MainActivity main;

    private static void pickTime(int hour, int minute) {
        // Each time button opens a TimePickerDialog, so the latest dialog is taken to be that
        // picker.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        // Pressing positive after updateTime hands the chosen time to the reminder screen, as a
        // user tapping OK would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens the Reminders tab of the started app and adds a reminder there: 8:00 and 20:00 on
     * every day but Sunday, with a refill reminder.
     */
    private void addReminder() throws Exception {
        Screens.storePharmacy("riverside", "rs-downtown", true);
        main = launch(MainActivity.class);
        until(() -> main.findViewById(R.id.bottomNav).getVisibility() == View.VISIBLE);
        click(main, R.id.menuReminders);
        // The empty-state button exists only once the Reminders tab has shown its empty list, so
        // both the lookup and isShown are checked.
        until(() -> main.findViewById(R.id.emptyStateButton) != null && main.findViewById(R.id.emptyStateButton).isShown());
        click(main, R.id.emptyStateButton);

        UpdateReminderActivity edit = follow(main, UpdateReminderActivity.class);
        type(edit, R.id.dose_message_input, "Take Lisinopril");
        // Days start all selected, so this click clears Sunday, which is why the list shows Monday
        // to Saturday.
        click(edit, R.id.day_sunday);
        click(edit, R.id.add_dose_button);
        // Doses are entered out of order, 20:00 then 8:00; the list counts them as two doses a
        // day.
        pickTime(20, 0);
        click(edit, R.id.add_dose_button);
        pickTime(8, 0);
        click(edit, R.id.refill_enabled);
        // 30 doses per refill, remind 3 days before the supply runs out, at 9:00.
        type(edit, R.id.dose_per_refill_input, "30");
        type(edit, R.id.remind_days_input, "3");
        click(edit, R.id.refill_time);
        pickTime(9, 0);
        type(edit, R.id.refill_message_input, "Refill Lisinopril");
        click(edit, R.id.save_button);
        until(edit::isFinishing);
        awaitText(main, "Take Lisinopril");
        awaitText(main, "2 doses a day");
        awaitText(main, "Mon, Tue, Wed, Thu, Fri, Sat");
    }

    @Test
    public void savedReminderIsScheduledAgainAtStartAndItsAlarmsPostTheNotifications() throws Exception {
        // The app start enqueues the work that schedules every stored reminder again.
        boolean enqueued = false;
        // The job is checked before addReminder, so it must have been enqueued by the app start
        // itself.
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            enqueued |= job.getService().getClassName().equals(ReminderIntentService.class.getName());
        }
        assertTrue(enqueued);

        addReminder();
        // The saved reminder sets two alarms, one for the next dose and one for the refill
        // reminder.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // That work, run now, schedules the saved reminder's alarms again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        // The service's work method is called directly after every alarm was cancelled, so the two
        // alarms counted next can only come from that run.
        Robolectric.buildService(ReminderIntentService.class).create().get().onHandleWork(new Intent());
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The dose and the refill alarm go off; each posts its notification, which opens the reminders.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            // The saved intent of each pending alarm is sent as a broadcast limited to the app's
            // package, which stands in for the alarm going off.
            context.sendBroadcast(new Intent(shadowOf(alarm.operation).getSavedIntent()).setPackage(context.getPackageName()));
        }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> posted = new ArrayList<>();
        until(() -> shadowOf(notifications).getAllNotifications().size() >= 3);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Each notification is recorded as title and text, and the whole list is the assertion
            // message so a failure shows what was posted.
            posted.add(shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }
        assertTrue(posted.toString(), posted.contains(context.getString(R.string.dose_notification_title) + ": Take Lisinopril"));
        assertTrue(posted.toString(), posted.contains(context.getString(R.string.refill_notification_title) + ": Refill Lisinopril"));
        // Each alarm that went off is set for its next time.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The first notification's tap intent is launched into ReminderActivity, which must list
        // the reminder.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        awaitText(launch(ReminderActivity.class, tap), "Take Lisinopril");
    }

    @Test
    public void reminderNeedsADoseTimeAndADay() throws Exception {
        UpdateReminderActivity edit = launch(UpdateReminderActivity.class);
        // With no dose time, save shows the missing-doses snackbar.
        click(edit, R.id.save_button);
        until(() -> context.getString(R.string.reminder_doses_missing).equals(Screens.snackbar(edit)));

        click(edit, R.id.add_dose_button);
        pickTime(8, 0);
        // Every day starts selected, so clicking all seven clears them; save then shows the
        // missing-days snackbar and the screen stays open.
        for (int day : new int[] { R.id.day_sunday, R.id.day_monday, R.id.day_tuesday, R.id.day_wednesday,
                R.id.day_thursday, R.id.day_friday, R.id.day_saturday }) {
            click(edit, day);
        }
        click(edit, R.id.save_button);
        until(() -> context.getString(R.string.reminder_days_missing).equals(Screens.snackbar(edit)));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void deletedReminderLeavesTheListAndItsAlarmsEnd() throws Exception {
        addReminder();

        row(main, R.id.recycler_view, 0).performClick();
        UpdateReminderActivity edit = follow(main, UpdateReminderActivity.class);
        click(edit, R.id.delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(edit::isFinishing);
        awaitText(main, context.getString(R.string.reminder_empty_message));
        // No alarm left scheduled shows that deleting the reminder cancelled both of its alarms.
        assertNull(alarms.getNextScheduledAlarm());
    }

    /**
     * Builds a calendar at the given day of a fixed January, at the given hour, with minutes zero.
     */
    private static Calendar at(int day, int hour) {
        return new GregorianCalendar(2024, Calendar.JANUARY, day, hour, 0);
    }

    @Test
    public void nextDoseIsTheNextTimeOnASetDay() {
        Reminder reminder = new Reminder();
        reminder.addDose(8, 0);
        reminder.addDose(20, 0);
        // Monday 1 January 2024, 21:00: past the last dose, so 8:00 the next morning.
        assertEquals(at(2, 8).getTimeInMillis(), (long) RxAlarmReceiver.getNextDoseTimeMillis(reminder, at(1, 21)));

        // Monday is never cleared here, so it stays selected from the new reminder's defaults and
        // is the only day left.
        reminder.setSunday(false);
        reminder.setTuesday(false);
        reminder.setWednesday(false);
        reminder.setThursday(false);
        reminder.setFriday(false);
        reminder.setSaturday(false);
        // Mondays only: after Monday's last dose the next one is a week later.
        assertEquals(at(8, 8).getTimeInMillis(), (long) RxAlarmReceiver.getNextDoseTimeMillis(reminder, at(1, 21)));
    }

    @Test
    public void refillReminderComesDaysBeforeTheSupplyRunsOut() {
        Reminder reminder = new Reminder();
        reminder.addDose(8, 0);
        reminder.addDose(20, 0);
        reminder.setRefillActive(true);
        reminder.setDosePerRefill(14);
        reminder.setRemindDaysBeforeRefill(2);
        reminder.setRefillTriggerTime(9, 0);
        reminder.setRefillStartTimeMillis(at(1, 8).getTimeInMillis());

        // 14 doses at two a day last 1 to 7 January; two days before the 8th is the 6th.
        assertEquals(at(6, 9).getTimeInMillis(), (long) RxAlarmReceiver.getRefillAlarm(reminder, at(1, 10)).getTimeMillis());
        // Once that reminder is past, the next supply is taken to start on the 8th.
        assertEquals(at(13, 9).getTimeInMillis(), (long) RxAlarmReceiver.getRefillAlarm(reminder, at(6, 10)).getTimeMillis());
    }
}
