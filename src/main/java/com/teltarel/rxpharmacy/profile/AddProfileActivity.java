/*
 * Configures the shared profile form for creating a new patient profile. Its overrides of
 * BaseProfileActivity supply the pieces that differ between adding and editing: a
 * PatientProfileIdRequest that carries the Rx number, a fresh profile tied only to the loaded
 * account's id, and add-specific button, title and error strings. They also record ADD_PROFILE
 * start and end events with the seeded-profile context. The add button is shown and the delete
 * button hidden, the reverse of the update screen.
 */
package com.teltarel.rxpharmacy.profile;

import android.os.Bundle;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.PatientProfileIdRequest;
import com.teltarel.rxpharmacy.network.UserProfileRequest;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;
import com.teltarel.rxpharmacy.tracking.events.SeededProfileContext;

public class AddProfileActivity extends BaseProfileActivity {

    @Override
    protected UserProfileRequest createRequest(Account account, PatientProfile profile,
                                               String rxNumber,
                                               BaseJsonRequest.ResponseListener<String> responseListener) {
        // Add uses PatientProfileIdRequest, which receives the Rx number; update uses a different
        // request.
        return new PatientProfileIdRequest(this, account, profile, rxNumber, responseListener);
    }

    /**
     * Builds a new, empty profile from the account id alone. It returns null while the account
     * result, or the account inside it, is not yet loaded, so callers must expect null here.
     */
    @Override
    protected PatientProfile getProfile() {
        if (accountResult == null) {
            return null;
        }
        Account account = accountResult.getAccount();
        if (account == null) {
            return null;
        }
        return new PatientProfile(account.getAccountId());
    }

    /**
     * Unlike the update screen, both the start and end events here pass the seeded-profile context
     * along with the profile and location contexts.
     */
    @Override
    protected void trackStart(ProfileContext profileContext, LocationContext locationContext, SeededProfileContext seededProfileContext) {
        SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(TrackingEvents.TrackingEvent.ADD_PROFILE, profileContext, locationContext, seededProfileContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These buttons are inherited views, so they are toggled only after super.onCreate has
        // run.
        addButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The page view is sent on every resume, so coming back to this screen from another one
        // logs it again.
        SnowplowAnalyticsTracker snowplowAnalyticsTracker = SnowplowAnalyticsTracker.getInstance();
        snowplowAnalyticsTracker.trackPageView(TrackingEvents.PageName.PAGE_ADD_PROFILE);
    }

    @Override
    protected void trackEnd(ProfileContext profileContext, LocationContext locationContext, SeededProfileContext seededProfileContext) {
        SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(TrackingEvents.TrackingEvent.ADD_PROFILE, profileContext, locationContext, seededProfileContext);
    }

    /**
     * The save button, error messages and title use add-specific strings, and the update screen
     * supplies its own.
     */
    @Override
    protected int getSaveButtonResId() {
        return R.string.add_person;
    }

    @Override
    protected int getErrorResId() {
        return R.string.add_profile_error;
    }

    @Override
    protected int getNetworkErrorResId() {
        return R.string.add_profile_network_error;
    }

    @Override
    protected int getTitleResId() {
        return R.string.add_profile_title;
    }
}
