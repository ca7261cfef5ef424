/*
 * Records whether a network request succeeded, as a three-state success flag. The flag is null
 * until markFailed or markSucceeded is called, and the last of those calls before building decides
 * the value sent.
 */
package com.teltarel.rxpharmacy.tracking.events;

import java.util.HashMap;

public class NetworkRequestContext extends SelfDescribingContext {

    private Boolean success = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("success", success);

        return schemaContent;
    }

    /**
     * Once marked, the flag cannot return to null except by using a new instance.
     */
    public NetworkRequestContext markFailed() {
        success = false;
        return NetworkRequestContext.this;
    }

    public NetworkRequestContext markSucceeded() {
        success = true;
        return NetworkRequestContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "network_request";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }
}
