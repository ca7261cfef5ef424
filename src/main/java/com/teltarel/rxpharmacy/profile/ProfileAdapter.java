package com.teltarel.rxpharmacy.profile;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.medicap.R;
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
        setItemsAndMarker(profiles, R.string.choose_profile);
    }

    /**
     * The position of the listed profile with the same id, since screens hold other copies of it;
     * -1 when it is not listed.
     */
    public int getPosition(PatientProfile profile) {
        // A null profile returns -1 without looking at the list.
        for (int i = 0; profile != null && i < getCount(); i++) {
            Object item = getItem(i);
            if (item instanceof PatientProfile
                    && TextUtils.equals(((PatientProfile) item).getProfileId(), profile.getProfileId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected String getLabel(Object item) {
        // String entries are the prompt. Any other entry that is not a profile is the add marker
        // and shows addLabel.
        return item instanceof PatientProfile ? ((PatientProfile) item).getName() : item instanceof String ? (String) item : addLabel;
    }
}
