/*
 * Posts the app's local notifications and manages OneSignal user tags. Dose reminders, refill
 * reminders and miscellaneous push notifications all go through postNotification. It builds a tap
 * intent with its parent back stack and attaches optional navigation data in a nested bundle. It
 * then builds a group summary and a child notification, posts them and records an analytics event.
 * IDs come from notificationId, which folds the kind of notification into the number.
 * clearUnknownTags and isKnownTag keep only a fixed set of tag names on the OneSignal user, while
 * setTag writes or deletes a single tag.
 */
package com.teltarel.rxpharmacy.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.reminder.ReminderActivity;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.ConversationAction;
import com.teltarel.rxpharmacy.tracking.events.NotificationContext;
import com.onesignal.OneSignal;

import java.util.Iterator;

import org.json.JSONObject;

public class NotificationHelper
{
    /**
     * Each constant is the offset added to requestCode * 3 in notificationId, so the values must
     * stay distinct and within 0 to 2.
     */
    private static final int NOTIFICATION_ID_TYPE_REMINDER_DOSE = 0;
    private static final int NOTIFICATION_ID_TYPE_REMINDER_REFILL = 1;
    private static final int NOTIFICATION_ID_TYPE_MISCELLANEOUS = 2;

    public static void showDoseReminder (final Context context, int requestCode, String content, final Integer accentColor)
    {
        // Example: requestCode 5 gives 5 * 3 + 0 = 15 here, while the same code gives 16 for a
        // refill reminder, so the two never replace each other.
        int defaultNotificationId = notificationId(NOTIFICATION_ID_TYPE_REMINDER_DOSE, requestCode);
        showReminder(
                context,
                "rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID",
                defaultNotificationId,
                context.getString(R.string.dose_notification_title),
                content,
                accentColor,
                "app_dose_reminder");
    }

    public static void showRefillReminder (final Context context, int requestCode, String content, final Integer accentColor)
    {
        int defaultNotificationId = notificationId(NOTIFICATION_ID_TYPE_REMINDER_REFILL, requestCode);
        showReminder(
                context,
                "rxpharmacy.reminder.REFILL_REMINDER_CHANNEL_ID",
                defaultNotificationId,
                context.getString(R.string.refill_notification_title),
                content,
                accentColor,
                "app_refill_reminder");
    }

    public static void showMiscNotification (final Context context, String title, String content, Integer accentColor, Integer largeIconResId, String trackingTag, Parcelable activityData)
    {
        // An empty tag becomes "generic", which then serves both as the intent action and as the
        // analytics type.
        String safeTag = (TextUtils.isEmpty(trackingTag) == false ? trackingTag : "generic");
        // The low 32 bits of the current time act as request code, so successive miscellaneous
        // notifications get different IDs and PendingIntent request codes and do not replace one
        // another.
        int notificationId = notificationId(NOTIFICATION_ID_TYPE_MISCELLANEOUS, (int)System.currentTimeMillis());
        // No group summary is posted from this call, so the ID -2 is passed but never posted.
        postNotification(
                context,
                "rxpharmacy.notification.MISCELLANEOUS_GROUP_KEY",
                -2,
                "rxpharmacy.notification.MISCELLANEOUS_CHANNEL_ID",
                MainActivity.class,
                notificationId,
                title,
                content,
                accentColor,
                largeIconResId,
                safeTag,
                activityData,
                false);
    }

    private static void showReminder (final Context context, String channelId, int notificationId, String title, String content, Integer accentColor, String trackingAction)
    {
        // Dose and refill reminders share this group key and summary ID -1, so each reminder
        // reposts one shared summary; trackingAction becomes the intent action, which differs
        // between the two kinds.
        postNotification(
                context,
                "rxpharmacy.reminder.REMINDER_GROUP_KEY",
                -1,
                channelId,
                ReminderActivity.class,
                notificationId,
                title,
                content,
                accentColor,
                null,
                trackingAction,
                null,
                true);
    }

