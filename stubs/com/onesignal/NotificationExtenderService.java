/*
 * Stand-in for OneSignal 3.x's NotificationExtenderService, the app's service that a push is
 * handed to before it is shown. The push service cannot be had here, so a push arrives as the
 * service's start intent (action ACTION, as the app's manifest registers it) whose EXTRA_PAYLOAD
 * holds the push as JSON: {"title": ..., "body": ..., "additionalData": {...}}. Pushes are dropped
 * while notifications are disabled if OneSignal was told to unsubscribe then. A push the app does
 * not handle (onNotificationProcessing returns false) would be shown by OneSignal itself; the
 * stand-in shows none.
 */
package com.onesignal;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {

    public static final String ACTION = "com.onesignal.NotificationExtender";

    public static final String EXTRA_PAYLOAD = "com.onesignal.payload";

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA_PAYLOAD);
        boolean subscribed = !OneSignal.unsubscribeWhenDisabled
                || getSystemService(NotificationManager.class).areNotificationsEnabled();
        if (json != null && subscribed) {
            try {
                JSONObject push = new JSONObject(json);
                OSNotificationReceivedResult result = new OSNotificationReceivedResult();
                // Only title, body and additionalData are filled. OneSignal's payload carries
                // more, such as notificationID, which this stub lacks.
                result.payload = new OSNotificationPayload();
                result.payload.title = push.optString("title", null);
                result.payload.body = push.optString("body", null);
                result.payload.additionalData = push.optJSONObject("additionalData");
                onNotificationProcessing(result);
            } catch (JSONException e) {
                Log.w("OneSignal", "Push payload is not JSON: " + e.getMessage());
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
