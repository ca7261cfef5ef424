/*
 * Creates or edits one Reminder object in place. The day boxes and the dose, start-date and
 * refill-time pickers write into it as soon as the user picks, while the text fields and the
 * refill checkbox are copied in only when saving. Saving checks days and doses, then on a
 * background task stores the reminder, reschedules every reminder's alarms, notifies the reminders
 * loader and finishes. The delete button, hidden for a new reminder, hands the reminder to
 * DeleteReminderController, which finishes the activity after the delete.
 */
package com.teltarel.rxpharmacy.reminder;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.data.DoseReminderTrigger;
import com.teltarel.rxpharmacy.data.Reminder;
import com.teltarel.rxpharmacy.db.ReminderNewsDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RemindersLoader;

import java.util.Calendar;

/**
 * Creates or edits a reminder: its message, days, dose times and refill settings. Saving stores it
 * and schedules its alarms.
 */
public class UpdateReminderActivity extends BaseToolbarActivity
{
    private static final String EXTRA_REMINDER = "rxpharmacy.reminder.EXTRA_REMINDER";

    /**
     * Every listener changes this one object, and saveReminder stores it.
     */
    private Reminder reminder;
    private EditText doseMessageInput;
    private ViewGroup doseTimes;
    private CheckBox refillEnabled;
    private View refillContainer;
    private EditText dosePerRefillInput;
    private TextView refillStartDate;
    private EditText remindDaysInput;
    private TextView refillTime;
    private EditText refillMessageInput;
    /**
     * The progress view also acts as a busy flag: saveReminder refuses to start while it is
     * visible, and the delete controller gets it too.
     */
    private View progressView;



    /**
     * A null reminder opens an empty one.
     */
    public static void start(Activity activity, Reminder reminder)
    {
        Intent intent = new Intent(activity, UpdateReminderActivity.class);
        intent.putExtra(EXTRA_REMINDER, reminder);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_update_reminder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.update_reminder_title);

