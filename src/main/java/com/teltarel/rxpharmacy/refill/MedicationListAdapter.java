/*
 * Adapter for the refill result list. setItems stores the Notification list and one shared
 * editable flag, then redraws every row, and each bind passes a row its item and that flag. Every
 * row inflates the same layout, and subclasses choose the holder class through createViewHolder.
 */
package com.teltarel.rxpharmacy.refill;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Notification;

import java.util.ArrayList;

public abstract class MedicationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Notification> items;
    private boolean editable = false;

    @Override
    public int getItemCount() {
        return (items == null ? 0 : items.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left unbound.
        if (holder instanceof MedicationViewHolder) {
            bindItem((MedicationViewHolder)holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refill_confirmed_medication_item,
                parent, false);
        return createViewHolder(view);
    }

    private void bindItem(MedicationViewHolder viewHolder, int position) {
        // The flag covers the whole list; MedicationViewHolder.bind narrows it to severe results
        // row by row.
        viewHolder.bind(items.get(position), editable);
    }

    public void setItems(ArrayList<Notification> items, boolean editable) {
        this.items = items;
        this.editable = editable;
        notifyDataSetChanged();
    }

    protected abstract MedicationViewHolder createViewHolder(View itemView);
}
