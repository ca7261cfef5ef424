/*
 * Shows one reminder as a list row and opens its edit screen on tap. The constructor looks up the
 * row's text views once and attaches the click listener. bind then stores the reminder and fills
 * those views with text the reminder formats using the application context. The tap handler reads
 * the stored reminder when the tap happens, so it always acts on whatever bind last received.
 * getReminder returns that same stored value.
 */
package com.teltarel.rxpharmacy.reminder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Reminder;

public class ReminderViewHolder extends RecyclerView.ViewHolder
{
    private Reminder reminder;
    /**
     * Taken from the application context rather than the row's own context; it is used only to
     * format reminder text in bind.
     */
    private Context context;

    private TextView doseMessageView;
    private TextView doseView;
    private TextView numberOfDosesView;
    private TextView daysOfWeekView;
    private TextView refillView;
    private TextView refillTitleView;



    public ReminderViewHolder(View itemView)
    {
        super(itemView);

        this.context = itemView.getContext().getApplicationContext();
        this.doseMessageView = itemView.findViewById(R.id.dose_message);
        this.doseView = itemView.findViewById(R.id.dose);
        this.refillTitleView = itemView.findViewById(R.id.refill_title);
        this.refillView = itemView.findViewById(R.id.refill);
        this.numberOfDosesView = itemView.findViewById(R.id.number_of_doses);
        this.daysOfWeekView = itemView.findViewById(R.id.days_of_week);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                // The view's own context is used here, not the stored application context, because
                // only an Activity can start the update screen. Rows whose context is not an
                // Activity, or whose activity is finishing, ignore the tap.
                Context context = view.getContext();
                if (!(context instanceof Activity))
                {
                    return;
                }

                Activity activity = (Activity) context;
                if (activity.isFinishing())
                {
                    return;
                }

                // The reminder field is read at tap time, so it reflects the latest bind call,
                // including a null one.
                UpdateReminderActivity.start(activity, reminder);
            }
        });
    }



    public void bind(Reminder reminder)
    {
        this.reminder = reminder;

        // Defaults for a null reminder: every text becomes null, which leaves each TextView empty,
        // and the refill views end up hidden.
        boolean isRefillEnabled = false;
        String doseMessage = null;
        String dose = null;
        String refill = null;
        String numberOfDoses = null;
        String daysOfWeek = null;
        if (this.reminder != null)
        {
            isRefillEnabled = reminder.isRefillEnabled();
            doseMessage = reminder.getDoseMessage();
            dose = reminder.getNextDoseText(this.context);
            refill = reminder.getNextRefillText(this.context);
            numberOfDoses = reminder.getDoseCountText(this.context);
            daysOfWeek = reminder.getDaysText(this.context);
        }

        this.doseMessageView.setText(doseMessage);
        this.doseView.setText(dose);
        this.numberOfDosesView.setText(numberOfDoses);
        this.daysOfWeekView.setText(daysOfWeek);

        this.refillView.setText(refill);

        // The refill value and its title appear only for reminders with refills enabled. They are
        // shown and hidden together.
        this.refillView.setVisibility(isRefillEnabled ? View.VISIBLE : View.GONE);
        this.refillTitleView.setVisibility(isRefillEnabled ? View.VISIBLE : View.GONE);
    }
    public Reminder getReminder()
    {
        return this.reminder;
    }
}