        // Reminders are notifications, which the user has to allow from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
        }

        this.reminder = getIntent().getParcelableExtra(EXTRA_REMINDER);
        View deleteButton = findViewById(R.id.delete_button);
        if (this.reminder == null)
        {
            // A new reminder has no stored row to delete, so the delete button is hidden.
            this.reminder = new Reminder();
            deleteButton.setVisibility(View.GONE);
        }

        this.doseMessageInput = findViewById(R.id.dose_message_input);
        this.doseTimes = findViewById(R.id.dose_times);
        this.refillEnabled = findViewById(R.id.refill_enabled);
        this.refillContainer = findViewById(R.id.refill_container);
        this.dosePerRefillInput = findViewById(R.id.dose_per_refill_input);
        this.refillStartDate = findViewById(R.id.refill_start_date);
        this.remindDaysInput = findViewById(R.id.remind_days_input);
        this.refillTime = findViewById(R.id.refill_time);
        this.refillMessageInput = findViewById(R.id.refill_message_input);
        this.progressView = findViewById(R.id.progress);

        // Each value is shown before its listener is attached, so these initial setChecked and
        // setText calls do not write back into the reminder.
        this.doseMessageInput.setText(this.reminder.getDoseMessage());
        bindDay(R.id.day_sunday, Calendar.SUNDAY);
        bindDay(R.id.day_monday, Calendar.MONDAY);
        bindDay(R.id.day_tuesday, Calendar.TUESDAY);
        bindDay(R.id.day_wednesday, Calendar.WEDNESDAY);
        bindDay(R.id.day_thursday, Calendar.THURSDAY);
        bindDay(R.id.day_friday, Calendar.FRIDAY);
        bindDay(R.id.day_saturday, Calendar.SATURDAY);
        showDoseTimes();

        this.refillEnabled.setChecked(this.reminder.isRefillEnabled());
        this.refillContainer.setVisibility(this.reminder.isRefillEnabled() ? View.VISIBLE : View.GONE);
        // A null count shows as an empty field.
        setText(this.dosePerRefillInput, this.reminder.getDosePerRefill());
        setText(this.remindDaysInput, this.reminder.getRemindDaysBeforeRefill());
        this.refillMessageInput.setText(this.reminder.getRefillMessage());
        showRefillTimes();

        // This listener only sets a start date and toggles the section; the enabled flag itself is
        // copied from the checkbox at save.
        this.refillEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                // A new refill supply starts today unless another day is picked.
                if (isChecked && reminder.getRefillStartTimeMillis() <= 0)
                {
                    reminder.setRefillStartTimeMillis(System.currentTimeMillis());
                    showRefillTimes();
                }
                refillContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        findViewById(R.id.add_dose_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                new TimePickerDialog(UpdateReminderActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override public void onTimeSet(TimePicker picker, int hour, int minute)
                    {
                        // Each pick adds one dose time, and the list is redrawn from the reminder.
                        reminder.addDose(hour, minute);
                        showDoseTimes();
                    }
                }, 8, 0, DateFormat.is24HourFormat(UpdateReminderActivity.this)).show();
            }
        });

        this.refillStartDate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                Calendar start = Calendar.getInstance();
                // The date picker opens on the stored start date, or on today when none is set.
                if (reminder.getRefillStartTimeMillis() > 0)
                {
                    start.setTimeInMillis(reminder.getRefillStartTimeMillis());
                }
                new DatePickerDialog(UpdateReminderActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override public void onDateSet(DatePicker picker, int year, int month, int day)
                    {
                        Calendar date = Calendar.getInstance();
                        // clear() zeroes the time fields, so the stored start is local midnight of
                        // the picked day.
                        date.clear();
                        date.set(year, month, day);
                        reminder.setRefillStartTimeMillis(date.getTimeInMillis());
                        showRefillTimes();
                    }
                }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        this.refillTime.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                new TimePickerDialog(UpdateReminderActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override public void onTimeSet(TimePicker picker, int hour, int minute)
                    {
                        // Once set, this time is used instead of the first dose time when the
                        // refill alarm is computed.
                        reminder.setRefillTriggerTime(hour, minute);
                        showRefillTimes();
                    }
                }, 9, 0, DateFormat.is24HourFormat(UpdateReminderActivity.this)).show();
            }
        });

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                saveReminder();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                DeleteReminderController controller = new DeleteReminderController(
                        UpdateReminderActivity.this, reminder, progressView);
                // The screen closes after a delete, since the reminder it edits no longer exists.
                controller.setFinishAfterDelete(true);
                controller.showDeleteDialog();
            }
        });
    }

    private void bindDay(int viewId, final int calendarDay)
    {
        CheckBox dayBox = findViewById(viewId);
        // The shift binds looser than the minus, so Calendar.SUNDAY (1) checks bit 1<<0 = 1 and
        // Calendar.SATURDAY (7) checks bit 1<<6 = 64.
        dayBox.setChecked(this.reminder.isDayFlagSet(1 << calendarDay - 1));
        dayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                switch (calendarDay)
                {
                    case Calendar.SUNDAY: reminder.setSunday(isChecked); break;
                    case Calendar.MONDAY: reminder.setMonday(isChecked); break;
                    case Calendar.TUESDAY: reminder.setTuesday(isChecked); break;
                    case Calendar.WEDNESDAY: reminder.setWednesday(isChecked); break;
                    case Calendar.THURSDAY: reminder.setThursday(isChecked); break;
                    case Calendar.FRIDAY: reminder.setFriday(isChecked); break;
                    // Only Saturday reaches the default, since bindDay is called once for each of
                    // the seven days.
                    default: reminder.setSaturday(isChecked); break;
                }
            }
        });
    }

    /**
     * One row per dose time; tapping a row removes that time.
     */
    private void showDoseTimes()
    {
        // The list is rebuilt from scratch after each add or remove, so it always matches the
        // reminder's doses.
        this.doseTimes.removeAllViews();
        if (this.reminder.getDoses() == null)
        {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (final DoseReminderTrigger dose : this.reminder.getDoses())
        {
            // The parent is passed only for layout params; the row is attached by addView below.
            TextView row = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, this.doseTimes, false);
            row.setText(CollectionUtils.formatSeconds(this, dose.getTriggerSecondsFromMidnight()));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view)
                {
                    // The dose object captured for this row is removed, and the whole list is
                    // redrawn.
                    reminder.removeDose(dose);
                    showDoseTimes();
                }
            });
            this.doseTimes.addView(row);
        }
    }

    private void showRefillTimes()
    {
        this.refillStartDate.setText(this.reminder.getRefillStartDateText(this));
        this.refillTime.setText(this.reminder.getRefillTriggerTimeText(this));
    }

    private static void setText(EditText input, Integer value)
    {
        input.setText(value == null ? "" : value.toString());
    }

    private static Integer parseNumber(String text)
    {
        try
        {
            // Surrounding spaces are trimmed, so " 30 " gives 30; text that is not a whole number
            // gives null instead of an exception.
            return Integer.valueOf(text.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private void saveReminder()
    {
        // Days are checked before doses, and either error stops the save before anything is copied
        // or stored.
        if (this.reminder.isNoDaySelected())
        {
            SnackbarUtils.showError(this, this.doseTimes, R.string.reminder_days_missing);
            return;
        }

        if (CollectionUtils.isEmpty(this.reminder.getDoses()))
        {
            SnackbarUtils.showError(this, this.doseTimes, R.string.reminder_doses_missing);
            return;
        }

        // A second tap while the save task runs is ignored; the view is shown before the task
        // starts, so the guard holds straight away.
        if (this.progressView.getVisibility() == View.VISIBLE)
        {
            return;
        }
        this.progressView.setVisibility(View.VISIBLE);

        // The text fields and the refill checkbox are copied in only now; the other settings were
        // written into the reminder while editing.
        this.reminder.setDoseMessage(this.doseMessageInput.getText().toString());
        this.reminder.setRefillActive(this.refillEnabled.isChecked());
        this.reminder.setDosePerRefill(parseNumber(this.dosePerRefillInput.getText().toString()));
        this.reminder.setRemindDaysBeforeRefill(parseNumber(this.remindDaysInput.getText().toString()));
        this.reminder.setRefillMessage(this.refillMessageInput.getText().toString());

        // The background work uses the application context, which stays valid if the activity
        // closes first.
        final Context context = getApplicationContext();
        final Reminder saved = this.reminder;
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params)
            {
                // The save comes first so rescheduleAll reads the stored version. Every reminder
                // is rescheduled, not only this one, and the loader is notified last so the list
                // reloads with the saved data.
                ReminderNewsDb.saveReminder(context, RxDatabaseHelper.getInstance(context).getWritableDatabase(), saved);
                ReminderIntentService.rescheduleAll(context);
                RemindersLoader.notifyRemindersChanged(context);
                return null;
            }

            @Override protected void onPostExecute(Void result)
            {
                // The progress view is never hidden again, because the activity closes once the
                // work is done.
                finish();
            }
        }.execute();
    }
}
