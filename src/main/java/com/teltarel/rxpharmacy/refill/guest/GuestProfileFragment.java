/*
 * Edits the guest patient's name, date of birth and email. onRefillLoaded copies them from the
 * refill data into an empty form. hasValidInput copies the trimmed text back onto the refill
 * data's PatientProfile, creating one with a null id if needed, and then checks the required
 * fields.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.data.PharmacyState;
import com.teltarel.rxpharmacy.data.RefillData;
import com.teltarel.rxpharmacy.db.loader.GuestRefillLoader;

/**
 * First guest page: the patient's name, date of birth and an optional email address.
 */
public class GuestProfileFragment extends GuestRefillFragment {

    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText dateOfBirthInput;
    private EditText emailInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_guest_profile, container, false);

        firstNameInput = root.findViewById(R.id.first_name);
        lastNameInput = root.findViewById(R.id.last_name);
        dateOfBirthInput = root.findViewById(R.id.date_of_birth);
        emailInput = root.findViewById(R.id.email);

        return root;
    }

    @Override
    protected void onRefillLoaded(PharmacyState refill) {
        PatientProfile patient = refill.getRefillData() != null ? refill.getRefillData().getPatientProfile() : null;
        // Only an untouched form is filled, so reloads caused by other pages keep what is typed.
        if (patient == null || firstNameInput.length() > 0 || lastNameInput.length() > 0) {
            return;
        }

        firstNameInput.setText(patient.getFirstName());
        lastNameInput.setText(patient.getLastName());
        dateOfBirthInput.setText(patient.getDateOfBirth());
        // Reached only when refill data exists, since patient was taken from it.
        emailInput.setText(refill.getRefillData().getEmailAddress());
    }

    /**
     * Stores the input on the guest order; the first name, last name and date of birth are
     * required.
     */
    @Override
    public boolean hasValidInput() {
        // firstNameInput is null before onCreateView, so a page without a view fails validation.
        if (refillState == null || refillState.getRefillData() == null || firstNameInput == null) {
            return false;
        }

        RefillData refillData = refillState.getRefillData();
        PatientProfile patient = refillData.getPatientProfile();
        if (patient == null) {
            // The null id is cast to String so that the String-taking constructor is chosen.
            patient = new PatientProfile((String) null);
        }

        patient.setFirstName(firstNameInput.getText().toString().trim());
        patient.setLastName(lastNameInput.getText().toString().trim());
        patient.setDateOfBirth(dateOfBirthInput.getText().toString().trim());
        // Set even when it was already there, so that a newly created patient gets attached.
        refillData.setPatientProfile(patient);
        refillData.setEmailAddress(emailInput.getText().toString().trim());
        // The input is saved and announced before the check, so even an incomplete form is kept on
        // the order.
        GuestRefillLoader.notifyGuestRefillChanged(context);

        // The email is not checked; an empty one is stored as an empty string.
        if (TextUtils.isEmpty(patient.getFirstName()) || TextUtils.isEmpty(patient.getLastName())
                || TextUtils.isEmpty(patient.getDateOfBirth())) {
            showErrorMessage(R.string.guest_profile_missing);
            return false;
        }
        return true;
    }
}
