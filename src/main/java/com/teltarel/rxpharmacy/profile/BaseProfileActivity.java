/*
 * Base form for adding or editing a patient profile. onCreate binds the views and wires the
 * location spinner, the button that reveals the Rx number field, and save. It then lets the
 * subclass read the profile id and starts an RxDataLoader. A load without an account closes the
 * screen; otherwise it stores the result, calls loadProfile and refreshes the locations, and fills
 * the fields on the first load only. saveProfile validates the name and birth date, writes them
 * with the phone and location into the subclass's profile, and sends the subclass's request;
 * progressView marks it as in flight.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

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
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.NetworkUtils;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.UserProfileRequest;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;
import com.teltarel.rxpharmacy.tracking.events.SeededProfileContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The profile form shared by adding and editing a patient profile: name, phone, birth date and
 * pharmacy location. Saving sends the profile through the request the subclass creates and closes
 * the screen on success.
 */
public abstract class BaseProfileActivity extends BaseToolbarActivity {

    /**
     * Null until the first load that has an account; onLoadFinished also uses the null value to
     * detect that first load.
     */
    protected AccountLoadResult accountResult;
    /**
     * Set to appContext in onCreate and used to queue the request.
     */
    protected Context context;

    protected View addButton;
    protected View deleteButton;
    protected View progressView;

    protected EditText nameField;
    protected EditText phoneField;
    protected EditText emailField;
    protected EditText birthDateField;

    private EditText rxNumberField;
    private CheckBox consentBox;
    private Spinner locationSpinner;
    private LocationAdapter locationAdapter;
    /**
     * Follows the spinner through onLocationUpdated; null when the selected item is not a
     * Location.
     */
    private Location selectedLocation;

    /**
     * rxNumber is the trimmed field text and is empty when the user entered none.
     */
    protected abstract UserProfileRequest createRequest(Account account, PatientProfile profile,
                                                        String rxNumber,
                                                        BaseJsonRequest.ResponseListener<String> responseListener);

    /**
     * Returning null makes saveProfile return without doing anything.
     */
    protected abstract PatientProfile getProfile();

    protected abstract void trackStart(ProfileContext profileContext, LocationContext locationContext, SeededProfileContext seededProfileContext);

    protected abstract void trackEnd(ProfileContext profileContext, LocationContext locationContext, SeededProfileContext seededProfileContext);

    protected abstract int getSaveButtonResId();

    protected abstract int getErrorResId();

    protected abstract int getNetworkErrorResId();

    protected abstract int getTitleResId();

    /**
     * Selects the profile's location; subclasses fill the other fields.
     */
    protected void populateFields() {
        // Index 0 is the fallback: the search starts at 1, so it is used when the profile has no
        // location id or no entry matches. Example: a matching id at adapter index 3 selects 3.
        PatientProfile profile = getProfile();
        String locationId = profile == null ? null : profile.getLocationId();

        int position = 0;
        for (int i = 1; i < locationAdapter.getCount() && locationId != null; ++i) {
            Object item = locationAdapter.getItem(i);
            if (item instanceof Location && locationId.equals(((Location) item).getLocationId())) {
                position = i;
                break;
            }
        }

        // selectedLocation is set through the spinner's item listener, not here.
        locationSpinner.setSelection(position);
    }

    protected void loadProfile() {
    }

    protected void readProfileIdFromIntent() {
    }

    /**
     * Overrides need to call this to keep selectedLocation up to date.
     */
    protected void onLocationUpdated(Location location) {
        selectedLocation = location;
    }

    protected void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    protected void setConsentChecked(boolean checked) {
        consentBox.setChecked(checked);
    }

