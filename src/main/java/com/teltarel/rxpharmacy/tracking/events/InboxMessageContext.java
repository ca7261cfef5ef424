/*
 * Identifies one inbox message by its conversation id and message id, both optional strings. The
 * setters store values as given. The getters, which addProperties reads from, turn an empty string
 * into null, so the payload never holds "" for either key. Both keys are always present in the
 * map.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.text.TextUtils;

import java.util.HashMap;

public class InboxMessageContext extends SelfDescribingContext {

    private String conversationId = null;
    private String messageId = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("conversationId", getConversationId());
        schemaContent.put("messageId", getMessageId());

        return schemaContent;
    }

    /**
     * For example, setConversationId("") gives a conversationId entry of null, the same as never
     * calling the setter.
     */
    public String getConversationId() {
        return TextUtils.isEmpty(conversationId) ? null : conversationId;
    }

    public String getMessageId() {
        return TextUtils.isEmpty(messageId) ? null : messageId;
    }

    public InboxMessageContext setConversationId(String id) {
        conversationId = id;
        return InboxMessageContext.this;
    }

    public InboxMessageContext setMessageId(String id) {
        messageId = id;
        return InboxMessageContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "inbox_message";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

}
