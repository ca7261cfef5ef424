/*
 * Shows a list of Medication objects as RecyclerView rows. Each row is inflated from the layout
 * given by getLayoutResId and wrapped by createViewHolder. onCreateViewHolder calls both of these
 * protected hooks, so a subclass can swap either one. Binding hands the medication at the row's
 * position to SelectedMedicationViewHolder.bind.
 */
package com.teltarel.rxpharmacy.refill;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Medication;

import java.util.ArrayList;

public class SelectedMedicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Medication> medications;

    protected int getLayoutResId() {
        return R.layout.refill_selected_medication_item;
    }

    private void bindMedication(@NonNull SelectedMedicationViewHolder holder,
                                int position) {

        holder.bind(medications.get(position));

    }

    @Override
    public int getItemCount() {

        // A null list counts as zero rows, so the adapter can be attached before setMedications is
        // called.
        return medications == null ? 0 : medications.size();

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Holders of any other type are left unbound.
        if (holder instanceof SelectedMedicationViewHolder) {
            bindMedication((SelectedMedicationViewHolder) holder, position);
        }

    }

    @NonNull
    protected SelectedMedicationViewHolder createViewHolder(@NonNull View view) {
        return new SelectedMedicationViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(getLayoutResId(), viewGroup, false);
        return createViewHolder(view);

    }

    /**
     * Sets the list of selected medications.
     * @param medications The list of medications.
     */
    public void setMedications(ArrayList<Medication> medications) {
        // The caller's list is stored as is, not copied, and notifyDataSetChanged rebinds every
        // row.
        this.medications = medications;
        notifyDataSetChanged();
    }

}
