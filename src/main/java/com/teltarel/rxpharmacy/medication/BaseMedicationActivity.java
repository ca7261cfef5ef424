/*
 * Base form for adding or editing a user medication. onCreate sets the title, calls setupViews,
 * then calls readIntentExtras, where subclasses wire their buttons; any button still without a
 * listener is hidden. It then starts an RxDataLoader, and each finished load stores loadResult and
 * calls onAccountLoaded and then populateViews. submit validates the form and writes name, Rx
 * number and profile into the subclass's Medication. It then queues the subclass's request, and
 * the progress container stays visible until the response arrives.
 */
package com.teltarel.rxpharmacy.medication;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.UserMedicationRequest;
import com.teltarel.rxpharmacy.profile.ProfileAdapter;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;

/**
 * Form shared by the add and edit medication screens: profile, Rx name and Rx number. Subclasses
 * choose the request and fill or read the form.
 */
public abstract class BaseMedicationActivity extends BaseToolbarActivity
{
    /**
     * Bundle key under which onSaveInstanceState stores the name field's text.
     */
    private static final String STATE_NAME = "rxpharmacy.medication.STATE_NAME";

    /**
     * Null until the first finished load; populateViews and submit do nothing while it is null.
     */
    protected AccountLoadResult loadResult;
    protected EditText nameInput;
    protected EditText rxNumberInput;
    protected Spinner profileSpinner;
    protected ProfileAdapter profileAdapter;
    protected TextView profileNameText;
    protected View loadingView;
    protected View contentView;
    protected View refillsLayout;
    protected View lastUpdatedLayout;
    protected View container;
    protected TextView refillsText;
    protected TextView lastUpdatedText;
    protected View saveButton;
    protected View updateButton;
    protected View deleteButton;
    /**
     * Read back from the saved state in onCreate, before any load arrives; null on a fresh start.
     */
    protected String savedName;

    /**
     * The listener receives both outcomes. onError hides the overlay and shows a snackbar;
     * onSuccess shows a toast and finishes the screen.
     */
    protected abstract UserMedicationRequest createRequest( Context context, Account account, Medication medication, BaseJsonRequest.ResponseListener<Void> listener );

    protected abstract int getNetworkErrorRes();

    protected abstract int getSuccessMessageRes();

    protected abstract int getTitleRes();

    /**
     * Combined with the profile check in submit: when both report no change, the screen closes
     * without sending anything.
     */
    protected abstract boolean hasChanges();

    /**
     * Returning null makes submit return silently.
     */
    protected abstract Medication buildMedication();

    protected abstract void trackActionStart( ProfileContext profileContext, LocationContext locationContext );

