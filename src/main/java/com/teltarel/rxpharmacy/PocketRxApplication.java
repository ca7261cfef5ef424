/*
 * Starts app-wide services once per process, before any screen opens. Crash reporting and remote
 * logging come first in onCreate. Device info, analytics, a background data preload, notification
 * channels, the push SDK, deep linking and remote config follow in that order. Push tags are sent
 * only after the push builder's init() call, and the launch event is tracked only after the
 * analytics tracker is initialised. The last step queues the reminder service with an empty
 * intent.
 */
package com.teltarel.rxpharmacy;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.DeviceInfo;
import com.teltarel.rxpharmacy.config.AppConfig;
import com.teltarel.rxpharmacy.db.asynctask.PreloadTask;
import com.teltarel.rxpharmacy.notification.NotificationHelper;
import com.teltarel.rxpharmacy.reminder.ReminderIntentService;
import com.teltarel.rxpharmacy.tracking.CrashReporter;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.ConversationAction;
import com.onesignal.OneSignal;

public class PocketRxApplication extends Application {
    /**
     * Notification channels exist only from API 26 (O), so older devices return at once. Calling
     * createNotificationChannel again with an existing ID updates its name but keeps the
     * importance the user chose, so running this on every launch adds nothing new.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        String channelName = getApplicationContext().getString(R.string.dose_reminder_notification_channel_name);
        // On API 26+ a notification posted to a channel ID that was never created is not shown, so
        // these three ID strings must stay in step with whatever code posts reminders and other
        // notifications.
        NotificationChannel doseReminderChannel =
                new NotificationChannel(
                        "rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID",
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(doseReminderChannel);

        channelName = getApplicationContext().getString(R.string.refill_reminder_notification_channel_name);
        NotificationChannel refillReminderChannel =
                new NotificationChannel(
                        "rxpharmacy.reminder.REFILL_REMINDER_CHANNEL_ID",
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(refillReminderChannel);

        channelName = getApplicationContext().getString(R.string.miscellaneous_notification_channel_name);
        NotificationChannel miscellaneousChannel =
                new NotificationChannel(
                        "rxpharmacy.notification.MISCELLANEOUS_CHANNEL_ID",
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(miscellaneousChannel);
    }

    private void configureAppInfo() {
        // Runs after builder.init() in onCreate, so the push SDK is already set up when these tags
        // are sent.
        NotificationHelper.clearUnknownTags();

        OneSignal.sendTag("AppId", "com.teltarel.medicap");
        OneSignal.sendTag("VersionName", "3.9.0");
        NotificationHelper.setTag("AppName", getApplicationContext().getResources().getString(R.string.app_name));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CrashReporter.getInstance().init(this);

        RemoteLogger.getInstance().attach(this);

        Context appContext = getApplicationContext();

        DeviceInfo.getInstance().init(appContext);

        SnowplowAnalyticsTracker.getInstance().init(this);

        (new PreloadTask(appContext)).execute();

        createNotificationChannels();

        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.unsubscribeWhenNotificationsAreDisabled(true);

        // Both options above are set on the builder before init(), which starts the push SDK with
        // them.
        builder.init();

        configureAppInfo();

        // Initialize Branch for deep linking.
        io.branch.referral.Branch.getAutoInstance(this);

        AppConfig.getInstance().init(this);

        // Log launch event
        SnowplowAnalyticsTracker.getInstance()
                .trackStructured(ConversationAction.APP_LAUNCH);

        // PII sending is switched on only after the launch event has been tracked, so that event
        // goes out under the tracker's earlier setting.
        SnowplowAnalyticsTracker.getInstance().setSendPii(true);

        // Queues the reminder work on every app start with a blank intent that carries no action
        // or extras.
        ReminderIntentService.enqueueWork(this, new Intent());
    }
}
