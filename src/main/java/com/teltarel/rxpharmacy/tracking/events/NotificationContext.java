/*
 * Tags an event with the type of a notification, a free-form string that the caller supplies and
 * the schema receives unchanged. The getter, which addProperties reads, maps empty strings to
 * null, so a missing type and an empty type look the same in the payload.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Event Data POJO provides properties regarding a Notification.
 */
public class NotificationContext extends SelfDescribingContext {

    private String notificationType = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("notificationType", getNotificationType());

        return schemaContent;
    }

    public String getNotificationType() {
        return TextUtils.isEmpty(notificationType) ? null : notificationType;
    }

    /**
     * The value is not checked against any set of known types; any string passes through.
     */
    public NotificationContext setNotificationType(String type) {
        notificationType = type;
        return NotificationContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "notification";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

}
