/*
 * Supplies the refill result list with EditableMedicationViewHolder rows instead of plain ones.
 */
package com.teltarel.rxpharmacy.refill;

import android.view.View;

public class EditableMedicationListAdapter extends MedicationListAdapter {

    @Override
    protected MedicationViewHolder createViewHolder(View itemView) {
        return new EditableMedicationViewHolder(itemView);
    }
}
