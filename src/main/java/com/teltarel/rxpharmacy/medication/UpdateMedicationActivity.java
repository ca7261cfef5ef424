/*
 * Edits or deletes an existing medication chosen by ID. start() puts the ID and a profile-switch
 * flag into the intent, and readIntentExtras reads them back. onAccountLoaded finds the matching
 * Medication in the loaded data, or finishes the activity. populateViews fills the form and
 * records the name and Rx number that hasChanges compares against. Update submits the found
 * Medication through UpdateMedicationRequest, and delete goes through MedicationDeleter behind a
 * confirm dialog.
 */
package com.teltarel.rxpharmacy.medication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.UpdateMedicationRequest;
import com.teltarel.rxpharmacy.network.UserMedicationRequest;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;

import java.util.ArrayList;

public class UpdateMedicationActivity extends BaseMedicationActivity
{
    /**
     * Form values captured right after populateViews fills the inputs; hasChanges compares the
     * current text against these.
     */
    private String initialName;
    private String initialRxNumber;

    /**
     * Set by onAccountLoaded when an ID matches and cleared when there is no load result.
     */
    private Medication medication;
    private String medicationId;

    private void deleteMedication()
    {
        // Deleting needs the loaded account; without one the tap does nothing.
        if ( loadResult == null )
        {
            return;
        }

        Account account = loadResult.getAccount();

        if ( account == null )
        {
            return;
        }

        PatientProfile profile = null;

        if ( medication != null )
        {
            // The profile is looked up in the loaded data by the medication's profile ID.
            profile = CollectionUtils.findProfile( loadResult, medication.getProfileId() );
        }

        // this.medication may be null here; only the profile lookup is guarded.
        MedicationDeleter deleter = new MedicationDeleter( this, account, this.medication, profile, this.container );
        deleter.setVisibility( View.INVISIBLE );
        deleter.setFinishOnSuccess( true );
        deleter.showConfirmDialog();
    }

    /**
     * A null activity or medication does nothing. The profile-switch flag controls whether the
     * spinner or a fixed name is shown.
     */
    public static void start( final Activity activity, final Medication medication, boolean isAllowProfileSwitch )
    {
        if ( medication == null || activity == null )
        {
            return;
        }

        Intent intent = new Intent( activity, UpdateMedicationActivity.class );
        // Only the ID travels in the intent, and onAccountLoaded looks the medication up again.
        // These keys must match the ones readIntentExtras reads.
        intent.putExtra( "rxpharmacy.medication.EXTRA_MEDICATION_ID", medication.getId() );
        intent.putExtra( "rxpharmacy.medication.EXTRA_ALLOW_PROFILE_SWITCH", isAllowProfileSwitch );
        activity.startActivity( intent );
    }

    private void captureInitialValues()
    {
        this.initialName = this.nameInput.getText().toString();
        this.initialRxNumber = this.rxNumberInput.getText().toString();
    }

    private void showLastUpdated()
    {
        final Context context = getApplicationContext();
        // Only called from populateViews after the medication was checked for null.
        final Long lastUpdated = this.medication.getLastRefillMillis();
        final boolean hasLastUpdated = lastUpdated != null && lastUpdated > 0;
        // The row shows only for a positive timestamp, yet the text is formatted even when the row
        // is hidden, for example for null or 0.
        this.lastUpdatedLayout.setVisibility( hasLastUpdated ? View.VISIBLE : View.GONE );

        this.lastUpdatedText.setText( CollectionUtils.formatDate( context, lastUpdated, false ) );
    }

    private void showRefills()
    {
        Integer refills = this.medication.getRefills();

        // A null count hides the row, while 0 still shows it with the text "0".
        this.refillsLayout.setVisibility( refills == null ? View.GONE : View.VISIBLE );

        if ( refills != null )
        {
            this.refillsText.setText( refills.toString() );
        }
    }

    private void showProfile( final PatientProfile profile )
    {
        if ( profile == null )
        {
            return;
        }

        // The fixed name is set before the spinner lookup, so in fixed-name mode it shows even for
        // a profile missing from the adapter.
        this.profileNameText.setText( profile.getName() );

        int index = this.profileAdapter.getPosition( profile );

        if ( index < 0 )
        {
            return;
        }

        this.profileSpinner.setSelection( index );
    }

    @Override
    protected UserMedicationRequest createRequest( final Context context, final Account account, final Medication medication, final BaseJsonRequest.ResponseListener<Void> listener )
    {
        return new UpdateMedicationRequest( this, account, medication, listener );
    }

    @Override
    protected int getNetworkErrorRes()
    {
        return R.string.update_medication_network_error;
    }

    @Override
    protected int getSuccessMessageRes()
    {
        return R.string.update_medication_success_message;
    }

