/*
 * Base for every event context here. Subclasses supply a schema name, a version and their
 * properties, and this class wraps them in a Snowplow SelfDescribingJson. buildEvent(boolean)
 * fills a fresh map through addProperties, optionally logs it, and pairs it with the schema URI.
 * buildEventWithContext then tags the result when getContextName is non-empty. The no-argument
 * buildEvent goes through buildEventWithContext and so tags, while buildEvent(boolean) does not.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

import java.util.HashMap;

abstract public class SelfDescribingContext {

    protected abstract HashMap<String, Object> addProperties(
            HashMap<String, Object> schemaContent);

    protected abstract String getSchemaName();

    protected abstract String getSchemaVersion();

    /**
     * This default of null leaves events untagged for subclasses that do not override it.
     */
    protected String getContextName() {
        return null;
    }

    /**
     * The builder gets no scheme or authority, so the encoded path carries a leading slash. For
     * "site" and "1-0-0" the result is "iglu:com.teltarel/site/jsonschema/1-0-0".
     */
    private String buildSchemaUri() {

        Uri.Builder builder = new Uri.Builder()
                .appendPath(getSchemaName())
                .appendPath("jsonschema")
                .appendPath(getSchemaVersion());

        Uri uri = builder.build();
        return "iglu:com.teltarel" + uri.getEncodedPath();

    }

    public SelfDescribingJson buildEvent(boolean printToLog) {
        // Each call starts from a new empty map, so separate builds share no entries. A null
        // result from addProperties skips logging.
        HashMap<String, Object> schemaContent = addProperties(new HashMap<String, Object>());
        if (printToLog && schemaContent != null) {
            String logText = "";
            for (HashMap.Entry<String, Object> entry : schemaContent.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Writes one "key : value" line per entry, in HashMap iteration order, which is
                // unspecified.
                logText += key + " : " + value + "\n";
            }

            // Logged at error level under the SnowplowTracker tag, headed by the schema name.
            Log.e("SnowplowTracker", "[" + getSchemaName() + "]\n" + logText);
        }
        return new SelfDescribingJson(buildSchemaUri(),
                schemaContent);
    }

    /**
     * Never logs.
     */
    public SelfDescribingJson buildEvent() {
        return buildEventWithContext(false);
    }

    public SelfDescribingJson buildEventWithContext(boolean printToLog) {
        SelfDescribingJson event = buildEvent(printToLog);

        String contextName = getContextName();
        // A null or empty context name leaves the event untouched.
        if (!TextUtils.isEmpty(contextName)) {
            event.setTag(contextName);
        }

        return event;
    }
}
