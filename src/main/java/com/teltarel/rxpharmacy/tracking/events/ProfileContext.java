/*
 * Tags an event with a profile id, one optional string under the profile schema. Callers set the
 * id through the chained setter and then build. The map always contains the profileId key, which
 * is null when the id was never set or was empty.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Event Data POJO provides properties regarding a Profile.
 */
public class ProfileContext extends SelfDescribingContext {

    private String profileId = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("profileId", getProfileId());

        return schemaContent;
    }

    public String getProfileId() {
        return TextUtils.isEmpty(profileId) ? null : profileId;
    }

    /**
     * Null is accepted and clears any earlier id.
     */
    public ProfileContext setProfileId(String profile) {
        profileId = profile;
        return ProfileContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "profile";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }
}
