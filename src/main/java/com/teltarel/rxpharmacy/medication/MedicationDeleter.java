/*
 * Puts a confirmation dialog in front of a medication delete, sends the delete request, and
 * reports the outcome through a view and an optional listener. showConfirmDialog is the entry
 * point, and only its positive button reaches performDelete. While the request runs, performDelete
 * shows the container view, then sets it back to the configured visibility. The listener gets
 * onNotDeleted when inputs are missing, on the cancel button, when the dialog is dismissed and on
 * a request error, but not on success. The callbacks read the finish flag and the target
 * visibility when the response arrives, so setters called before then still take effect.
 */
package com.teltarel.rxpharmacy.medication;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.DeleteMedicationRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;

/**
 * Asks for confirmation and deletes a medication.
 */
public class MedicationDeleter {

    /**
     * Callback for outcomes that leave the medication in place; a successful delete is not
     * reported here.
     */
    public interface DeleteListener {

        void onNotDeleted();
    }

    private Activity activity;
    private Account account;
    private Medication medication;
    private PatientProfile profile;
    /**
     * Serves as both the busy indicator and the snackbar anchor; performDelete treats a visible
     * container as a delete already in flight.
     */
    private View container;
    private DeleteListener listener;
    /**
     * Visibility the container gets once the request finishes; it is GONE unless setVisibility
     * changes it.
     */
    private int visibility;
    private boolean finishOnSuccess;

    public MedicationDeleter(Activity activity, Account account, Medication medication,
                             PatientProfile profile, View container) {
        // With no listener, the cancel and failure paths notify nobody.
        this(activity, account, medication, profile, container, null);
    }

    public MedicationDeleter(Activity activity, Account account, Medication medication,
                             PatientProfile profile, View container, DeleteListener listener) {
        this.activity = activity;
        this.account = account;
        this.medication = medication;
        this.profile = profile;
        this.container = container;
        this.listener = listener;
        visibility = View.GONE;
        finishOnSuccess = false;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setFinishOnSuccess(boolean finishOnSuccess) {
        this.finishOnSuccess = finishOnSuccess;
    }

    public void showConfirmDialog() {
        // Stops before building the dialog when a required input is missing or the activity is
        // closing, and reports this as not deleted; profile is optional.
        if (activity == null || activity.isFinishing() || medication == null
                || account == null || container == null) {
            notifyListener();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.delete_medication_dialog_title);
        builder.setMessage(R.string.delete_medication_dialog_message);

        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                performDelete();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyListener();
            }
        });

        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A back press or an outside touch cancels the dialog without any button click, so it
        // needs its own notification or the listener would never hear of it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                notifyListener();
            }
        });

        dialog.show();
    }

    private void performDelete() {
        // Checked again because the activity may have started finishing while the dialog was open.
        if (activity == null || activity.isFinishing() || account == null ||
                medication == null || container == null) {
            notifyListener();
            return;
        }

        // A second tap while a delete runs returns here with no request and no listener call; a
        // container that is visible for any other reason also blocks the delete this way.
        if (container.getVisibility() == View.VISIBLE) {
            return;
        }
        container.setVisibility(View.VISIBLE);

        // The contexts stay empty when profile is null, so tracking still runs without profile or
        // location ids.
        final ProfileContext profileContext = new ProfileContext();
        final LocationContext locationContext = new LocationContext();
        if (profile != null) {
            profileContext.setProfileId(profile.getProfileId());
            locationContext.setLocationId(profile.getLocationId());
        }
        DeleteMedicationRequest request = new DeleteMedicationRequest(activity, account,
                medication, new BaseJsonRequest.ResponseListener<Void>() {

            @Override
            public void onSuccess(Void response) {
                SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(
                        TrackingEvents.TrackingEvent.DELETE_MEDICATION, profileContext, locationContext);
                applyVisibility();
                if (finishOnSuccess && activity != null) {
                    activity.finish();
                }
            }

            @Override
            public void onError(VolleyError error) {
                SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(
                        TrackingEvents.TrackingEvent.DELETE_MEDICATION, profileContext, locationContext);
                applyVisibility();
                notifyListener();
                // The activity may have closed during the network call, so the snackbar is shown
                // only while it is still alive.
                if (activity != null && !activity.isFinishing() && container != null) {
                    SnackbarUtils.showSnackbar(activity, container,
                            R.string.delete_medication_network_error);
                }
            }
        });
        RxRequestQueue.getInstance().addRequest(activity, request);
    }

    private void applyVisibility() {
        if (container == null) {
            return;
        }

        container.setVisibility(visibility);
    }

    private void notifyListener() {
        if (listener == null) {
            return;
        }

        listener.onNotDeleted();
    }
}
