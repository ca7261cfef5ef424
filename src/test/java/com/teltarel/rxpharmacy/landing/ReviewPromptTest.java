/*
 * Tests the home review prompt that MainActivity shows after sign-in when the device reports
 * Android P. Setup signs up a Riverside account, accepts the privacy notice, clears recorded
 * dialogs and forces SDK_INT to P, and teardown puts the saved level back. Each test opens the
 * prompt through openWithPrompt, then either declines it and relaunches, or accepts it and checks
 * the stored review time.
 */
package com.teltarel.rxpharmacy.landing;

import static com.teltarel.rxpharmacy.Screens.clickDialogButton;
import static com.teltarel.rxpharmacy.Screens.dialogTitle;
import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.signUp;
import static com.teltarel.rxpharmacy.Screens.storePharmacy;
import static com.teltarel.rxpharmacy.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.common.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pharmacyserver.PharmacyServer;

/** The home prompt is asked on devices before Android Q only. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {
    /**
     * Fake server for this test, passed to the app rule and to the sign-up in setup.
     */
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    /**
     * SDK level seen before setup overrides it, restored after each test.
     */
    private int sdk;

    @Before
    public void signedIn() throws Exception {
        storePharmacy("riverside", "rs-downtown", true);
        signUp(server, "(314) 555-0188", "dee@example.com");
        // The conditions short-circuit, so dialogTitle() is read only once a showing dialog has
        // its title view in place.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null
                && "Notice of Privacy Practices".equals(dialogTitle()));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits until the account no longer asks for consent, so the launches in the tests do not
        // meet the privacy notice again.
        until(() -> !Screens.account().shouldPromptHipaaConsent());
        // Clearing recorded dialogs makes the prompt checks see only dialogs raised by later
        // launches.
        ShadowDialog.reset();
        sdk = Build.VERSION.SDK_INT;
        // P is the last level before Q, which is the range where the class comment says the prompt
        // is asked.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Launches MainActivity and asserts that the first dialog it raises is the review prompt, then
     * returns the activity.
     */
    private static MainActivity openWithPrompt() throws Exception {
        final MainActivity main = launch(MainActivity.class);
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.review_prompt_title), dialogTitle());
        return main;
    }

    @Test
    public void declinedHomePromptIsNotAskedAgain() throws Exception {
        openWithPrompt();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The back-dated time below is built from 31L, so the product of 2,678,400,000 ms is
        // computed as a long; as an int it would pass the int maximum of about 2.147 billion.
        ShadowDialog.reset();
        // the prompt waits 30 days after being shown; declining keeps it away after that too, so the
        // time it was shown moves back a month, as it would on the device
        Screens.context().getSharedPreferences("PocketRxAppSettings", 0).edit().putLong("LastHomeEncryptShownTimestamp",
                System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).commit();

        final MainActivity again = launch(MainActivity.class);
        // Waits for loading to end and then waits further, so a prompt raised after loading would
        // be recorded before the null check.
        until(() -> again.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        Screens.wait(2);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void acceptedHomePromptStartsTheInAppReview() throws Exception {
        openWithPrompt();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button must store a review time, and requiring it within the last 60000 ms
        // (one minute) fails on an old or unset value.
        long requested = AppPreferences.getLastAppReviewTimestamp(Screens.context());
        assertTrue(System.currentTimeMillis() - requested < 60000);
    }
}
