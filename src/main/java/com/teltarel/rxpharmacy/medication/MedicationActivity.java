/*
 * Hosts the medications screen in a toolbar activity with the activity_medication layout. It adds
 * the health menu, whose reminder item opens ReminderActivity.
 */
package com.teltarel.rxpharmacy.medication;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.reminder.ReminderActivity;

public class MedicationActivity extends BaseToolbarActivity
{
    @Override
    protected boolean addMenuItems( final Menu menu )
    {
        super.addMenuItems( menu );
        // The base items are added first and the health menu is inflated after them into the same
        // menu.
        getMenuInflater().inflate( R.menu.health_menu, menu );
        return true;
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setActionBarTitle( R.string.medications_title );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        if ( item == null )
        {
            // A null item is reported as not handled.
            return false;
        }

        if ( item.getItemId() != R.id.addMedicationReminder )
        {
            // Only the reminder item is handled here; every other item goes to the base class.
            return super.onOptionsItemSelected( item );
        }

        startActivity( new Intent( this, ReminderActivity.class ) );
        // Returning true marks the selection as consumed.
        return true;
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_medication;
    }
}
