/*
 * Records two nullable flags about opening the inbox: one for the inbox branch path and one for
 * tapping a message notification. Each setter overwrites only its own field and returns the
 * instance. Nothing ties the two flags together, so each may independently be true, false or null
 * when the event is built.
 */
package com.teltarel.rxpharmacy.tracking.events;

import java.util.HashMap;

public class InboxPushContext extends SelfDescribingContext {

    private Boolean inboxBranchOpen = null;
    private Boolean inboxMessageNotificationOpen = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("inboxBranchOpen", inboxBranchOpen);
        schemaContent.put("inboxMessageNotificationOpen", inboxMessageNotificationOpen);

        return schemaContent;
    }

    public InboxPushContext setInboxBranchOpen(Boolean isBranchOpen) {
        inboxBranchOpen = isBranchOpen;
        return InboxPushContext.this;
    }

    public InboxPushContext setInboxMessageNotificationOpen(Boolean isMessageOpen) {
        inboxMessageNotificationOpen = isMessageOpen;
        return InboxPushContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "mobile_inbox_message_push";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

}
