/*
 * Makes a refill result row tappable when editing is allowed. setEditable is called from
 * MedicationViewHolder.bind and either attaches the click listener and shows the edit prompt, or
 * removes both. A tap launches UpdateMedicationActivity with the bound result's medication.
 */
package com.teltarel.rxpharmacy.refill;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.medication.UpdateMedicationActivity;

public class EditableMedicationViewHolder extends MedicationViewHolder {

    private View editView;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // refillItem is set by bind. A tap before any bind, or on a result without a
            // medication, does nothing.
            if (refillItem == null) {
                return;
            }

            Medication medication = refillItem.getPayload();
            if (medication == null) {
                return;
            }

            Context context = v.getContext();
            // The launch needs an Activity context that is not finishing. Any other context makes
            // the tap a no-op.
            if (!(context instanceof Activity)) {
                return;
            }
            Activity activity = (Activity)context;
            if (activity.isFinishing()) {
                return;
            }

            UpdateMedicationActivity.start(activity, medication, false);
        }
    };

    public EditableMedicationViewHolder(View itemView) {
        super(itemView);

        editView = itemView.findViewById(R.id.edit_message);
    }

    @Override
    protected void setEditable(boolean editable) {
        rowView.setOnClickListener((editable ? clickListener : null));
        rowView.setClickable(editable);

        editView.setVisibility(editable ? View.VISIBLE : View.GONE);
    }
}
