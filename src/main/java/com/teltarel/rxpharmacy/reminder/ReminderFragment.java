/*
 * Shows the stored reminders in a list inside the base class's empty-state layout. The base class
 * calls createAdapter, and this fragment keeps that adapter so its own reminders loader can fill
 * it. The account callback does nothing here, because reminders do not depend on an account. The
 * base class's add action opens UpdateReminderActivity.
 */
package com.teltarel.rxpharmacy.reminder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseEmptyStateFragment;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.Reminder;
import com.teltarel.rxpharmacy.db.loader.RemindersLoader;

import java.util.ArrayList;

/**
 * List of the stored reminders; the add button opens an empty reminder. No account is needed.
 */
public class ReminderFragment extends BaseEmptyStateFragment
{
    /**
     * Kept from createAdapter so the loader callback can hand it each new list.
     */
    private ReminderAdapter reminderAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The base class starts its own account loader here, so the reminders loader is added
        // after it under a separate id.
        super.onActivityCreated(savedInstanceState);

        // Id 1, since the base class uses 0 for the account.
        getLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<ArrayList<Reminder>>()
        {
            @NonNull
            @Override
            public Loader<ArrayList<Reminder>> onCreateLoader(int id, @Nullable Bundle args)
            {
                // context is the base class's field; RemindersLoader delivers the stored reminders
                // and reloads when notifyRemindersChanged is called after a save.
                return new RemindersLoader(context);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<ArrayList<Reminder>> loader, ArrayList<Reminder> data)
            {
                // The list is swapped before updateUi runs, so the base class sees the new item
                // count when it chooses between the list and the empty state.
                reminderAdapter.setReminders(data);
                // userAccount is the account the base class already holds; it is passed back
                // unchanged, since the reminder list itself does not use it.
                updateUi(userAccount);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<ArrayList<Reminder>> loader)
            {
            }
        });
    }

    @Override
    protected void onDataLoaded(AccountLoadResult accountData)
    {
    }

    @Override
    protected RecyclerView.Adapter createAdapter()
    {
        reminderAdapter = new ReminderAdapter();
        return reminderAdapter;
    }

    @Override
    protected boolean isAccountRequired()
    {
        // False lets the list and its add action work with no stored account.
        return false;
    }

    @Override
    protected Class<?> getTargetActivity()
    {
        return UpdateReminderActivity.class;
    }

    @Override
    protected int getHeaderTitleRes()
    {
        return R.string.reminder_empty_title;
    }

    @Override
    protected int getEmptyTitleRes()
    {
        return R.string.reminder_empty_message;
    }

    @Override
    protected int getEmptyMessageRes()
    {
        return R.string.reminder_empty_message;
    }

    @Override
    protected int getIconRes()
    {
        return R.drawable.vector_icon_alarm_black;
    }

    @Override
    protected int getActionTextRes()
    {
        return R.string.reminder_add_button_text;
    }



    private static class ReminderAdapter extends RecyclerView.Adapter<ReminderViewHolder>
    {
        private ArrayList<Reminder> reminders;

        void setReminders(ArrayList<Reminder> reminders)
        {
            // The list is used as given, not copied, and every row is rebound.
            this.reminders = reminders;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount()
        {
            // Before the first load the list is null, which counts as zero rows.
            return this.reminders == null ? 0 : this.reminders.size();
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the hash of the reminder's string id, so two reminders whose ids hash
            // alike get the same item id.
            return this.reminders.get(position).getReminderId().hashCode();
        }

        @NonNull
        @Override
        public ReminderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new ReminderViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.reminder_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ReminderViewHolder holder, int position)
        {
            holder.bind(this.reminders.get(position));
        }
    }
}
