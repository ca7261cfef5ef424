package com.teltarel.rxpharmacy.settings;

import static com.teltarel.rxpharmacy.Screens.click;
import static com.teltarel.rxpharmacy.Screens.clickDialogButton;
import static com.teltarel.rxpharmacy.Screens.dialogTitle;
import static com.teltarel.rxpharmacy.Screens.follow;
import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.signUp;
import static com.teltarel.rxpharmacy.Screens.storePharmacy;
import static com.teltarel.rxpharmacy.Screens.text;
import static com.teltarel.rxpharmacy.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.refill.TestPharmacy;
import com.teltarel.rxpharmacy.registration.PhoneRegistrationActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    @Before
    public void startServer() throws Exception {
        storePharmacy("maple", "ms-main", true);
    }

    @Test
    public void settingsLeadToAccountHipaaNoticeContactNotificationsAboutAndCredits() throws Exception {
        final SettingsActivity guest = launch(SettingsActivity.class);
        // until polls the condition, so the guest checks begin only once the sign-out row is
        // hidden because no account is signed in.
        until(() -> guest.findViewById(R.id.sign_out_row).getVisibility() == View.GONE);
        click(guest, R.id.account_info_row);
        // The inner follow reaches RegistrationActivity from the settings screen and the outer one
        // goes on to PhoneRegistrationActivity, so a guest asking for account info is sent into
        // phone sign-up.
        follow(follow(guest, RegistrationActivity.class), PhoneRegistrationActivity.class);

        signUp(server, "(314) 555-0177", "cy@example.com");
        // A second SettingsActivity is launched after sign-up, and every later check runs on it
        // rather than on the guest screen.
        final SettingsActivity settings = launch(SettingsActivity.class);
        until(() -> settings.findViewById(R.id.hippa).getVisibility() == View.VISIBLE);
        // Clears any dialog Robolectric recorded before, so the wait below ends only on the dialog
        // this click opens.
        ShadowDialog.reset();
        click(settings, R.id.hippa);
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Privacy Notice", dialogTitle());
        // Closes the privacy notice with its positive button before the next row is tried.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Maple's settings do not enable the secure inbox, so the pharmacy is called instead.
        click(settings, R.id.contact_pharmacy_row);
        final ContactPharmacyActivity contact = follow(settings, ContactPharmacyActivity.class);
        // Waits because the number may be filled in after the contact screen opens.
        until(() -> text(contact, R.id.phone_number).equals("(314) 555-0301"));

        click(settings, R.id.notifications_row);
        // getNextStartedActivity takes the oldest started intent not yet taken, so this sees the
        // notifications intent only if the contact intent was already taken.
        Intent notifications = shadowOf(settings).getNextStartedActivity();
        // The row hands off to the system's per-app notification settings, not to an activity of
        // the app.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());

        click(settings, R.id.about_row);
        AboutActivity about = follow(settings, AboutActivity.class);
        assertEquals("Version 3.9.0", text(about, R.id.version_name));
        click(about, R.id.credits_button);
        follow(about, CreditsActivity.class);
    }

    @Test
    public void withTheSecureInboxEnabledContactOpensItAndSignOutRemovesTheAccount() throws Exception {
        TestPharmacy.signUp(server, Screens.context());
        final SettingsActivity settings = launch(SettingsActivity.class);
        // The sign-out row shows only once the signed-up account is seen, so the clicks below wait
        // for it.
        until(() -> settings.findViewById(R.id.sign_out_row).getVisibility() == View.VISIBLE);

        // Riverside's settings enable the inbox at the only profile's location.
        click(settings, R.id.contact_pharmacy_row);
        // Only the started intent's class is checked; the inbox itself is never followed.
        assertEquals(InboxActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        click(settings, R.id.sign_out_row);
        // Signing out closes the settings screen, and after that no account should be stored.
        until(settings::isFinishing);
        assertNull(Screens.account());
    }
}
