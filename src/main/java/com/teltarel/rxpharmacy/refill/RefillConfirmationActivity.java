/*
 * Confirmation screen for the refill order held in RefillSession. It gives the base activity the
 * session's order, a RefillConfirmationLoader, editable rows and a RefillRequest for resubmitting.
 * It reports resubmit outcomes to the analytics tracker and logs a results page view on each
 * resume.
 */
package com.teltarel.rxpharmacy.refill;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.RefillOrder;
import com.teltarel.rxpharmacy.data.BaseRefillOrder;
import com.teltarel.rxpharmacy.db.loader.RefillConfirmationLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.RefillRequest;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;
import com.teltarel.rxpharmacy.tracking.events.RefillContext;

public class RefillConfirmationActivity extends RefillConfirmationBaseActivity {

    @Override
    protected com.android.volley.Request<String> createResubmitRequest(BaseRefillOrder refillOrder,
                                                                        BaseJsonRequest.ResponseListener<String> listener) {
        // Any BaseRefillOrder that is not a RefillOrder yields null, which the base activity treats
        // as "nothing to send" and handles by hiding its spinner.
        if (!(refillOrder instanceof RefillOrder)) {
            return null;
        }

        // The account comes from the order itself, so the resubmission goes out under the order's
        // own account.
        RefillOrder order = (RefillOrder)refillOrder;
        Account account = order.getAccount();
        return new RefillRequest(this, account, order, listener);
    }

    @Override
    protected com.teltarel.rxpharmacy.db.loader.RefillConfirmationLoaderBase createLoader() {
        return new RefillConfirmationLoader(appContext);
    }

    @Override
    protected BaseRefillOrder getRefillOrder() {
        // Returns the shared session order. This is null until RefillSession.start has run, and
        // the base activity checks for that before resubmitting.
        return RefillSession.getInstance().getOrder();
    }

    @Override
    protected MedicationListAdapter createAdapter() {
        return new EditableMedicationListAdapter();
    }

    @Override
    protected void trackSuccessfulRefill(ProfileContext profileContext, LocationContext locationContext,
                                         RefillContext refillContext) {
        // The success count is the one RefillSession.start stored, not a count of the resubmitted
        // subset.
        int submitCount = RefillSession.getInstance().getCount();
        refillContext.setMedicationSuccessCount(submitCount);
        SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(
                TrackingEvent.REFILL,
                profileContext, locationContext, refillContext);
    }

    @Override
    protected void trackFailedRefill(ProfileContext profileContext, LocationContext locationContext, RefillContext refillContext) {
        // Failures are reported through trackActionStartWithContexts, and no success count is set
        // on refillContext.
        SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(
                TrackingEvent.REFILL,
                profileContext, locationContext, refillContext);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so each return to this screen logs another page view.
        SnowplowAnalyticsTracker.getInstance().trackPageView(PageName.PAGE_REGISTERED_REFILL_RESULTS);
    }
}
