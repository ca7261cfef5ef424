package com.teltarel.rxpharmacy.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.onesignal.NotificationExtenderService;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.refill.RefillActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** Hands a push to the app's extender service the way the push service does. */
    private void push(String additionalData) {
        Intent intent = new Intent(NotificationExtenderService.ACTION).putExtra(NotificationExtenderService.EXTRA_PAYLOAD,
                "{\"title\":\"Time to refill\",\"body\":\"Your prescription can be refilled.\",\"additionalData\":"
                        + additionalData + "}");
        Robolectric.buildService(RxNotificationService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void refillPushIsShownAndItsTapOpensTheRefillScreen() throws Exception {
        push("{\"activity\":\"time_to_refill\",\"data\":{\"patient_profile_id\":\"prof-7\"}}");

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("rxpharmacy.notification.MISCELLANEOUS_CHANNEL_ID", shown.getChannelId());
        assertEquals("Time to refill", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("time_to_refill", tap.getAction());

        // MainActivity follows the navigation data the tap carries
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RefillNavigationData target = RefillNavigationData.fromRefillIntent(tap);
        assertEquals("prof-7", target.getPatientProfileId());
        target.navigate(activity, null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RefillActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void pushForAScreenTheAppDoesNotKnowIsNotShown() {
        push("{\"activity\":\"loyalty_card\"}");

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
