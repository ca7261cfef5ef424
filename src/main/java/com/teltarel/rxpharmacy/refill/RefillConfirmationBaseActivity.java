/*
 * Drives the results screen after a refill. A loader from the subclass delivers a RefillResult,
 * which sets the heading and summary, decides whether Resubmit is offered, and fills the
 * medication list. Resubmit resends only the medications behind severe results, using a request
 * the subclass builds, then turns editing off so later results show read-only rows. The
 * allowEditing flag survives recreation through the saved state, and Done may ask for an in-app
 * review before finishing.
 */
package com.teltarel.rxpharmacy.refill;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.DeliveryTypes;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.Notification;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.data.RefillResult;
import com.teltarel.rxpharmacy.data.BaseRefillOrder;
import com.teltarel.rxpharmacy.db.loader.RefillConfirmationLoaderBase;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.RxUserTokenExpiredException;
import com.teltarel.rxpharmacy.tracking.InAppReviewHelper;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;
import com.teltarel.rxpharmacy.tracking.events.RefillContext;

import java.util.ArrayList;

/**
 * Shows the confirmation screen after a refill request is completed.
 *
 */
public abstract class RefillConfirmationBaseActivity extends BaseToolbarActivity {

    private RecyclerView medicationList;
    private TextView titleView;
    private TextView messageView;
    private View doneButton;
    private View resubmitButton;
    private View loadingSpinner;
    private View donePadding;
    protected View signUpMessage;
    protected View signUpButton;

    /**
     * Last result from the loader; resubmitRefill reads its items. It is null until the first load
     * finishes.
     */
    protected RefillResult refillResult;
    /**
     * Set from each shown result: true when the result is not failed, which makes Done request a
     * review before finishing.
     */
    private boolean reviewOnDone = false;
    private static final String EXTRA_ALLOW_EDITING = "rxpharmacy.refill.EXTRA_ALLOW_EDITING";
    /**
     * True on a fresh start, restored from the saved state, and cleared once a resubmit request is
     * queued.
     */
    private boolean allowEditing;
    /**
     * Visibility the spinner returns to when hidden: INVISIBLE, which keeps its space, while
     * Resubmit is offered, and GONE otherwise.
     */
    private int spinnerVisibility = View.GONE;
    private MedicationListAdapter adapter;

    protected abstract void trackSuccessfulRefill(ProfileContext profileContext, LocationContext locationContext,
                                                  RefillContext refillContext);
    protected abstract void trackFailedRefill(ProfileContext profileContext, LocationContext locationContext,
                                                  RefillContext refillContext);

    protected abstract MedicationListAdapter createAdapter();

    protected abstract BaseRefillOrder getRefillOrder();

    protected abstract com.android.volley.Request<String> createResubmitRequest(BaseRefillOrder refillOrder,
                                                         BaseJsonRequest.ResponseListener<String> listener);

    protected abstract RefillConfirmationLoaderBase createLoader();

