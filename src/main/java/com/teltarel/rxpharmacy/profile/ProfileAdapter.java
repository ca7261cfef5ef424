package com.teltarel.rxpharmacy.profile;

import android.content.Context;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.EmptyMarker;
import com.teltarel.rxpharmacy.data.PatientProfile;

import java.util.ArrayList;

/**
 * Patient profiles for a spinner, followed by an "add a profile" marker.
 */
public class ProfileAdapter extends LabelAdapter {

    private final String addLabel;

    public ProfileAdapter(Context context) {
        super(context);
        addLabel = context.getString(R.string.add_profile_marker);
    }

    public void setItems(ArrayList<PatientProfile> profiles) {
        setNotifyOnChange(false);
        clear();
        if (profiles != null) {
            addAll(profiles);
        }
        add(new EmptyMarker());
        notifyDataSetChanged();
    }

    @Override
    protected String getLabel(Object item) {
        return item instanceof PatientProfile ? ((PatientProfile) item).getName() : addLabel;
    }
}
