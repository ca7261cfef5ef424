/*
 * Shows which pharmacy location to contact and a button that dials its phone number. Views are
 * bound in initViews and tinted in applyThemeColors. onCreate starts a loader whose result feeds
 * selectContact, and the chosen location's phone number is cached in phoneNumber, which both the
 * button label and callPharmacy read. The message container is hidden whenever a load yields no
 * number.
 */
package com.teltarel.rxpharmacy.settings;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

import java.util.ArrayList;

public class ContactPharmacyActivity extends BaseToolbarActivity {

    private View messageContainer;

    private Button phoneButton;
    private ImageView icon;
    private TextView messageView;

    /**
     * Null until a load finishes with a contact; callPharmacy does nothing while it is empty.
     */
    private String phoneNumber;

    // Picks the location of the first patient profile, falling back to the default location
    private Location selectContact(final AccountLoadResult accountData) {
        if (accountData == null) {
            return null;
        }

        final ArrayList<PatientProfile> patients = accountData.getPatientProfiles();
        final ArrayList<Location> locations = accountData.getLocations();
        // With no patients or no locations there is nothing to match, so the account-level
        // location is returned as is, and the caller null-checks it.
        if (CollectionUtils.isEmpty(patients) || CollectionUtils.isEmpty(locations)) {
            return accountData.getLocation();
        }

        // Only the first profile is consulted, and later profiles never affect the choice.
        // Example: a first profile with location id "L2" and locations [L1, L2] returns L2, while
        // "L9" finds no match and falls back to the account-level location.
        final String selectedLocationId = patients.get(0).getLocationId();
        Location result;
        if (TextUtils.isEmpty(selectedLocationId)) {
            result = accountData.getLocation();
        } else {
            result = null;
            for (Location location : locations) {
                if (selectedLocationId.equals(location.getId())) {
                    result = location;
                    break;
                }
            }

            if (result == null) {
                result = accountData.getLocation();
            }
        }

        return result;
    }

    private void callPharmacy() {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        CollectionUtils.dialPhoneNumber(this, phoneNumber);
    }

    @Override
    protected void applyThemeColors() {
        super.applyThemeColors();

        final Integer productColor = ThemeColors.getInstance().getPrimaryColor();
        if (productColor == null) {
            return;
        }

        // Both views must already be bound by initViews; with no primary color the layout tints
        // remain.
        this.icon.setImageTintList(ColorStateList.valueOf(productColor));
        this.phoneButton.setBackgroundTintList(ColorStateList.valueOf(productColor));
    }

    @Override
    protected void initViews() {
        super.initViews();

        icon = findViewById(R.id.icon);
        messageContainer = findViewById(R.id.message_container);
        phoneButton = findViewById(R.id.phone_number);
        messageView = findViewById(R.id.message);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.contact_pharmacy_title);

        // phoneButton is used here without a lookup, so it relies on initViews having bound it
        // during super.onCreate.
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                callPharmacy();
            }
        });

        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
            @Override
            public Loader<AccountLoadResult> onCreateLoader(final int type, final Bundle args) {
                // The application context keeps the loader, which can outlive this activity across
                // configuration changes, from referencing it.
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(final Loader<AccountLoadResult> loader, final AccountLoadResult accountData) {
                // A null result leaves every view in its layout state, including the message
                // container's default visibility.
                if (accountData == null) {
                    return;
                }

                String locationName = null;
                final Location contact = selectContact(accountData);

                if (contact != null) {
                    phoneNumber = contact.getPhoneNumber();
                    locationName = contact.getName();
                }

                // Substituting an empty string keeps the formatted message from showing the word
                // null when the location has no name.
                if (TextUtils.isEmpty(locationName)) {
                    locationName = "";
                }

                final String message = appContext.getString(R.string.contact_pharmacy_message, locationName);

                messageView.setText(message);
                phoneButton.setText(phoneNumber);
                // Hiding the container when there is no number removes the message and the dial
                // button together.
                messageContainer.setVisibility(TextUtils.isEmpty(phoneNumber) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onLoaderReset(final Loader<AccountLoadResult> loader) {

            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_contact_pharmacy;
    }
}
