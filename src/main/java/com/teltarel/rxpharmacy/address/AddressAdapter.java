/*
 * Shows the account's saved addresses in a RecyclerView, one AddressViewHolder per address_item
 * row. setAddresses swaps the whole list at once.
 */
package com.teltarel.rxpharmacy.address;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Address;

import java.util.ArrayList;

public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Address> addresses;

    private void bindAddressHolder(AddressViewHolder viewHolder, int position) {
        // The background depends on both the position and the total count, so a change in list
        // size can change the background of rows that did not move.
        int resId = CollectionUtils.getListItemBackground(getItemCount(), position);

        viewHolder.itemView.setBackgroundResource(resId);
        viewHolder.bind(addresses.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter works before any data arrives.
        return (addresses == null) ? 0 : addresses.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof AddressViewHolder) {
            bindAddressHolder((AddressViewHolder) viewHolder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.address_item, parent, false);
        return new AddressViewHolder(view);
    }

    /**
     * Keeps the caller's list itself and redraws every row; later edits to that list show only
     * after another call or notify.
     */
    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses;

        notifyDataSetChanged();
    }
}
