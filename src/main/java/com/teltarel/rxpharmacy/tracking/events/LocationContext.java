/*
 * Tags an event with a location id string under the location schema. The id is stored as given and
 * read through getLocationId when the map is built.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.text.TextUtils;

import java.util.HashMap;

public class LocationContext extends SelfDescribingContext {

    private String locationId = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("locationId", getLocationId());

        return schemaContent;
    }

    /**
     * Null and empty both give null, so an empty id is never sent.
     */
    public String getLocationId() {
        return TextUtils.isEmpty(locationId) ? null : locationId;
    }

    public LocationContext setLocationId(String location) {
        locationId = location;
        return LocationContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "location";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

}
