/*
 * Intercepts incoming OneSignal push notifications and reposts each one as the app's own
 * notification, with navigation data attached. The "activity" value in the payload's additional
 * data picks which NavToAction class parses that data. An unknown, empty or unparsable type
 * suppresses the notification. Returning true from onNotificationProcessing stops OneSignal from
 * showing its own copy, so NotificationHelper.showMiscNotification is the only display path.
 */
package com.teltarel.rxpharmacy.notification;

import android.text.TextUtils;

import com.teltarel.rxpharmacy.data.ContentNavTo;
import com.teltarel.rxpharmacy.data.NavToAction;
import com.teltarel.rxpharmacy.data.ProfileListNavTo;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONException;
import org.json.JSONObject;

public class RxNotificationService extends NotificationExtenderService
{
    @Override
    protected boolean onNotificationProcessing (OSNotificationReceivedResult receivedResult)
    {
        // Stays true for a payload without additional data; such a payload is posted with a null
        // activityType, which NotificationHelper turns into the "generic" tag.
        boolean showNotification = true;

        if (receivedResult != null)
        {
            OSNotificationPayload notification = receivedResult.payload;
            if (notification != null)
            {
                String title = notification.title;
                String content = notification.body;

                JSONObject notificationData = notification.additionalData;

                String activityType = null;
                NavToAction navigationData = null;

                try
                {
                    // without navigation data the notification opens the main screen
                    if (notificationData != null)
                    {
                        // getString throws JSONException when "activity" is missing, which lands
                        // in the catch below and hides the notification.
                        activityType = notificationData.getString("activity");
                        if (TextUtils.isEmpty(activityType) == false)
                        {
                            switch (activityType)
                            {
                                case "coupons":
                                case "faq":
                                case "inbox":
                                case "medications":
                                case "my_pharmacy":
                                case "news":
                                case "order_history":
                                case "profiles":
                                case "refill":
                                case "reminder":
                                case "settings":
                                    // All these types share ActivityNavigationData, which keeps
                                    // only the type string.
                                    navigationData = new ActivityNavigationData(notificationData);
                                    break;

                                case "inbox_message":
                                    navigationData = new ProfileListNavTo(notificationData);
                                    break;

                                case "survey":
                                    navigationData = new ContentNavTo(notificationData);
                                    break;

                                case "time_to_refill":
                                    // Any JSONException from parsing its data node reaches the
                                    // catch below, so no notification is shown.
                                    navigationData = new RefillNavigationData(notificationData);
                                    break;

                                default:
                                    // unknown type
                                    showNotification = false;
                                    break;
                            }
                        }
                        else
                        {
                            // missing required data
                            showNotification = false;
                        }
                    }
                }
                catch (JSONException ignored)
                {
                    // Covers a missing "activity" key and failures inside any navigation data
                    // constructor.
                    showNotification = false;
                }

                if (showNotification)
                {
                    // activityType doubles as the tracking tag and intent action; an empty title
                    // is still dropped inside postNotification.
                    NotificationHelper.showMiscNotification(this, title, content, null, null, activityType, navigationData);
                }
            }
        }

        // Returned even when the notification is suppressed, so OneSignal shows no default
        // notification for any payload that reaches this method.
        return true;
    }
}
