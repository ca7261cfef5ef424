/*
 * Shows the form for adding a new medication, filling in the hooks that BaseMedicationActivity
 * calls for the request type, messages, title and analytics events. onCreate sets the shared
 * RefillSession confirmed flag. Once account data has loaded, populateViews uses that flag to
 * preselect the profile whose ID the session holds, or the first profile if the session holds no
 * ID. It then clears the flag after a successful pick. The screen starts on its loading view, and
 * the save button submits through the inherited submit().
 */
package com.teltarel.rxpharmacy.medication;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.MedicationIdRequest;
import com.teltarel.rxpharmacy.network.UserMedicationRequest;
import com.teltarel.rxpharmacy.refill.RefillSession;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;

import java.util.ArrayList;

/**
 * Form for creating a new medication. It starts with the loading view shown, and on load it may
 * preselect a profile from the refill session.
 */
public class AddMedicationActivity extends BaseMedicationActivity
{
    /**
     * Moves the spinner to the given profile; a null profile, or one profileAdapter does not
     * contain (getPosition below zero), leaves the current selection in place.
     */
    private void selectProfile( final PatientProfile profile )
    {
        if ( profile == null )
        {
            return;
        }

        int index = profileAdapter.getPosition( profile );

        if ( index < 0 )
        {
            return;
        }

        profileSpinner.setSelection( index );
    }

    @Override
    protected UserMedicationRequest createRequest( final Context context, final Account account, final Medication medication, final BaseJsonRequest.ResponseListener<Void> listener )
    {
        // The add screen creates through MedicationIdRequest, while the update screen returns
        // UpdateMedicationRequest from this same hook.
        return new MedicationIdRequest( this, account, medication, listener );
    }

    @Override
    protected int getNetworkErrorRes()
    {
        return R.string.add_medication_network_error;
    }

    @Override
    protected int getSuccessMessageRes()
    {
        return R.string.add_medication_success_message;
    }

    @Override
    protected int getTitleRes()
    {
        return R.string.add_medication_title;
    }

    @Override
    protected void populateViews()
    {
        super.populateViews();

        // With no load result there are no profiles to choose from, so only the base population
        // applies.
        if ( loadResult == null )
        {
            return;
        }

        ArrayList<PatientProfile> profiles = loadResult.getPatientProfiles();
        PatientProfile selected = null;

        // Preselection needs the confirmed flag that onCreate sets and at least one loaded
        // profile.
        if ( RefillSession.getInstance().isConfirmed() && ! CollectionUtils.isEmpty( profiles ) && profiles.size() >= 1 )
        {
            // Example: a session ID "p2" with profiles p1 and p2 selects p2, while an ID matching
            // neither leaves selected null.
            String profileId = RefillSession.getInstance().getProfileId();

            if ( ! TextUtils.isEmpty( profileId ) )
            {
                for ( PatientProfile option : profiles )
                {
                    if ( profileId.equals( option.getId() ) )
                    {
                        selected = option;
                        break;
                    }
                }

            }
            else
            {
                // Use the first available profile.
                selected = profiles.get( 0 );
            }

            // selectProfile ignores null, so a missed match leaves the spinner unchanged.
            selectProfile( selected );

            // Clear the confirmation without changing the ID.
            if ( selected != null )
            {
                // The flag is cleared only after a profile was actually chosen, so a later
                // populateViews with a matching profile list can still preselect.
                RefillSession.getInstance().setConfirmed( false );
            }
        }
    }

    @Override
    protected boolean hasChanges()
    {
        String name = nameInput.getText().toString();
        String rxNumber = rxNumberInput.getText().toString();

        // Any text in name or Rx number counts as a change; only both being empty means there is
        // nothing to keep.
        return ! ( TextUtils.isEmpty( name ) && TextUtils.isEmpty( rxNumber ) );
    }

    @Override
    protected Medication buildMedication()
    {
        // Until the account has loaded there is nothing to attach the medication to, and null is
        // returned.
        if ( loadResult == null )
        {
            return null;
        }

        Account account = loadResult.getAccount();

        if ( account == null )
        {
            return null;
        }

        // The new Medication is created here with only the account ID.
        return new Medication( account.getAccountId() );
    }

    @Override
    protected void setupViews()
    {
        super.setupViews();

        // Content stays hidden behind the loading view. The refills and last-updated rows show
        // data of an existing medication, so they stay hidden for a new one.
        this.loadingView.setVisibility( View.VISIBLE );
        this.contentView.setVisibility( View.GONE );

        this.refillsLayout.setVisibility( View.GONE );
        this.lastUpdatedLayout.setVisibility( View.GONE );

        this.saveButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                // Submission goes through the inherited submit(), which uses buildMedication and
                // createRequest from this class.
                submit();
            }
        } );
    }

    @Override
    protected void trackActionStart( final ProfileContext profileContext, final LocationContext locationContext )
    {
        // The start and end events share ADD_MEDICATION, so the two calls pair up in analytics.
        SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts( TrackingEvents.TrackingEvent.ADD_MEDICATION, profileContext, locationContext );
    }

    @Override
    protected void trackActionEnd( final ProfileContext profileContext, final LocationContext locationContext )
    {
        SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts( TrackingEvents.TrackingEvent.ADD_MEDICATION, profileContext, locationContext );
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Set the confirmed flag so we will automatically apply information if
        // possible.
        RefillSession.getInstance().setConfirmed( true );
    }

    // region LifeCycle
    @Override
    protected void onResume()
    {
        super.onResume();

        // The page view is recorded on every resume, not just on first display.
        SnowplowAnalyticsTracker.getInstance().trackPageView( TrackingEvents.PageName.PAGE_ADD_MEDICATIONS );
    }
    // endregion LifeCycle
}
