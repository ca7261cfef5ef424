package com.teltarel.rxpharmacy.settings;

import static com.teltarel.rxpharmacy.Screens.click;
import static com.teltarel.rxpharmacy.Screens.clickDialogButton;
import static com.teltarel.rxpharmacy.Screens.dialogTitle;
import static com.teltarel.rxpharmacy.Screens.follow;
import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.text;
import static com.teltarel.rxpharmacy.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.common.AppPreferences;
import com.teltarel.rxpharmacy.faq.FAQActivity;
import com.teltarel.rxpharmacy.faq.FAQDetailActivity;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.refill.TestPharmacy;
import com.teltarel.rxpharmacy.registration.AccountInfoActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final PharmacyServer server = new PharmacyServer();
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void startServer() throws Exception {
        Screens.start(server);
    }

    @After
    public void stopServer() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        server.stop();
    }

    private static Intent next(Activity from) throws Exception {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static String nextScreen(Activity from) throws Exception {
        return next(from).getComponent().getClassName();
    }

    @Test
    public void signedInSettingsOpenTheAccountHipaaInboxAboutAndSignOut() throws Exception {
        TestPharmacy.signUp(server, Screens.context());
        final SettingsActivity settings = launch(SettingsActivity.class);
        until(() -> settings.findViewById(R.id.sign_out_row).getVisibility() == View.VISIBLE);

        click(settings, R.id.account_info_row);
        Activity registration = follow(settings, RegistrationActivity.class);
        assertEquals(AccountInfoActivity.class.getName(), nextScreen(registration));

        click(settings, R.id.hippa);
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Notice of Privacy Practices", dialogTitle());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        click(settings, R.id.contact_pharmacy_row);
        Intent inbox = next(settings);
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());

        click(settings, R.id.notifications_row);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next(settings).getAction());

        click(settings, R.id.about_row);
        AboutActivity about = follow(settings, AboutActivity.class);
        assertTrue(text(about, R.id.version_name).contains("3.9.0"));
        click(about, R.id.credits_button);
        assertEquals(CreditsActivity.class.getName(), nextScreen(about));

        click(settings, R.id.sign_out_row);
        until(settings::isFinishing);
        assertNull(Screens.account());
    }

    @Test
    public void guestSettingsHideTheAccountRowsAndContactCallsThePharmacy() throws Exception {
        Screens.storePharmacy("riverside", "rs-downtown", false);
        final SettingsActivity settings = launch(SettingsActivity.class);
        until(() -> settings.findViewById(R.id.sign_out_row).getVisibility() == View.GONE);
        assertEquals(View.GONE, settings.findViewById(R.id.hippa).getVisibility());

        click(settings, R.id.contact_pharmacy_row);
        final ContactPharmacyActivity contact = follow(settings, ContactPharmacyActivity.class);
        until(() -> text(contact, R.id.phone_number).equals("(314) 555-0101"));
        click(contact, R.id.phone_number);
        Intent dial = next(contact);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(314) 555-0101", dial.getData().toString());
    }

    @Test
    public void faqShowsAnAnswerAndEmailsSupportThroughTheChooser() throws Exception {
        Screens.storePharmacy("riverside", "rs-downtown", false);
        SettingsActivity settings = launch(SettingsActivity.class);
        click(settings, R.id.tech_support_row);
        FAQActivity faq = follow(settings, FAQActivity.class);

        click(faq, R.id.add_profiles_row);
        FAQDetailActivity answer = follow(faq, FAQDetailActivity.class);
        assertEquals(answer.getString(R.string.faq_add_profiles_title), answer.getSupportActionBar().getTitle().toString());
        assertEquals(answer.getString(R.string.faq_add_profiles_description), text(answer, R.id.faq_description_text_view));

        click(faq, R.id.contact_us_button);
        Intent chooser = next(faq);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("help@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("User State: Guest"));
    }

    /** Opens the landing screen some days after the last one and returns the prompt it shows, if any. */
    private static String promptAfterDays(int days) throws Exception {
        Context context = Screens.context();
        context.getSharedPreferences("PocketRxAppSettings", Context.MODE_PRIVATE).edit()
                .putLong("LastHomeEncryptShownTimestamp", System.currentTimeMillis() - days * 86400000L).apply();
        ShadowDialog.reset();
        final MainActivity main = launch(MainActivity.class);
        Screens.wait(6);
        until(() -> main.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        return ShadowDialog.getLatestDialog() == null ? null : dialogTitle();
    }

    @Test
    public void homePromptAcceptedStartsTheInAppReviewAndDeclinedNeverReturns() throws Exception {
        // The prompt is for devices before Android Q.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        TestPharmacy.signUp(server, Screens.context());
        Screens.storePharmacy("riverside", "rs-downtown", true);
        String title = Screens.context().getString(R.string.review_prompt_title);

        assertEquals(title, promptAfterDays(31));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        long reviewed = AppPreferences.getLastAppReviewTimestamp(Screens.context());
        assertTrue(reviewed > System.currentTimeMillis() - 60000);
        assertNull(promptAfterDays(1));

        assertEquals(title, promptAfterDays(31));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(promptAfterDays(31));
    }
}
