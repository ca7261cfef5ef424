/*
 * Shows the outcome of a guest refill by filling in the hooks of RefillConfirmationBaseActivity:
 * the guest list adapter and loader, the order held by GuestRefillManager, a GuestRefillRequest
 * for resubmitting, and the guest analytics events. The refill id passed to launch is kept so the
 * sign-up button can hand it to RegistrationActivity.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.data.BaseRefillOrder;
import com.teltarel.rxpharmacy.data.RefillData;
import com.teltarel.rxpharmacy.db.loader.GuestRefillConfirmationLoader;
import com.teltarel.rxpharmacy.db.loader.RefillConfirmationLoaderBase;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.GuestRefillRequest;
import com.teltarel.rxpharmacy.refill.MedicationListAdapter;
import com.teltarel.rxpharmacy.refill.RefillConfirmationBaseActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;
import com.teltarel.rxpharmacy.tracking.events.RefillContext;

public class GuestRefillConfirmationActivity extends RefillConfirmationBaseActivity {

    /**
     * Intent extra key that pairs launch with onViewsBound.
     */
    private static final String KEY_SUBMITTED_REFILL_ID = "rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID";

    private String submittedRefillId;

    /**
     * Launch this activity and pass in the refill ID.
     * @param launchingActivity The activity launching this activity.
     * @param refillId The refill ID.
     */
    public static void launch(Activity launchingActivity, String refillId) {

        // An empty id or a missing activity starts nothing and returns quietly.
        if (TextUtils.isEmpty(refillId) || launchingActivity == null) {
            return;
        }

        Intent intent = new Intent(launchingActivity, GuestRefillConfirmationActivity.class);
        intent.putExtra(KEY_SUBMITTED_REFILL_ID, refillId);

        launchingActivity.startActivity(intent);

    }


    @Override
    protected MedicationListAdapter createAdapter() {
        return new GuestMedicationListAdapter();
    }

    @Override
    protected RefillConfirmationLoaderBase createLoader() {
        return new GuestRefillConfirmationLoader(appContext);
    }

    @Override
    protected Request<String> createResubmitRequest(BaseRefillOrder refillData, BaseJsonRequest.ResponseListener<String> responseListener) {

        // Only a RefillData can be sent again; for any other BaseRefillOrder this returns null.
        if (!(refillData instanceof RefillData)) {
            return null;
        }

        RefillData refill = (RefillData) refillData;

        // The pharmacy id is taken from the refill itself, not from any loaded pharmacy info.
        String pharmacyId = refill.getPharmacyId();

        return new GuestRefillRequest(appContext, pharmacyId, refill, responseListener);
    }

    @Override
    protected void onSignUpClicked() {

        // The id may be null if the intent had no extra; this screen closes after the handoff.
        RegistrationActivity.launch(this, submittedRefillId);
        finish();

    }

    @Override
    protected void onViewsBound() {
        super.onViewsBound();

        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // Read after the base class has bound its views.
        submittedRefillId = intent.getStringExtra(KEY_SUBMITTED_REFILL_ID);
    }

    @Override
    protected BaseRefillOrder getRefillOrder() {
        return GuestRefillManager.getInstance().getRefillOrder();
    }

    @Override
    protected void trackFailedRefill(ProfileContext profile, LocationContext location, RefillContext refill) {
        // Records a new ProfileContext rather than the profile argument; a failure is logged as an
        // action start and a success as an action end, as in GuestRefillActivity.
        SnowplowAnalyticsTracker.getInstance()
                .trackActionStartWithContexts(TrackingEvent.GUEST_REFILL_CONFIRMATION, new ProfileContext(), location, refill);
    }

    @Override
    protected void trackSuccessfulRefill(ProfileContext profile, LocationContext location, RefillContext refill) {
        // The success count comes from GuestRefillManager at the moment the success is tracked.
        refill.setMedicationSuccessCount(GuestRefillManager.getInstance().getSuccessCount());
        SnowplowAnalyticsTracker.getInstance()
                .trackActionEndWithContexts(TrackingEvent.GUEST_REFILL_CONFIRMATION, new ProfileContext(), location, refill);
    }

    @Override
    protected void updateButtons(boolean allowResubmit) {
        super.updateButtons(allowResubmit);

        // The sign-up message and button are hidden while a resubmit is offered.
        int visibility = allowResubmit ? View.GONE : View.VISIBLE;
        signUpMessage.setVisibility(visibility);
        signUpButton.setVisibility(visibility);
    }

    @Override
    protected void onResume() {
        // Records the results page view each time the screen comes to the front.
        super.onResume();
        SnowplowAnalyticsTracker.getInstance()
                .trackPageView(PageName.PAGE_GUEST_REFILL_RESULTS);
    }
}
