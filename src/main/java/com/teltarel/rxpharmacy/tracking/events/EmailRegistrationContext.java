/*
 * Reports whether an entered email already exists during registration, as one nullable flag under
 * the add-email schema. If the flag is never set, the map holds the key with null, so false and
 * unknown stay distinct.
 */
package com.teltarel.rxpharmacy.tracking.events;

import java.util.HashMap;

public class EmailRegistrationContext extends SelfDescribingContext {

    private Boolean emailExists = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("emailExists", emailExists);

        return schemaContent;
    }

    /**
     * Passing null resets the flag to unknown.
     */
    public EmailRegistrationContext setEmailExists(Boolean isEmailExists) {
        emailExists = isEmailExists;
        return EmailRegistrationContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "mobile_registration_add_email";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }
}
