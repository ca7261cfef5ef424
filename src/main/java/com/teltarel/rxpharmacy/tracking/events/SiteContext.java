/*
 * Tags an event with the pharmacy it concerns, under the site schema. Its context name also makes
 * buildEventWithContext tag the built event. Unlike most contexts here, a missing id is not sent
 * as null.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.text.TextUtils;

import java.util.HashMap;

public class SiteContext extends SelfDescribingContext {

    private String pharmacyId = null;

    @Override
    public String getContextName() {
        // "com.teltarel.eventcontext.site"
        return "com.teltarel.eventcontext." + getSchemaName();
    }

    /**
     * Null or empty becomes the literal "Unknown", so pharmacyId always has a non-null value.
     */
    private String getPharmacyId() {
        return TextUtils.isEmpty(pharmacyId) ? "Unknown" : pharmacyId;
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("pharmacyId", getPharmacyId());
        return schemaContent;
    }

    /**
     * The id is stored as given; normalization happens only when it is read.
     */
    public SiteContext setPharmacyId(String id) {
        pharmacyId = id;
        return SiteContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "site";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }
}
