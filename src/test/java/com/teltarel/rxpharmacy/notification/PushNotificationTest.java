/*
 * Hands push payloads to RxNotificationService as an extender intent and checks what
 * NotificationManager then holds. time_to_refill pushes each become a notification on the
 * miscellaneous channel, and the tap intent of each keeps its own patient profile. Opening
 * MainActivity with that intent eventually starts RefillActivity for the same profile. A push
 * naming an unknown activity shows nothing. The refill test first signs up through TestPharmacy
 * and saves the stored pharmacy with its terms accepted.
 */
package com.teltarel.rxpharmacy.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.onesignal.NotificationExtenderService;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.teltarel.rxpharmacy.refill.TestPharmacy;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records every posted notification, which the assertions
     * read back.
     */
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    /** Hands a push to the app's extender service the way the push service does. */
    private void push(String additionalData) {
        // additionalData is spliced into the payload text as it is, so each caller must pass a
        // valid JSON value.
        Intent intent = new Intent(NotificationExtenderService.ACTION).putExtra(NotificationExtenderService.EXTRA_PAYLOAD,
                "{\"title\":\"Time to refill\",\"body\":\"Your prescription can be refilled.\",\"additionalData\":"
                        + additionalData + "}");
        // Robolectric's service controller calls onCreate and then onStartCommand with flags 0 and
        // start id 1, so the push is handled before push returns.
        Robolectric.buildService(RxNotificationService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void refillPushIsShownAndItsTapOpensTheRefillScreen() throws Exception {
        // a signed-in user of a pharmacy whose terms are accepted
        TestPharmacy.signUp(server, context);
        // The pharmacy row saved by signUp is read back, changed and written again through the
        // shared database helper.
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        PharmacyInfo pharmacy = PharmacyDb.getPharmacy(db);
        pharmacy.setTermsAccepted(true);
        PharmacyDb.savePharmacy(context, db, pharmacy);

        // The two pushes differ only in their profile id, so the checks below can tell whether
        // each notification carries its own data.
        push("{\"activity\":\"time_to_refill\",\"data\":{\"patient_profile_id\":\"prof-7\"}}");
        push("{\"activity\":\"time_to_refill\",\"data\":{\"patient_profile_id\":\"prof-8\"}}");

        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("rxpharmacy.notification.MISCELLANEOUS_CHANNEL_ID", shown.getChannelId());
        assertEquals("Time to refill", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // getSavedIntent recovers the Intent wrapped inside the PendingIntent that the
        // notification would fire.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("time_to_refill", tap.getAction());
        // each notification keeps its own target
        String profile = RefillNavigationData.fromRefillIntent(tap).getPatientProfileId();
        Intent otherTap = shadowOf(shadowOf(notifications).getAllNotifications().get(1).contentIntent).getSavedIntent();
        assertNotEquals(profile, RefillNavigationData.fromRefillIntent(otherTap).getPatientProfileId());

        // the tap opens the app, which follows the navigation data to the refill screen
        MainActivity main = Screens.launch(MainActivity.class, tap);
        // Up to 300 passes, each advancing the main looper by 100 ms and sleeping 20 ms. Started
        // activities that are not the refill screen are popped, so the next peek sees the one
        // after them; the loop ends as soon as the refill intent is next.
        for (int i = 0; i < 300 && !isRefill(shadowOf(main).peekNextStartedActivity()); i++) {
            if (shadowOf(main).peekNextStartedActivity() != null) {
                shadowOf(main).getNextStartedActivity();
            }
            // startup waits for delayed steps as well
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // If the loop ran out, this intent is null or of another screen, and the assertion below
        // fails.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertTrue(isRefill(opened));
        assertEquals(profile, RefillNavigationData.fromRefillIntent(opened).getPatientProfileId());
    }

    private static boolean isRefill(Intent intent) {
        // The null check is needed because peekNextStartedActivity returns null while nothing has
        // been started.
        return intent != null && RefillActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    @Test
    public void pushForAScreenTheAppDoesNotKnowIsNotShown() {
        // This push carries no data object, and no sign-up is done in this test.
        push("{\"activity\":\"loyalty_card\"}");

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
