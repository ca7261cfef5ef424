package com.teltarel.rxpharmacy.model;

import android.content.Context;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.PatientProfile;

/**
 * Pairs a patient profile with the title and subtitle built for it.
 */
public class ProfileItem {
    public final PatientProfile profile;
    /**
     * The title and subtitle are public and mutable, so a holder can overwrite them after
     * construction.
     */
    public String title;
    public String subtitle;

    /**
     * Title and subtitle are computed once at construction and do not follow later changes to the
     * profile.
     */
    public ProfileItem(Context context, PatientProfile profile) {
        this.profile = profile;
        this.title = CollectionUtils.getTitle(profile);
        this.subtitle = CollectionUtils.getSubtitle(context, profile);
    }
}
