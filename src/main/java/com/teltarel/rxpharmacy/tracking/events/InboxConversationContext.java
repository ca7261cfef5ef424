/*
 * Reports whether conversations started by patients are switched on, as one nullable Boolean under
 * its own schema name and version. Callers create an instance, set the flag, then call buildEvent
 * or buildEventWithContext. Until the flag is set it stays null and is sent as null.
 */
package com.teltarel.rxpharmacy.tracking.events;

import java.util.HashMap;

/**
 * Event Data POJO provides properties regarding Inbox Conversations.
 */
public class InboxConversationContext extends SelfDescribingContext {

    private Boolean patientInitiatedConversationsEnabled = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("patientInitiatedConversationsEnabled", patientInitiatedConversationsEnabled);

        return schemaContent;
    }

    /**
     * Any Boolean, including null, is stored as given, and the instance is returned for chaining.
     */
    public InboxConversationContext setPatientInitiatedConversationsEnabled(Boolean enabled) {
        patientInitiatedConversationsEnabled = enabled;
        return InboxConversationContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "mobile_inbox_conversation_properties";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

}