    /**
     * The name field holds "first last"; the first word is the first name.
     */
    private void saveProfile() {
        // Ignored while a request is in flight or before any account has loaded.
        if (progressView.getVisibility() == View.VISIBLE || accountResult == null) {
            return;
        }

        Account account = accountResult.getAccount();
        final PatientProfile profile = getProfile();
        if (account == null || profile == null) {
            return;
        }

        String name = nameField.getText().toString().trim();
        // Splits at the first space. "Ann Marie Lee" gives first "Ann" and last "Marie Lee", while
        // a single word gives an empty last name and fails the check below.
        int space = name.indexOf(' ');
        String firstName = space < 0 ? name : name.substring(0, space);
        String lastName = space < 0 ? "" : name.substring(space + 1).trim();

        Date birthDate = null;
        SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // Non-lenient parsing rejects out-of-range dates such as month 13 instead of rolling them
        // over.
        inputFormat.setLenient(false);
        try {
            birthDate = inputFormat.parse(birthDateField.getText().toString().trim());
        } catch (ParseException e) {
            // reported below as a missing field
        }

        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || birthDate == null) {
            SnackbarUtils.showError(this, nameField, getErrorResId());
            return;
        }

        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        // Re-formatted with the format from NetworkUtils before it is sent.
        profile.setDateOfBirth(NetworkUtils.createDateFormat().format(birthDate));
        profile.setPhone(phoneField.getText().toString().trim());
        // With no selected location, the profile keeps its existing default location id.
        if (selectedLocation != null) {
            profile.setDefaultLocationIdentifier(selectedLocation.getLocationId());
        }

        String rxNumber = rxNumberField.getText().toString().trim();

        final ProfileContext profileContext = new ProfileContext();
        profileContext.setProfileId(profile.getProfileId());

        final LocationContext locationContext = new LocationContext();
        locationContext.setLocationId(profile.getDefaultLocationIdentifier());

        final SeededProfileContext seededProfileContext = new SeededProfileContext();
        // The profile counts as seeded exactly when an Rx number was entered.
        seededProfileContext.setSeededProfile(!TextUtils.isEmpty(rxNumber));

        // Shown before the request and hidden in both callbacks, so a failed save can be tried
        // again.
        progressView.setVisibility(View.VISIBLE);

        UserProfileRequest request = createRequest(account, profile, rxNumber, new BaseJsonRequest.ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                hideProgress();
                trackEnd(profileContext, locationContext, seededProfileContext);
                finish();
            }

            @Override
            public void onError(VolleyError error) {
                hideProgress();
                trackStart(profileContext, locationContext, seededProfileContext);
                SnackbarUtils.showError(BaseProfileActivity.this, progressView, getNetworkErrorResId());
            }
        });

        // Queued with the application context stored in onCreate.
        RxRequestQueue.getInstance().addRequest(context, request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = appContext;

        setActionBarTitle(getTitleResId());
        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameField = findViewById(R.id.name);
        phoneField = findViewById(R.id.phone);
        emailField = findViewById(R.id.email);
        birthDateField = findViewById(R.id.birth_date);
        rxNumberField = findViewById(R.id.rx_number);
        consentBox = findViewById(R.id.consent);
        locationSpinner = findViewById(R.id.location_spinner);
        addButton = findViewById(R.id.add_rx_number_button);
        deleteButton = findViewById(R.id.delete_button);
        progressView = findViewById(R.id.loading_spinner);

        locationAdapter = new LocationAdapter(appContext);
        locationSpinner.setAdapter(locationAdapter);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Any item that is not a Location becomes a null selection.
                onLocationUpdated(item instanceof Location ? (Location) item : null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onLocationUpdated(null);
            }
        });

        // The Rx number is offered only when adding; the button reveals its field.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once pressed, the button is gone and the field stays visible.
                addButton.setVisibility(View.GONE);
                rxNumberField.setVisibility(View.VISIBLE);
            }
        });

        Button saveButton = findViewById(R.id.save_button);
        saveButton.setText(getSaveButtonResId());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        // Runs before the loader starts, so the subclass has its id when loadProfile is called.
        readProfileIdFromIntent();

        LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
            @NonNull
            @Override
            public Loader<AccountLoadResult> onCreateLoader(int id, @Nullable Bundle args) {
                return new RxDataLoader(appContext);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<AccountLoadResult> loader, AccountLoadResult data) {
                // Without an account there is nothing to save the profile to.
                if (data == null || data.getAccount() == null) {
                    finish();
                    return;
                }

                // The form is filled from the first load; later reloads keep what the user entered.
                boolean firstLoad = accountResult == null;
                accountResult = data;
                // Runs on every load, before the location list is refreshed.
                loadProfile();
                // The locations are set before populateFields runs, so it can match the profile's
                // location id against them.
                locationAdapter.setItems(data.getLocations());
                if (firstLoad) {
                    populateFields();
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<AccountLoadResult> loader) {
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_edit_profile;
    }
}
