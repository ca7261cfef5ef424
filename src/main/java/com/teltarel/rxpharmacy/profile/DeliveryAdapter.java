/*
 * Shows integer delivery type ids in a spinner, labelling each from a string array resource
 * indexed by the id; setItems swaps the whole list with a single refresh.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;

import com.teltarel.medicap.R;

import java.util.List;

/**
 * Delivery type ids (0 pick up, 1 delivery, 2 mail, 3 kiosk, 4 curbside) for a spinner.
 */
public class DeliveryAdapter extends LabelAdapter {

    private final String[] names;

    public DeliveryAdapter(Context context) {
        super(context);
        names = context.getResources().getStringArray(R.array.delivery_type_names);
    }

    public void setItems(List<Integer> deliveryTypes) {
        setNotifyOnChange(false);
        clear();
        if (deliveryTypes != null) {
            addAll(deliveryTypes);
        }
        notifyDataSetChanged();
    }

    @Override
    protected String getLabel(Object item) {
        int type = (Integer) item;
        // An id below zero or past the array's end, for example -1, shows as "-1" instead of
        // indexing out of bounds.
        return type >= 0 && type < names.length ? names[type] : String.valueOf(type);
    }
}
