package com.teltarel.rxpharmacy.medication;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Loads the predefined medication name list.
 */
public class MedicationNameAdapter extends ArrayAdapter<String> {

    /**
     * Constructs a new adapter for the predefined medication name array.
     */
    public MedicationNameAdapter(Context context) {
        super(context, R.layout.rx_spinner_dropdown_item);
        // The array is read from resources once. If it is empty, the adapter stays empty because
        // setItems ignores empty input.
        List<String> items = Arrays.asList(context.getResources().getStringArray(
                R.array.medication_names));
        setItems(items);
    }

    /**
     * Clears and loads a new item list into the adapter. Empty lists are ignored.
     */
    public void setItems(List<String> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        // A non-empty list replaces the whole contents instead of appending.
        clear();
        addAll(items);
        notifyDataSetChanged();
    }
}