    @Override
    protected int getTitleRes()
    {
        return R.string.update_medication_title;
    }

    @Override
    protected void populateViews()
    {
        super.populateViews();

        if ( this.loadResult == null || this.medication == null )
        {
            return;
        }

        // A non-empty savedName takes priority over the stored name, so the user's edit is kept.
        // The Rx number is always taken from the stored value.
        this.nameInput.setText( TextUtils.isEmpty( this.savedName ) ? this.medication.getName() : this.savedName );
        // The Rx number is set without a savedName-style override.
        this.rxNumberInput.setText( this.medication.getRxNumber() );

        // The baseline is captured after setText. Example: a restored savedName "Ibu" becomes the
        // baseline, so hasChanges stays false until the user edits again, even though it differs
        // from the stored name.
        captureInitialValues();
        showRefills();
        showLastUpdated();
        showProfile( this.medication.getProfile() );
    }

    @Override
    protected boolean hasChanges()
    {
        String name = this.nameInput.getText().toString();
        String rxNumber = this.rxNumberInput.getText().toString();

        boolean nameSame = TextUtils.equals( name, this.initialName );
        // Example: with initial values "A" and "123", changing the Rx number to "124" makes this
        // true and hasChanges returns true while the name is unchanged.
        boolean rxNumberChanged = ! TextUtils.equals( rxNumber, this.initialRxNumber );

        // True when either the name or the Rx number differs from the captured value.
        return ! nameSame || rxNumberChanged;
    }

    @Override
    protected void onAccountLoaded()
    {
        super.onAccountLoaded();

        if ( loadResult == null )
        {
            // Clearing the medication makes populateViews skip and buildMedication return null.
            this.medication = null;
            return;
        }

        ArrayList<Medication> medications = loadResult.getMedications();

        if ( TextUtils.isEmpty( this.medicationId ) || CollectionUtils.isEmpty( medications ) )
        {
            // Without an ID or any medications there is nothing to edit, so the screen closes.
            finish();
            return;
        }

        // Find the medication by ID.
        for ( Medication medication : medications )
        {
            // The first medication whose ID equals the extra is used.
            if ( this.medicationId.equals( medication.getId() ) )
            {
                this.medication = medication;
                break;
            }
        }

        if ( this.medication == null )
        {
            // An ID with no match also closes the screen.
            finish();
        }
    }

    @Override
    protected void readIntentExtras()
    {
        super.readIntentExtras();

        Intent intent = getIntent();

        if ( intent == null )
        {
            return;
        }

        // Null when the extra is missing, which makes onAccountLoaded finish the activity.
        this.medicationId = intent.getStringExtra( "rxpharmacy.medication.EXTRA_MEDICATION_ID" );
        // With no extra given, switching the profile defaults to allowed. Exactly one of the
        // spinner and the fixed name is visible.
        boolean isAllowProfileSwitch = intent.getBooleanExtra( "rxpharmacy.medication.EXTRA_ALLOW_PROFILE_SWITCH", true );
        // With no extra given, switching defaults to allowed. Exactly one of the spinner and the
        // fixed name text is visible.
        this.profileSpinner.setVisibility( isAllowProfileSwitch ? View.VISIBLE : View.GONE );
        this.profileNameText.setVisibility( isAllowProfileSwitch ? View.GONE : View.VISIBLE );
    }

    @Override
    protected Medication buildMedication()
    {
        // Returns the object found in onAccountLoaded itself, or null if none was found.
        return this.medication;
    }

    @Override
    protected void setupViews()
    {
        super.setupViews();

        // Unlike the add form, content is shown right away instead of the loading view.
        this.loadingView.setVisibility( View.GONE );
        this.contentView.setVisibility( View.VISIBLE );

        this.deleteButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                // Delete asks for confirmation through MedicationDeleter before anything is
                // removed.
                deleteMedication();
            }
        } );

        this.updateButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                submit();
            }
        } );
    }

    @Override
    protected void trackActionStart( final ProfileContext profileContext, final LocationContext locationContext )
    {
        // Start and end events share UPDATE_MEDICATION so they pair up in analytics.
        SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts( TrackingEvents.TrackingEvent.UPDATE_MEDICATION, profileContext, locationContext );
    }

    @Override
    protected void trackActionEnd( final ProfileContext profileContext, final LocationContext locationContext )
    {
        SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts( TrackingEvents.TrackingEvent.UPDATE_MEDICATION, profileContext, locationContext );
    }

    // region LifeCycle
    @Override
    protected void onResume()
    {
        super.onResume();

        // Recorded on every resume.
        SnowplowAnalyticsTracker.getInstance().trackPageView( TrackingEvents.PageName.PAGE_EDIT_MEDICATIONS );
    }
    // endregion LifeCycle
}
