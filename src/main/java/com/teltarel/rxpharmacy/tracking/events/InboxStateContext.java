/*
 * Reports which of four inbox states the user saw when the inbox opened, as a single string
 * property. Only one state is kept: each select method overwrites the same field, so the last call
 * before building wins. If none was called, getInboxUserState returns null and the property is
 * sent as null.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.text.TextUtils;

import java.util.HashMap;

public class InboxStateContext extends SelfDescribingContext {

    private String inboxUserState = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("inboxUserState", getInboxUserState());

        return schemaContent;
    }

    public String getInboxUserState() {
        return TextUtils.isEmpty(inboxUserState) ? null : inboxUserState;
    }

    /**
     * The label strings are sent verbatim, so changing one changes the data received under the
     * same schema version.
     */
    public InboxStateContext selectMessageConsentNotAccepted() {
        inboxUserState = "Message Consent Not Accepted";
        return InboxStateContext.this;
    }

    public InboxStateContext selectNoMessagesState() {
        inboxUserState = "No Messages State";
        return InboxStateContext.this;
    }

    public InboxStateContext selectProfilePhoneNotVerified() {
        inboxUserState = "Profile Phone Not Verified";
        return InboxStateContext.this;
    }

    public InboxStateContext selectShowMessagesState() {
        inboxUserState = "Show Messages State";
        return InboxStateContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "mobile_inbox_open";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-1";
    }

}
