package com.teltarel.rxpharmacy.refill;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Medication;

/**
 * One row of the selected medication list; the delete button is optional in the layout and does
 * nothing unless a subclass overrides onDeleteClicked.
 */
public class SelectedMedicationViewHolder extends RecyclerView.ViewHolder {

    private TextView medicationLabel;
    protected Medication medication;

    public SelectedMedicationViewHolder(View itemView) {
        super(itemView);

        medicationLabel = itemView.findViewById(R.id.medication_label);

        View deleteButton = itemView.findViewById(R.id.delete_button);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteClicked(v);
                }
            });
        }


    }

    /**
     * Binds the medication to the item view.
     * @param medication The medication.
     */
    public void bind(Medication medication) {

        this.medication = medication;

        // Example: name "Aspirin" with Rx number "1234567" gives "Aspirin - 1234567"; a name with
        // no Rx number keeps the trailing " - ", and a null medication clears the label.
        String label = "";

        if (medication != null) {
            String medicationName = medication.getName();
            String rxNumber = medication.getRxNumber();

            if (!TextUtils.isEmpty(medicationName)) {
                label += medicationName + " - ";
            }

            if (!TextUtils.isEmpty(rxNumber)) {
                label += rxNumber;
            }
        }

        medicationLabel.setText(label);

    }

    protected void onDeleteClicked(View v) {
    }

}
