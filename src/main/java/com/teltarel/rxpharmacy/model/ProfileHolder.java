package com.teltarel.rxpharmacy.model;

import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.profile.MyProfilesAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProfileHolder {
    public List<PatientProfile> profiles;
    public final MyProfilesAdapter adapter;

    /**
     * The list created here is discarded, so profiles stays null until a caller assigns it.
     */
    public ProfileHolder() {
        new ArrayList<>();
        this.adapter = new MyProfilesAdapter();
    }
}
