/*
 * Exercises phone-based sign-up and sign-in, password reset, the HIPAA privacy notice and the
 * account screen, each run against a PharmacyServer instance through the Screens helpers. Most
 * tests first store a pharmacy, then either sign up through the helper or start from an account
 * that exists on the server but is signed out on the device. They wait with until on dialogs,
 * snackbars and prompt text, because the screens update after background work. The notice title
 * differs by the stored pharmacy, so there are two predicates, one per pharmacy used.
 */
package com.teltarel.rxpharmacy.registration;

import static com.teltarel.rxpharmacy.Screens.account;
import static com.teltarel.rxpharmacy.Screens.click;
import static com.teltarel.rxpharmacy.Screens.clickDialogButton;
import static com.teltarel.rxpharmacy.Screens.dialog;
import static com.teltarel.rxpharmacy.Screens.dialogTitle;
import static com.teltarel.rxpharmacy.Screens.follow;
import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.signUp;
import static com.teltarel.rxpharmacy.Screens.snackbar;
import static com.teltarel.rxpharmacy.Screens.storePharmacy;
import static com.teltarel.rxpharmacy.Screens.text;
import static com.teltarel.rxpharmacy.Screens.type;
import static com.teltarel.rxpharmacy.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.db.asynctask.SignOutTask;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.settings.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * The one phone number every test signs up or signs in with; the server's code lookups use the
     * same number written without formatting.
     */
    private static final String PHONE = "(314) 555-0142";

    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    /**
     * Each condition guards the next: there may be no dialog yet, a dismissed dialog may still be
     * the latest one, and dialogs without a title view are not the notice. The title must match
     * the riverside pharmacy's notice.
     */
    private static boolean hipaaShown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null
                && "Notice of Privacy Practices".equals(dialogTitle());
    }

    /** An account that exists on the server, signed out on this device. */
    private void existingAccount() throws Exception {
        storePharmacy("riverside", "rs-downtown", true);
        signUp(server, PHONE, "ann@example.com");
        // Signing out runs as a task, so the account is removed later; the wait keeps the test
        // from going on while it is still stored.
        new SignOutTask(Screens.context()).start();
        until(() -> account() == null);
    }

    /** The app started on the stored pharmacy; the More tab opens the settings. */
    private static SettingsActivity openSettings() throws Exception {
        final MainActivity main = launch(MainActivity.class);
        // The bottom navigation appears only after the app has loaded the pharmacy, so clicking
        // the More tab before that would not open the tab.
        until(() -> main.findViewById(R.id.bottomNav).getVisibility() == View.VISIBLE);
        click(main, R.id.menuMore);
        // The settings row exists only after the More tab has built its content.
        until(() -> main.findViewById(R.id.more_settings_row) != null);
        click(main, R.id.more_settings_row);
        return follow(main, SettingsActivity.class);
    }

    private static PhoneRegistrationActivity enterPhone(String phone, final int expectedPrompt) throws Exception {
        final PhoneRegistrationActivity screen = launch(PhoneRegistrationActivity.class);
        // Typing is held back until the screen's loaders have finished.
        until(() -> !screen.getSupportLoaderManager().hasRunningLoaders());
        type(screen, R.id.input, phone);
        click(screen, R.id.next_fab);
        // The prompt text shows which step the screen has reached, so the caller states which step
        // this number should lead to, for example the password prompt for an existing account.
        until(() -> text(screen, R.id.prompt).equals(screen.getString(expectedPrompt)));
        return screen;
    }

    @Test
    public void signUpWithAPhoneNumberSavesTheAccountAndContinuesSignedIn() throws Exception {
        storePharmacy("riverside", "rs-downtown", true);
        SettingsActivity settings = openSettings();
        click(settings, R.id.account_info_row);
        // RegistrationActivity, opened while signed out, forwards to the phone screen; the same
        // row opened while signed in forwards to AccountInfoActivity instead.
        follow(follow(settings, RegistrationActivity.class), PhoneRegistrationActivity.class);

        final PhoneRegistrationActivity screen = signUp(server, PHONE, "ann@example.com");
        assertEquals("ann@example.com", account().getEmail());

        // After sign-up the privacy notice opens; accepting it finishes the phone screen and
        // clears the account's pending consent.
        until(RegistrationTest::hipaaShown);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(screen::isFinishing);
        assertFalse(account().shouldPromptHipaaConsent());
    }

    @Test
    public void signUpShowsTheErrorsOfEmptyFieldsMalformedNumbersAndWrongCodes() throws Exception {
        storePharmacy("riverside", "rs-downtown", true);
        final PhoneRegistrationActivity screen = launch(PhoneRegistrationActivity.class);
        // The click is repeated inside the wait, because a click made before the screen is ready
        // shows no snackbar.
        until(() -> {
            click(screen, R.id.next_fab);
            return snackbar(screen) != null;
        });
        assertEquals(screen.getString(R.string.phone_number_empty), snackbar(screen));

        // A number of four digits is refused with the registration failure dialog, which is closed
        // before the valid number is typed.
        type(screen, R.id.input, "5550");
        click(screen, R.id.next_fab);
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(screen.getString(R.string.register_phone_failure_title), dialogTitle());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        type(screen, R.id.input, PHONE);
        click(screen, R.id.next_fab);
        until(() -> text(screen, R.id.prompt).equals(screen.getString(R.string.phone_verification_code_prompt)));
        // Clears the recorded dialogs, so the wait below can be met only by a dialog from the code
        // check and not by the earlier failure dialog.
        ShadowDialog.reset();
        // Types a code that cannot match the one sent: if the server sent 000000 the test types
        // 111111, otherwise 000000.
        type(screen, R.id.input, "000000".equals(server.lastCodeSentTo("3145550142")) ? "111111" : "000000");
        click(screen, R.id.next_fab);
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(screen.getString(R.string.verify_phone_failure_title), dialogTitle());
        // A wrong verification code must leave no account stored.
        assertNull(account());
    }

    @Test
    public void signInWithPhoneAndPasswordAndAWrongPasswordIsRefused() throws Exception {
        existingAccount();
        // For an existing account the phone number leads to the password prompt rather than a
        // code.
        final PhoneRegistrationActivity screen = enterPhone(PHONE, R.string.enter_password_prompt);

        type(screen, R.id.input, "Wrong123");
        click(screen, R.id.next_fab);
        until(() -> snackbar(screen) != null);
        assertEquals(screen.getString(R.string.send_password_failure), snackbar(screen));
        // A refused password shows the failure snackbar and stores no account; the account's own
        // password then signs in.
        assertNull(account());

        type(screen, R.id.input, "Secret12");
        click(screen, R.id.next_fab);
        until(() -> account() != null);
        assertEquals("ann@example.com", account().getEmail());
    }

    @Test
    public void forgottenPasswordIsResetWithACodeSentToThePhone() throws Exception {
        existingAccount();
        final PhoneRegistrationActivity screen = enterPhone(PHONE, R.string.enter_password_prompt);

        click(screen, R.id.forgot_password);
        // Either the resend button or the code prompt shows that the reset code has been sent, and
        // both cases allow the code to be typed.
        until(() -> screen.findViewById(R.id.resend_verification_code_button).getVisibility() == View.VISIBLE
                || text(screen, R.id.prompt).equals(screen.getString(R.string.phone_verification_code_prompt)));
        // The code is read from what the server recorded as sent, so the test never needs a fixed
        // value.
        type(screen, R.id.input, server.lastCodeSentTo("3145550142"));
        click(screen, R.id.next_fab);
        until(() -> text(screen, R.id.prompt).equals(screen.getString(R.string.update_password_prompt)));
        type(screen, R.id.input, "Changed34");
        click(screen, R.id.next_fab);
        until(() -> account() != null);
    }

    @Test
    public void declinedHipaaNoticeAtSignInContinuesAsGuest() throws Exception {
        storePharmacy("riverside", "rs-downtown", true);
        final PhoneRegistrationActivity screen = signUp(server, PHONE, "ann@example.com");
        until(RegistrationTest::hipaaShown);
        // Cancelling the notice, rather than pressing a button, is the decline here: the account
        // is removed and the screen returns to the phone number prompt.
        dialog().cancel();
        until(() -> account() == null
                && text(screen, R.id.prompt).equals(screen.getString(R.string.phone_number_prompt)));
    }

    /** The account screen of a signed-up account whose HIPAA notice is pending, notice rejected. */
    private AccountInfoActivity rejectHipaaNoticeOnTheAccountScreen() throws Exception {
        storePharmacy("riverside", "rs-downtown", true);
        signUp(server, PHONE, "ann@example.com");
        final SettingsActivity settings = openSettings();
        until(() -> settings.findViewById(R.id.sign_out_row).getVisibility() == View.VISIBLE);
        // Clears dialogs left from sign-up, so the notice awaited below is the one opened by the
        // account screen.
        ShadowDialog.reset();
        click(settings, R.id.account_info_row);
        AccountInfoActivity info = follow(follow(settings, RegistrationActivity.class), AccountInfoActivity.class);
        until(RegistrationTest::hipaaShown);
        // Rejecting the notice opens a second dialog, titled with the declined string, and the
        // caller chooses its button.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(info.getString(R.string.hippa_declined_dialog_title), dialogTitle());
        return info;
    }

    @Test
    public void hipaaNoticeRejectedOnTheAccountScreenCanBeReviewedAndAccepted() throws Exception {
        rejectHipaaNoticeOnTheAccountScreen();
        // Positive on the declined dialog opens the notice again, and accepting it clears the
        // pending consent.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(RegistrationTest::hipaaShown);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(() -> !account().shouldPromptHipaaConsent());
    }

    @Test
    public void hipaaNoticeRejectedOnTheAccountScreenContinuesAsGuest() throws Exception {
        final AccountInfoActivity info = rejectHipaaNoticeOnTheAccountScreen();
        // Negative on the declined dialog removes the account and finishes the account screen.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        until(() -> account() == null && info.isFinishing());
    }

    @Test
    public void accountScreenVerifiesTheEmailWithACodeAndResendsIt() throws Exception {
        // The maple pharmacy shows a notice with a different title, checked by hipaaShownMaple.
        storePharmacy("maple", "ms-main", true);
        signUp(server, PHONE, "bob@example.com");
        until(RegistrationTest::hipaaShownMaple);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(() -> !account().shouldPromptHipaaConsent());

        // the app is opened again; the landing screen takes the pharmacy's settings
        final MainActivity main = launch(MainActivity.class);
        // MainActivity reports an account id once it has loaded the signed-in account, so the
        // settings screen opened next starts in the signed-in state.
        until(() -> main.getAccountId() != null);
        final SettingsActivity settings = launch(SettingsActivity.class);
        until(() -> settings.findViewById(R.id.sign_out_row).getVisibility() == View.VISIBLE);
        click(settings, R.id.account_info_row);
        final AccountInfoActivity info = follow(follow(settings, RegistrationActivity.class), AccountInfoActivity.class);
        // The verification message is shown only while the email is not yet verified.
        until(() -> info.findViewById(R.id.verification_message).getVisibility() == View.VISIBLE);
        assertEquals("bob@example.com", text(info, R.id.emailTextInput));

        // The code sent at sign-up is kept so the test can check that resend sends a different
        // one.
        final String firstCode = server.lastCodeSentTo("bob@example.com");
        click(info, R.id.resend_button);
        until(() -> info.getString(R.string.resend_verification_success).equals(snackbar(info)));
        assertNotEquals(firstCode, server.lastCodeSentTo("bob@example.com"));

        // Only the latest code is typed, and it must mark the email as verified.
        type(info, R.id.verification_code, server.lastCodeSentTo("bob@example.com"));
        click(info, R.id.verify_button);
        until(() -> account().isEmailVerified());
    }

    /**
     * Same checks as hipaaShown, for the notice title of the maple pharmacy.
     */
    private static boolean hipaaShownMaple() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null
                && "Privacy Notice".equals(dialogTitle());
    }

    @Test
    public void signOutRemovesTheAccountAndShowsTheSignedOutState() throws Exception {
        storePharmacy("riverside", "rs-downtown", true);
        signUp(server, PHONE, "ann@example.com");
        // MainActivity is kept running, so the test can check that signing out elsewhere also
        // clears its account id.
        MainActivity main = launch(MainActivity.class);

        final SettingsActivity settings = launch(SettingsActivity.class);
        until(() -> settings.findViewById(R.id.sign_out_row).getVisibility() == View.VISIBLE);
        click(settings, R.id.sign_out_row);
        // Sign out finishes the settings screen, and by then the stored account is gone.
        until(settings::isFinishing);
        assertNull(account());
        assertNull(main.getAccountId());

        final ProfileActivity profiles = launch(ProfileActivity.class);
        // Signed out, the profile screen shows its guest empty state with a sign-in button and
        // hides the list.
        until(() -> profiles.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(profiles.getString(R.string.my_account_guest_state_message), text(profiles, R.id.message));
        assertEquals(profiles.getString(R.string.sign_in), text(profiles, R.id.emptyStateButton));
        assertTrue(profiles.findViewById(R.id.recycler_view).getVisibility() != View.VISIBLE);
    }
}
