/*
 * Collects the prescriptions of a guest refill. Each add reads the Rx number and name fields into
 * a new Medication and appends it to the item list of refillState's refill data, and each delete
 * removes one from that list. Both changes notify GuestRefillLoader, and onRefillLoaded hands the
 * current list to the adapter. hasValidInput first adds any half-typed entry, then requires the
 * list to be non-empty.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.PharmacyState;
import com.teltarel.rxpharmacy.db.loader.GuestRefillLoader;
import com.teltarel.rxpharmacy.medication.MedicationNameAdapter;
import com.teltarel.rxpharmacy.refill.SelectedMedicationAdapter;
import com.teltarel.rxpharmacy.refill.SelectedMedicationViewHolder;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Second guest page: the prescriptions to refill, each an Rx number and a medication name.
 */
public class GuestMedicationFragment extends GuestRefillFragment {

    private EditText rxNumberInput;
    private AutoCompleteTextView rxNameInput;
    private SelectedMedicationAdapter medicationAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_guest_medication, container, false);

        rxNumberInput = root.findViewById(R.id.rx_number_input);
        rxNameInput = root.findViewById(R.id.rx_name_input);
        // Offers name suggestions while typing; the name stays free text and may be left empty.
        rxNameInput.setAdapter(new MedicationNameAdapter(root.getContext()));

        medicationAdapter = new SelectedMedicationAdapter() {
            @Override
            protected int getLayoutResId() {
                return R.layout.guest_selected_medication_item;
            }

            @NonNull
            @Override
            protected SelectedMedicationViewHolder createViewHolder(@NonNull View view) {
                return new SelectedMedicationViewHolder(view) {
                    @Override
                    protected void onDeleteClicked(View v) {
                        // Removes the medication this row shows from the order's list.
                        removeMedication(medication);
                    }
                };
            }
        };
        RecyclerView medicationList = root.findViewById(R.id.medication_list);
        medicationList.setAdapter(medicationAdapter);

        root.findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMedication();
            }
        });

        return root;
    }

    private ArrayList<Medication> getMedications() {
        if (refillState == null || refillState.getRefillData() == null) {
            // Null until a refill state with refill data has arrived; callers then do nothing.
            return null;
        }

        return refillState.getRefillData().getItems();
    }

    private boolean addMedication() {
        ArrayList<Medication> medications = getMedications();
        if (medications == null) {
            return false;
        }

        // Only the Rx number is required; an empty name is still added.
        String rxNumber = rxNumberInput.getText().toString().trim();
        if (TextUtils.isEmpty(rxNumber)) {
            rxNumberInput.setError(getString(R.string.guest_rx_number_missing));
            showErrorMessage(R.string.guest_rx_number_missing);
            return false;
        }

        // The new id identifies the line in the request and its result in the reply.
        Medication medication = new Medication();
        medication.setMedicationId(UUID.randomUUID().toString());
        medication.setRxNumber(rxNumber);
        medication.setRxName(rxNameInput.getText().toString().trim());
        medications.add(medication);

        // The fields are cleared only after a successful add, so a rejected entry stays for
        // correction.
        rxNumberInput.setText("");
        rxNameInput.setText("");
        GuestRefillLoader.notifyGuestRefillChanged(context);
        return true;
    }

    private void removeMedication(Medication medication) {
        ArrayList<Medication> medications = getMedications();
        // remove returns false for an item not in the list, and then no change is announced.
        if (medications != null && medications.remove(medication)) {
            GuestRefillLoader.notifyGuestRefillChanged(context);
        }
    }

    @Override
    protected void onRefillLoaded(PharmacyState refill) {
        // Each load rebinds the adapter to the current list, or to null before the refill data
        // exists.
        medicationAdapter.setMedications(getMedications());
    }

    /**
     * At least one prescription is required; one typed but not yet added is added first.
     */
    @Override
    public boolean hasValidInput() {
        if (getMedications() == null) {
            return false;
        }

        // Text in either field counts as a pending entry; if it cannot be added, e.g. a name
        // without an Rx number, the page is rejected with that error.
        if ((rxNumberInput.length() > 0 || rxNameInput.length() > 0) && !addMedication()) {
            return false;
        }

        // Checked after the possible add, so a lone pending entry is enough to pass.
        if (CollectionUtils.isEmpty(getMedications())) {
            showErrorMessage(R.string.guest_medications_missing);
            return false;
        }
        return true;
    }
}
