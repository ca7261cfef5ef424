package com.teltarel.rxpharmacy.address;

import android.content.Context;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.EmptyMarker;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.profile.LabelAdapter;

import java.util.ArrayList;

/**
 * Delivery addresses for a spinner, followed by an "add an address" marker.
 */
public class AddressAdapter2 extends LabelAdapter {

    private final String addLabel;

    public AddressAdapter2(Context context) {
        super(context);
        addLabel = context.getString(R.string.add_address_marker);
    }

    public void setItems(ArrayList<Address> addresses) {
        setNotifyOnChange(false);
        clear();
        if (addresses != null) {
            addAll(addresses);
        }
        // Without entries the marker would be selected at once, so a prompt stands first.
        if (getCount() == 0) {
            add(getContext().getString(R.string.choose_address));
        }
        add(new EmptyMarker());
        notifyDataSetChanged();
    }

    @Override
    protected String getLabel(Object item) {
        return item instanceof Address ? ((Address) item).getAddressName() : item instanceof String ? (String) item : addLabel;
    }
}
