/*
 * Fills a LabelAdapter with delivery addresses and maps each item to its spinner text. Addresses
 * show their name, plain strings show as they are, and anything else shows the add-address label,
 * which is read once from resources in the constructor.
 */
package com.teltarel.rxpharmacy.address;

import android.content.Context;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.profile.LabelAdapter;

import java.util.ArrayList;

/**
 * Delivery addresses for a spinner, followed by an "add an address" marker.
 */
public class AddressSpinnerAdapter extends LabelAdapter {

    private final String addLabel;

    public AddressSpinnerAdapter(Context context) {
        super(context);
        addLabel = context.getString(R.string.add_address_marker);
    }

    public void setItems(ArrayList<Address> addresses) {
        // The choose-address string resource goes to the base adapter together with the list.
        setItemsAndMarker(addresses, R.string.choose_address);
    }

    @Override
    protected String getLabel(Object item) {
        // The checks run in order: Address, then String, then the fallback, so a null item or a
        // marker object gets the add label.
        return item instanceof Address ? ((Address) item).getAddressName() : item instanceof String ? (String) item : addLabel;
    }
}
