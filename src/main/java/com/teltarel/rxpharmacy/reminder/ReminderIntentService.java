/*
 * Sets the alarms of every stored reminder again. The static rescheduleAll runs on the caller's
 * thread and is also used directly by the reminder save task; onHandleWork runs it on the
 * JobIntentService worker thread whenever work is enqueued.
 */
package com.teltarel.rxpharmacy.reminder;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.teltarel.rxpharmacy.data.Reminder;
import com.teltarel.rxpharmacy.db.ReminderNewsDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;

import java.util.ArrayList;

/**
 * Schedules the alarms of every stored reminder again, for example when the app starts.
 */
public class ReminderIntentService extends JobIntentService
{
    /**
     * JobIntentService needs one fixed job id per service class for all its enqueued work.
     */
    private static final int JOB_ID = 7001;

    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, ReminderIntentService.class, JOB_ID, work);
    }

    public static void rescheduleAll(Context context)
    {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getReadableDatabase();
        // The read happens on the calling thread; both onHandleWork and the save task call it off
        // the main thread.
        ArrayList<Reminder> reminders = ReminderNewsDb.getReminders(db);
        // No stored pharmacy means no reminders.
        if (reminders == null)
        {
            return;
        }

        for (Reminder reminder : reminders)
        {
            // Each call cancels that reminder's earlier alarms before setting new ones, so running
            // this again does not stack alarms.
            RxAlarmReceiver.scheduleAlarms(context, reminder);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        // The intent carries nothing; every enqueue does the same full reschedule.
        rescheduleAll(getApplicationContext());
    }
}
