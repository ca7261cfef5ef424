/*
 * Walks from settings to the FAQ list and one answer, then taps contact us and checks the email
 * intent wrapped in a chooser. freshApp runs before the test and no account is signed in, so the
 * mail body reports the user state as Guest.
 */
package com.teltarel.rxpharmacy.faq;

import static com.teltarel.rxpharmacy.Screens.click;
import static com.teltarel.rxpharmacy.Screens.follow;
import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    @Before
    public void freshApp() throws Exception {
        Screens.freshApp();
    }

    @Test
    public void faqShowsTheAnswerOfAQuestionAndMailsSupportThroughAChooser() throws Exception {
        SettingsActivity settings = launch(SettingsActivity.class);
        click(settings, R.id.tech_support_row);
        FAQActivity faq = follow(settings, FAQActivity.class);

        click(faq, R.id.reset_password_row);
        FAQDetailActivity answer = follow(faq, FAQDetailActivity.class);
        // The answer screen shows the question title in its action bar and the answer text from
        // string resources.
        assertEquals(answer.getString(R.string.faq_reset_password_title), answer.getSupportActionBar().getTitle().toString());
        assertEquals(answer.getString(R.string.faq_reset_password_description), text(answer, R.id.faq_description_text_view));

        // Contact us sits on the FAQ list screen, so the chooser is read from that activity's
        // started intents.
        click(faq, R.id.contact_us_button);
        Intent chooser = shadowOf(faq).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email intent is carried as the chooser's EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Android Support Inquiry | " + faq.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("User State: Guest"));
    }
}
