package com.teltarel.rxpharmacy.reminder;

import android.os.Bundle;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;

/**
 * Hosts the reminder list; opened from the medication menu and from reminder notifications.
 */
public class ReminderActivity extends BaseToolbarActivity
{
    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_reminder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same title is used whether the screen is opened from the menu or from a
        // notification.
        setActionBarTitle(R.string.reminders_title);
    }
}
