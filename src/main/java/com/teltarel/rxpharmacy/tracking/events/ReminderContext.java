/*
 * Reports whether a refill reminder is active, as one nullable flag under the reminder schema. An
 * unset flag is sent as null, which is distinct from false.
 */
package com.teltarel.rxpharmacy.tracking.events;

import java.util.HashMap;

public class ReminderContext extends SelfDescribingContext {

    private Boolean refillReminderActive = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("refillReminderActive", refillReminderActive);

        return schemaContent;
    }

    /**
     * Accepts null to reset the flag to unknown, and returns this instance for chaining.
     */
    public ReminderContext setRefillReminderActive(Boolean isRefillActive) {
        refillReminderActive = isRefillActive;
        return ReminderContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "mobile_reminder";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }
}
