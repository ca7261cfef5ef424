/*
 * Adds the app name and the mobile API version, both read from string resources, to an event. The
 * values are looked up each time addProperties runs, not when the object is constructed.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.app.Application;
import android.content.Context;

import com.teltarel.medicap.R;

import java.util.HashMap;

public class MobileAppContext extends SelfDescribingContext {

    private Context appContext = null;

    /**
     * A null application throws a NullPointerException here, so an instance cannot be created
     * without one.
     */
    public MobileAppContext(Application application) {
        appContext = application.getApplicationContext();
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        // Resources are resolved against the device's current configuration when the event is
        // built.
        schemaContent.put("appName", appContext.getString(R.string.app_name));
        schemaContent.put("mobileApiVersion", appContext.getString(R.string.rx_api_version));

        return schemaContent;
    }

    @Override
    protected String getSchemaName() {
        return "mobile";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }
}
