/*
 * Records which of two choices a user made on the add-phone registration step, as one string
 * property that SelfDescribingContext packs under a versioned schema URI. The choice is made by
 * calling selectLogIn or selectSignUp before building; if neither was called, the property is sent
 * as null.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.text.TextUtils;

import java.util.HashMap;

public class AddPhoneContext extends SelfDescribingContext {

    private String addPhoneResult = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("addPhoneResult", getAddPhoneResult());

        return schemaContent;
    }

    public String getAddPhoneResult() {
        return TextUtils.isEmpty(addPhoneResult) ? null : addPhoneResult;
    }

    /**
     * Both select methods overwrite the same field, so the later call wins. Each returns this
     * instance for chaining.
     */
    public AddPhoneContext selectLogIn() {
        addPhoneResult = "Log In";
        return AddPhoneContext.this;
    }

    public AddPhoneContext selectSignUp() {
        addPhoneResult = "Sign Up";
        return AddPhoneContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "mobile_registration_add_phone";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-1";
    }

}
