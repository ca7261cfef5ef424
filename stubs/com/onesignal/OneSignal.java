/*
 * Stand-in for the OneSignal 3.x push SDK (com.onesignal.OneSignal), whose service cannot be had
 * here. It keeps the device's tags in the app's shared preferences, where the SDK keeps them with
 * the device record on its server; tags set before init are kept until init. Pushes are handed to
 * the app by NotificationExtenderService.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public static class Builder {

        private final Context context;

        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            inFocusDisplayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenDisabled = set;
            return this;
        }

        public void init() {
            tags = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = tags.edit();
            for (Map.Entry<String, String> tag : earlyTags.entrySet()) {
                if (tag.getValue() == null) {
                    editor.remove(tag.getKey());
                } else {
                    editor.putString(tag.getKey(), tag.getValue());
                }
            }
            editor.apply();
            earlyTags.clear();
        }
    }

    static OSInFocusDisplayOption inFocusDisplayOption;

    static boolean unsubscribeWhenDisabled;

    private static SharedPreferences tags;

    /** Tags set or deleted (null) before init. */
    private static final Map<String, String> earlyTags = new LinkedHashMap<>();

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void sendTag(String key, String value) {
        if (tags == null) {
            earlyTags.put(key, value);
        } else {
            tags.edit().putString(key, value).apply();
        }
    }

    public static void deleteTag(String key) {
        if (tags == null) {
            earlyTags.put(key, null);
        } else {
            tags.edit().remove(key).apply();
        }
    }

    public static void getTags(GetTagsHandler handler) {
        JSONObject all = new JSONObject();
        try {
            Map<String, ?> stored = tags == null ? earlyTags : tags.getAll();
            for (Map.Entry<String, ?> tag : stored.entrySet()) {
                all.putOpt(tag.getKey(), tag.getValue());
            }
        } catch (JSONException e) {
            // keys are never null
        }
        // The handler runs at once, on the calling thread. OneSignal calls it later, on a
        // background thread, once the tags are fetched.
        handler.tagsAvailable(all);
    }
}