    private static void postNotification (
        final Context context,
        String groupKey,
        int notificationGroupId,
        String channelId,
        Class<?> activityClass,
        int notificationId,
        String title,
        String content,
        Integer accentColor,
        Integer largeIconResId,
        String trackingTag,
        Parcelable activityData,
        boolean postGroupSummary)
    {
        if (TextUtils.isEmpty(title))
        {
            // nothing to show without a title
            return;
        }

        if (TextUtils.isEmpty(content))
        {
            content = "";
        }

        // activityClass is the screen opened when the notification is tapped.
        Intent actionIntent = new Intent(context, activityClass);

        String safeTag = "Unknown";
        if (TextUtils.isEmpty(trackingTag) == false)
        {
            safeTag = trackingTag;
            // The action is set only when a tag exists; the "Unknown" fallback is used solely for
            // analytics.
            actionIntent.setAction(trackingTag);
        }

        if (activityData != null)
        {
            Bundle navToBundle = new Bundle();
            // Nested under the keys that ActivityNavigationData.fromIntent and
            // RefillNavigationData.fromRefillIntent look up.
            navToBundle.putParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA", activityData);

            actionIntent.putExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE", navToBundle);
        }

        TaskStackBuilder taskBuilder = TaskStackBuilder.create(context);
        // Places the target's declared parent activities beneath it, so Back from the opened
        // screen leads into the app.
        taskBuilder.addNextIntentWithParentStack(actionIntent);
        // notificationId doubles as the request code. FLAG_UPDATE_CURRENT lets a matching earlier
        // PendingIntent take the new extras, and FLAG_IMMUTABLE gives the explicit mutability that
        // newer Android versions require.
        PendingIntent notificationIntent = taskBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (accentColor == null)
        {
            // Filled in before the builders because setColor and the icon tint below both need a
            // value.
            accentColor = context.getResources().getColor(R.color.pharmacy_color_primary);
        }

        // Summary notification with the same content, marked as group summary; it is posted only
        // when postGroupSummary is true.
        NotificationCompat.Builder groupNotificationBuilder = new NotificationCompat.Builder(
            // context
            context,

            // channel ID
            channelId)

            // small icon
            .setSmallIcon(R.drawable.notification_icon)

            // title
            .setContentTitle(title)

            // text
            .setContentText(content)

            // priority / pre Android 8
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

            // content intent
            .setContentIntent(notificationIntent)

            .setAutoCancel(true)

            // group key
            .setGroup(groupKey)

            .setGroupSummary(true)

            // accent color
            .setColor(accentColor);

        // Child notification, posted under notificationId in the same group.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
            // context
            context,

            // channel ID
            channelId)

            // small icon
            .setSmallIcon(R.drawable.notification_icon)

            // title
            .setContentTitle(title)

            // text
            .setContentText(content)

            // priority / pre Android 8
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

            // content intent
            .setContentIntent(notificationIntent)

            // group key
            .setGroup(groupKey)

            .setAutoCancel(true)

            // accent color
            .setColor(accentColor);

        if (largeIconResId != null)
        {
            final Drawable iconDrawable = ResourcesCompat.getDrawable(context.getResources(), largeIconResId, null);
            if (iconDrawable == null)
            {
                // A drawable that cannot be loaded aborts the whole post, so neither notification
                // appears and no analytics event is sent.
                return;
            }

            // Wrapping gives a drawable that DrawableCompat can tint across API levels, and the
            // one bitmap made from it serves both builders.
            Drawable tintedIcon = DrawableCompat.wrap(iconDrawable);
            DrawableCompat.setTint(tintedIcon, accentColor);

            Bitmap largeIconBitmap = CollectionUtils.drawableToBitmap(tintedIcon);
            groupNotificationBuilder.setLargeIcon(largeIconBitmap);
            notificationBuilder.setLargeIcon(largeIconBitmap);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (postGroupSummary)
        {
            // Posted before the child under the fixed group ID, replacing any earlier summary with
            // that ID.
            notificationManager.notify(notificationGroupId, groupNotificationBuilder.build());
        }
        notificationManager.notify(notificationId, notificationBuilder.build());

        // analytics
        NotificationContext notificationContext = new NotificationContext();
        // Uses safeTag, which is "Unknown" when no tracking tag was given.
        notificationContext.setNotificationType(safeTag);
        SnowplowAnalyticsTracker.getInstance().trackStructuredWithContexts(ConversationAction.NOTIFICATION_SHOWN, notificationContext);
    }

    /**
     * This creates an ID to use with Android Notifications.  The type of the notification is kept
     * apart as the remainder of the ID divided by 3.
     * @param type The type of notification requested.
     * @param requestCode The code given by the caller.
     * @return The calculated ID to use with the notification manager.
     */
    private static int notificationId (int type, int requestCode)
    {
        // Example: type 1 with requestCode 4 gives 4 * 3 + 1 = 13, and 13 % 3 gives back 1.
        return requestCode * 3 + type;
    }

    public static void clearUnknownTags ()
    {
        // OneSignal delivers the tags asynchronously to this handler, and each key that isKnownTag
        // rejects is deleted from the user.
        OneSignal.getTags(new OneSignal.GetTagsHandler()
        {
            @Override
            public void tagsAvailable (JSONObject keys)
            {
                Iterator<String> iterOfKeys = keys.keys();
                while (iterOfKeys.hasNext())
                {
                    String nextKey = iterOfKeys.next();
                    if (nextKey == null)
                    {
                        continue;
                    }

                    if (isKnownTag(nextKey) == false)
                    {
                        OneSignal.deleteTag(nextKey);
                    }
                }
            }
        });
    }

    /**
     * A tag written through setTag under a name missing from this list is removed by the next
     * clearUnknownTags.
     */
    private static boolean isKnownTag (String tag)
    {
        if (TextUtils.isEmpty(tag))
        {
            return false;
        }

        boolean isKnown;

        switch (tag)
        {
            case "AccountId":
            case "PharmacyId":
            case "AppLocationId":
            case "VersionName":
            case "AppName":
            case "AppId":
                isKnown = true;
                break;

            default:
                isKnown = false;
        }

        return isKnown;
    }

    public static void setTag (String key, String value)
    {
        if (TextUtils.isEmpty(key))
        {
            return;
        }

        // An empty or null value deletes the tag instead of sending an empty string; an empty key
        // was already ignored above.
        if (TextUtils.isEmpty(value))
        {
            OneSignal.deleteTag(key);
        }
        else
        {
            OneSignal.sendTag(key, value);
        }
    }
}
