/*
 * Marks whether a profile being added was seeded, as one nullable flag. The map key is
 * isSeededProfile, which differs from the field name, so renaming one does not rename the other.
 */
package com.teltarel.rxpharmacy.tracking.events;

import java.util.HashMap;

public class SeededProfileContext extends SelfDescribingContext {

    private Boolean seededProfile = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("isSeededProfile", seededProfile);

        return schemaContent;
    }

    /**
     * Null leaves the value unknown in the payload.
     */
    public SeededProfileContext setSeededProfile(Boolean isSeededProfile) {
        seededProfile = isSeededProfile;
        return SeededProfileContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "mobile_add_profile";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }
}
