/*
 * Supplies pharmacy search results to a RecyclerView. setItems swaps in a whole new list and
 * redraws every row. Each row is inflated from one layout into a PharmacyViewHolder, and binding
 * passes that holder its position, its item and the current row count. A null list counts as zero
 * rows.
 */
package com.teltarel.rxpharmacy.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.PharmacyLocation;

import java.util.ArrayList;

public class PharmacyResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private ArrayList<PharmacyLocation> items;



    private void bindItem(PharmacyViewHolder holder, int position)
    {
        PharmacyLocation item = this.items.get(position);
        holder.bind(position, item, getItemCount());
    }
    public void setItems(ArrayList<PharmacyLocation> items)
    {
        this.items = items;
        // No per-item change information is available, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return this.items == null ? 0 : this.items.size();
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // onCreateViewHolder only ever returns PharmacyViewHolder, so holders from this adapter
        // always pass this check.
        if (holder instanceof PharmacyViewHolder)
        {
            bindItem((PharmacyViewHolder) holder, position);
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View baseView = inflater.inflate(R.layout.search_location_item, parent, false);
        PharmacyViewHolder holder = new PharmacyViewHolder(baseView);

        return holder;
    }
}