    protected abstract void trackActionEnd( ProfileContext profileContext, LocationContext locationContext );

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_medication_form;
    }

    protected void setupViews()
    {
        nameInput = findViewById( R.id.rx_name_input );
        rxNumberInput = findViewById( R.id.rx_number_input );
        profileSpinner = findViewById( R.id.profile_spinner );
        profileNameText = findViewById( R.id.profile_name );
        loadingView = findViewById( R.id.loading_view );
        contentView = findViewById( R.id.content );
        refillsLayout = findViewById( R.id.refills_layout );
        lastUpdatedLayout = findViewById( R.id.last_updated_layout );
        container = findViewById( R.id.progress_container );
        refillsText = findViewById( R.id.refills_text );
        lastUpdatedText = findViewById( R.id.last_updated_text );
        saveButton = findViewById( R.id.save_button );
        updateButton = findViewById( R.id.update_button );
        deleteButton = findViewById( R.id.delete_button );

        ( (AutoCompleteTextView) nameInput ).setAdapter( new MedicationNameAdapter( this ) );

        // Built here, but filled only by populateViews once the account has loaded.
        profileAdapter = new ProfileAdapter( appContext );
        profileSpinner.setAdapter( profileAdapter );
    }

    /**
     * Runs after setupViews and before button visibility is decided, so the click listeners set
     * here choose which buttons appear.
     */
    protected void readIntentExtras()
    {
    }

    /**
     * Runs on every finished load, after loadResult is assigned and before populateViews.
     */
    protected void onAccountLoaded()
    {
    }

    protected void populateViews()
    {
        // With no result, the loading view stays up and the form stays hidden.
        if ( loadResult == null )
        {
            return;
        }

        profileAdapter.setItems( loadResult.getPatientProfiles() );

        loadingView.setVisibility( View.GONE );
        contentView.setVisibility( View.VISIBLE );
    }

    /**
     * Sends the form. The container doubles as the progress overlay, so a tap while it shows is
     * ignored.
     */
    protected void submit()
    {
        // The checks run in this order: missing data returns silently, an empty name or Rx number
        // sets a field error, a missing profile shows a snackbar, and no change at all finishes
        // the screen. Only when every check passes is a request sent.
        final Medication medication = buildMedication();
        if ( medication == null || loadResult == null || loadResult.getAccount() == null )
        {
            return;
        }

        // Both values are trimmed, so text made only of spaces counts as empty.
        String name = nameInput.getText().toString().trim();
        String rxNumber = rxNumberInput.getText().toString().trim();

        if ( TextUtils.isEmpty( name ) )
        {
            nameInput.setError( getString( R.string.medication_name_empty ) );
            return;
        }

        if ( TextUtils.isEmpty( rxNumber ) )
        {
            rxNumberInput.setError( getString( R.string.medication_rx_number_empty ) );
            return;
        }

        Object selected = profileSpinner.getSelectedItem();
        // The instanceof test also turns a null selection into null.
        PatientProfile profile = selected instanceof PatientProfile ? (PatientProfile) selected : null;
        if ( profile == null )
        {
            SnackbarUtils.showError( this, profileSpinner, R.string.profile_missing );
            return;
        }

        // TextUtils.equals treats two nulls as equal, so a medication with no profile id still
        // counts as changed once a profile with an id is chosen.
        boolean profileChanged = ! TextUtils.equals( profile.getProfileId(), medication.getProfileId() );
        if ( ! hasChanges() && ! profileChanged )
        {
            finish();
            return;
        }

        // A second tap while the overlay is visible stops here, so only one request is in flight
        // at a time.
        if ( container.getVisibility() == View.VISIBLE )
        {
            return;
        }
        container.setVisibility( View.VISIBLE );

        // The Medication is modified only after every check has passed.
        medication.setRxName( name );
        medication.setRxNumber( rxNumber );
        medication.setPatientProfileId( profile.getProfileId() );

        // Tracking contexts are built from the chosen profile and its location, not from the
        // medication's previous profile.
        final ProfileContext profileContext = new ProfileContext();
        profileContext.setProfileId( profile.getProfileId() );
        final LocationContext locationContext = new LocationContext();
        locationContext.setLocationId( profile.getLocationId() );

        UserMedicationRequest request = createRequest( appContext, loadResult.getAccount(), medication, new BaseJsonRequest.ResponseListener<Void>()
        {
            @Override
            public void onError( VolleyError error )
            {
                trackActionStart( profileContext, locationContext );
                // Hiding the overlay on error lets the user submit again.
                container.setVisibility( View.GONE );
                SnackbarUtils.showError( BaseMedicationActivity.this, profileSpinner, getNetworkErrorRes() );
            }

            @Override
            public void onSuccess( Void response )
            {
                trackActionEnd( profileContext, locationContext );
                container.setVisibility( View.GONE );
                // The toast uses appContext because the activity finishes on the next line.
                Toast.makeText( appContext, getSuccessMessageRes(), Toast.LENGTH_SHORT ).show();
                finish();
            }
        } );

        RxRequestQueue.getInstance().addRequest( appContext, request );
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setActionBarTitle( getTitleRes() );
        setupViews();
        readIntentExtras();

        // The screens set listeners only on the buttons they use; the others are hidden.
        saveButton.setVisibility( saveButton.hasOnClickListeners() ? View.VISIBLE : View.GONE );
        updateButton.setVisibility( updateButton.hasOnClickListeners() ? View.VISIBLE : View.GONE );
        deleteButton.setVisibility( deleteButton.hasOnClickListeners() ? View.VISIBLE : View.GONE );

        if ( savedInstanceState != null )
        {
            savedName = savedInstanceState.getString( STATE_NAME );
        }

        // Loader 0 survives recreation, so a rotated screen is filled from the last result without
        // a second load.
        getSupportLoaderManager().initLoader( 0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>()
        {
            @NonNull
            @Override
            public Loader<AccountLoadResult> onCreateLoader( int id, @Nullable Bundle args )
            {
                return new RxDataLoader( appContext );
            }

            @Override
            public void onLoadFinished( @NonNull Loader<AccountLoadResult> loader, AccountLoadResult data )
            {
                loadResult = data;
                onAccountLoaded();
                populateViews();
            }

            @Override
            public void onLoaderReset( @NonNull Loader<AccountLoadResult> loader )
            {
            }
        } );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // The untrimmed text is saved, so the field keeps its content exactly as typed.
        outState.putString( STATE_NAME, nameInput.getText().toString() );
    }
}
