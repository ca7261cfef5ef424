/*
 * Reports whether the user registers by phone or by email, but only once a mode has been marked as
 * selected. The mode itself is not stored: addProperties asks AppConfig when the event is built,
 * so the value reflects the configuration at that moment.
 */
package com.teltarel.rxpharmacy.tracking.events;

import com.teltarel.rxpharmacy.config.AppConfig;

import java.util.HashMap;

public class RegistrationContext extends SelfDescribingContext {

    private boolean registrationModeSelected = false;

    /**
     * A non-empty name here makes buildEventWithContext pass it to setTag on the built event.
     */
    @Override
    public String getContextName() {
        // "com.teltarel.eventcontext.mobile_registration_properties"
        return "com.teltarel.eventcontext." + getSchemaName();
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        // If no mode was marked, the value is null. If a mode was marked and phone registration is
        // configured, the value is "Phone Registration"; otherwise it is "Email Registration".
        schemaContent.put("registrationMode", registrationModeSelected ? ((AppConfig.getInstance().isPhoneRegistration()) ? "Phone Registration" : "Email Registration") : null);

        return schemaContent;
    }

    /**
     * The flag can only be turned on; clearing it requires a new instance.
     */
    public RegistrationContext markRegistrationModeSelected() {
        registrationModeSelected = true;
        return RegistrationContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "mobile_registration_properties";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-1";
    }
}