    /**
     * Hook that runs after the views are found and themed, before the adapter and click listeners
     * are set up.
     */
    protected void onViewsBound() { }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_refill_confirmation;
    }

    private void onDoneClicked() {
        // Without a pending review Done finishes at once; otherwise finish waits for the review
        // helper's onComplete.
        if (!reviewOnDone) {
            finish();
            return;
        }

        InAppReviewHelper.requestReview(this, new InAppReviewHelper.ReviewCallback() {
            @Override
            public void onComplete() {
                finish();
            }
        });
    }

    /**
     * Resends only the requested medications whose rxId matches the item ID of a severe result.
     * The shared order is replaced with that subset.
     */
    private void resubmitRefill() {
        final BaseRefillOrder refillOrder = getRefillOrder();
        // Nothing is sent without a loaded result and a session order.
        if (refillResult == null || refillOrder == null) { return; }

        ArrayList<Notification> items = refillResult.getItems();
        final ArrayList<Medication> requestedItems = refillOrder.getItems();
        if (CollectionUtils.isEmpty(items) || CollectionUtils.isEmpty(requestedItems))
        {
            return;
        }

        // A visible spinner means a resubmit is already in flight, so repeated taps do not send
        // twice.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }
        loadingSpinner.setVisibility(View.VISIBLE);

        final ArrayList<Medication> resubmitItems = new ArrayList<>();
        // Each severe result with an item ID collects every requested medication with that rxId.
        // For example, a severe result with id 7 and a non-severe one with id 9, checked against
        // medications with rxIds 7, 9 and 7, collect both id-7 medications.
        for (Notification item : items) {
            if (!item.isSevere()) { continue; }

            String rxId = item.getItemId();
            if (TextUtils.isEmpty(rxId)) {
                continue;
            }

            for (Medication medication : requestedItems) {
                if (rxId.equals(medication.getRxId())) {
                    resubmitItems.add(medication);
                }
            }
        }

        // If no severe result matches a requested medication, nothing is sent and the order is
        // left as it was.
        if (CollectionUtils.isEmpty(resubmitItems)) {
            hideSpinner();
            return;
        }

        // The shared order's items are replaced before the request is built, so both the request
        // and the tracking count see only the subset.
        refillOrder.setItems(resubmitItems);
        ArrayList<Medication> updatedItems = refillOrder.getItems();

        // A null item list counts as 0.
        int medicationCount = (updatedItems == null ? 0 : updatedItems.size());

        // Create tracking event.
        final ProfileContext profileContext = new ProfileContext();
        final LocationContext locationContext = new LocationContext();
        final RefillContext refillContext = new RefillContext();
        // The delivery method comes from the order's delivery type.
        String deliveryMethod = DeliveryTypes.getDeliveryMethod(refillOrder.getDeliveryType());
        boolean hasComments = !TextUtils.isEmpty(refillOrder.getComment());
        refillContext.setDeliveryMethod(deliveryMethod);
        refillContext.setHasComments(hasComments);
        refillContext.setMedicationCount(medicationCount);

        PatientProfile patientProfile = refillOrder.getPatientProfile();
        if (patientProfile != null) {
            profileContext.setProfileId(patientProfile.getId());
        }

        Location location = refillOrder.getLocation();
        if (location != null) {
            locationContext.setLocationId(location.getId());
        }

        // Both callbacks report to the subclass tracker and hide the spinner, which lets the
        // in-flight check above pass again.
        final com.android.volley.Request<String> request = createResubmitRequest(refillOrder,
                new BaseJsonRequest.ResponseListener<String>() {
            @Override
            public void onError(VolleyError error) {
                trackFailedRefill(profileContext, locationContext, refillContext);
                hideSpinner();
                // A token-expiry error gets no snackbar here.
                if (error instanceof RxUserTokenExpiredException) {
                    return;
                }

                SnackbarUtils.showErrorSnackbar(RefillConfirmationBaseActivity.this, doneButton,
                        R.string.refill_network_error);
            }

            @Override
            public void onSuccess(String data) {
                trackSuccessfulRefill(profileContext, locationContext, refillContext);
                hideSpinner();
            }
        });
        // A null request means the subclass has nothing to send; the spinner is hidden and editing
        // stays allowed.
        if (request == null) {
            hideSpinner();
            return;
        }

        // Cleared before queuing, so the next loaded result has read-only rows and no Resubmit
        // button, and the saved state keeps it that way after recreation.
        allowEditing = false;
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    private void applyThemeColor() {
        // Without a theme primary colour the buttons keep the colours from the layout.
        Integer primary = ThemeColors.getInstance().getPrimaryColor();
        if (primary == null) {
            return;
        }

        ThemeColors.getInstance().getLightColor();

        doneButton.setBackgroundColor(primary);
        resubmitButton.setBackgroundColor(primary);
        signUpButton.setBackgroundColor(primary);

    }

    /**
     * The failed and partial flags are checked in turn. A result that is both gets the
     * unsuccessful heading with the partial summary, and the action bar shows fix_refill_title
     * only while editing is allowed.
     */
    private void showResult(RefillResult result) {
        // A null or empty result hides the heading and summary and leaves the action bar title
        // unchanged.
        if (result == null) {
            setResultVisibility(false);
            return;
        }

        ArrayList<Notification> items = result.getItems();
        if (CollectionUtils.isEmpty(items)) {
            setResultVisibility(false);
            return;
        }

        int actionBarTitleId = R.string.refill_confirmation_title;
        int titleId = R.string.congratulations;
        int messageId = R.string.refill_confirmation_header_success;

        boolean showFailureMessage = false;
        final boolean isPartial = result.isPartial();
        final boolean isFailed = result.isFailed();
        final int submittedCount = result.getSuccessCount();
        final int totalCount = items.size();

        // Any result that is not failed, including a partial one, makes Done request a review.
        reviewOnDone = !isFailed;

        if (isFailed) {
            showFailureMessage = true;
            titleId = R.string.refill_unsuccessful;
            messageId = R.string.refill_partially_complete;
        }

        if (isPartial) {
            showFailureMessage = true;
            if (allowEditing) {
                messageId = R.string.refill_partially_complete_please_correct;
                actionBarTitleId = R.string.fix_refill_title;
            }
            else {
                messageId = R.string.resubmitted_refill_partially_complete;
            }
        }

        titleView.setText(titleId);
        if (showFailureMessage) {
            // Failure summaries are format strings filled with the success count and the item
            // total. For example, a result with getSuccessCount 2 and three items passes 2 and 3.
            String message = appContext.getString(messageId, submittedCount, totalCount);
            messageView.setText(message);
        }
        else {
            messageView.setText(messageId);
        }

        setResultVisibility(true);
        setActionBarTitle(actionBarTitleId);
    }

    private void setResultVisibility(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void hideSpinner() {
        loadingSpinner.setVisibility(spinnerVisibility);
    }

    protected void updateButtons(boolean allowResubmit) {
        // The padding beside Done takes up space, without showing, only when Resubmit is offered.
        donePadding.setVisibility(allowResubmit ? View.INVISIBLE : View.GONE);
        resubmitButton.setVisibility(allowResubmit ? View.VISIBLE : View.GONE);

        // Stored so that hideSpinner later restores this same state.
        spinnerVisibility = allowResubmit ? View.INVISIBLE : View.GONE;
        loadingSpinner.setVisibility(spinnerVisibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.refill_confirmation_title);

        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        medicationList = findViewById(R.id.medication_list);
        doneButton = findViewById(R.id.done_button);
        resubmitButton = findViewById(R.id.resubmit_button);
        donePadding = findViewById(R.id.done_padding);
        loadingSpinner = findViewById(R.id.loading_spinner);
        signUpMessage = findViewById(R.id.sign_up_message);
        signUpButton = findViewById(R.id.sign_up_button);

        // Theming uses doneButton, resubmitButton and signUpButton, so it must run after all views
        // are found.
        applyThemeColor();
        onViewsBound();

        adapter = createAdapter();

        medicationList.setLayoutManager(new LinearLayoutManager(appContext, RecyclerView.VERTICAL, false));
        medicationList.setAdapter(adapter);
        medicationList.setNestedScrollingEnabled(false);
        medicationList.setFocusable(false);

        // A fresh screen allows editing; a recreated one restores the saved flag, or true if it is
        // absent.
        if (savedInstanceState == null) {
            allowEditing = true;
        }
        else {
            allowEditing = savedInstanceState.getBoolean(EXTRA_ALLOW_EDITING, true);
        }

        reviewOnDone = false;

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });

        resubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resubmitRefill();
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefillConfirmationBaseActivity.this.onSignUpClicked();
            }
        });

        // initLoader creates loader 0 through createLoader the first time and reattaches to it
        // after recreation, so a result that has already loaded is delivered again to the new
        // callbacks.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<RefillResult>() {
            @Override
            public Loader<RefillResult> onCreateLoader(int id, Bundle args) {
                return createLoader();
            }

            @Override
            public void onLoadFinished(Loader<RefillResult> loader, RefillResult data) {
                refillResult = data;
                showResult(data);

                // A null result updates only the heading and the stored result, leaving the
                // buttons and list as they were.
                if (data == null) {
                    return;
                }

                // Resubmit is offered only for a partial result while editing is still allowed.
                // After a resubmit clears allowEditing, a partial result shows Done alone.
                boolean allowResubmit = (allowEditing && data.isPartial());
                updateButtons(allowResubmit);
                adapter.setItems(data.getItems(), allowEditing);
            }

            @Override
            public void onLoaderReset(Loader<RefillResult> loader) {
            }
        });
    }

    protected void onSignUpClicked() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persists the flag so a screen recreated after a resubmit does not offer editing again.
        outState.putBoolean(EXTRA_ALLOW_EDITING, allowEditing);
    }

}
