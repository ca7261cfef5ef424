/*
 * Reuses MedicationListAdapter unchanged, except that its createViewHolder hook returns a
 * GuestMedicationViewHolder with editable Rx number and name fields.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.view.View;

import androidx.annotation.NonNull;

import com.teltarel.rxpharmacy.refill.MedicationListAdapter;
import com.teltarel.rxpharmacy.refill.MedicationViewHolder;

public class GuestMedicationListAdapter extends MedicationListAdapter {
    
    @NonNull
    @Override
    protected MedicationViewHolder createViewHolder(@NonNull View view) {
        return new GuestMedicationViewHolder(view);
    }
}
