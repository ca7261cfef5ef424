/*
 * Shows the guest order read-only. Once the base class delivers the loaded pharmacy state,
 * onRefillLoaded formats each part of the order into its own view: patient, medications, location,
 * address and comment, and hides any part that is absent. hasValidInput returns false until that
 * state is present, and otherwise uses the order's own isValid check.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.data.PharmacyState;
import com.teltarel.rxpharmacy.data.RefillData;
import com.teltarel.rxpharmacy.refill.SelectedMedicationAdapter;

/**
 * Last guest page: a read-only summary of the guest order. The activity's button submits it.
 */
public class GuestReviewFragment extends GuestRefillFragment {

    private TextView patientText;
    private TextView locationText;
    private TextView addressText;
    private TextView commentText;
    private SelectedMedicationAdapter medicationAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it, since the fragment manager adds the returned
        // root to the container itself.
        View root = inflater.inflate(R.layout.fragment_guest_review, container, false);

        patientText = root.findViewById(R.id.review_patient);
        locationText = root.findViewById(R.id.review_location);
        addressText = root.findViewById(R.id.review_address);
        commentText = root.findViewById(R.id.review_comment);

        // The adapter is created empty here and filled only in onRefillLoaded, so the views must
        // exist before a state is delivered.
        medicationAdapter = new SelectedMedicationAdapter();
        RecyclerView medicationList = root.findViewById(R.id.medication_list);
        medicationList.setAdapter(medicationAdapter);

        return root;
    }

    /**
     * A null or empty text hides the row with GONE, so a missing part of the order takes no space
     * instead of showing a blank line.
     */
    private static void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onRefillLoaded(PharmacyState refill) {
        RefillData refillData = refill.getRefillData();
        // Without order data the views keep whatever they showed before.
        if (refillData == null) {
            return;
        }

        PatientProfile patient = refillData.getPatientProfile();
        // The patient line is built from first name, last name and date of birth through one
        // format string; with no patient it is hidden.
        showText(patientText, patient == null ? null : getString(R.string.guest_review_patient,
                patient.getFirstName(), patient.getLastName(), patient.getDateOfBirth()));

        medicationAdapter.setMedications(refillData.getItems());

        Location location = refillData.getLocation();
        showText(locationText, location == null ? null : getString(R.string.guest_review_location, location.getName()));

        Address address = refillData.getAddress();
        showText(addressText, address == null ? null : getString(R.string.guest_review_address,
                address.getAddressLine1(), address.getCity()));

        String comment = refillData.getComment();
        // An empty comment hides the row rather than showing the label with nothing after it.
        showText(commentText, TextUtils.isEmpty(comment) ? null : getString(R.string.guest_review_comment, comment));
    }

    @Override
    public boolean hasValidInput() {
        // refillState is the base class's loaded state, so this stays false until onRefillLoaded
        // has had something to show.
        return refillState != null && refillState.getRefillData() != null && refillState.getRefillData().isValid();
    }
}
