/*
 * Feeds pharmacy locations to a spinner behind a prompt entry that the constructor adds and
 * setItems keeps at position 0 whenever it replaces the list.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Location;

import java.util.ArrayList;

/**
 * Pharmacy locations for a spinner; position 0 is the "choose a location" entry.
 */
public class LocationAdapter extends LabelAdapter {

    public LocationAdapter(Context context) {
        super(context);
        add(context.getString(R.string.choose_location));
    }

    public void setItems(ArrayList<Location> locations) {
        setNotifyOnChange(false);
        // The prompt is read back before clear() so the new list still starts with it.
        String prompt = (String) getItem(0);
        clear();
        add(prompt);
        if (locations != null) {
            addAll(locations);
        }
        notifyDataSetChanged();
    }

    @Override
    protected String getLabel(Object item) {
        return item instanceof Location ? ((Location) item).getName() : String.valueOf(item);
    }
}
