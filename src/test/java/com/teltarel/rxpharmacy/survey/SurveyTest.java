/*
 * Checks that a tapped survey push reaches its survey page: a MainActivity intent with action
 * "survey" carries a bundle holding a ContentNavTo built from the push's JSON. The test then
 * follows MainActivity to SurveyActivity and checks the title and summary taken from that JSON,
 * the views left hidden and the close button.
 */
package com.teltarel.rxpharmacy.survey;

import static com.teltarel.rxpharmacy.Screens.click;
import static com.teltarel.rxpharmacy.Screens.follow;
import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.storePharmacy;
import static com.teltarel.rxpharmacy.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.data.ContentNavTo;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    @Test
    public void surveyPushOpensItsPageFromTheLandingScreen() throws Exception {
        storePharmacy("riverside", "rs-downtown", true);
        // Only content_id, content_title and content_summary are given under "data"; there is no
        // message or link, which is why the two views checked below are expected to be hidden.
        ContentNavTo content = new ContentNavTo(new JSONObject("{\"data\":{\"content_id\":\"s-7\","
                + "\"content_title\":\"How was your visit?\",\"content_summary\":\"One question about your last refill\"}}"));
        // the intent a tapped survey notification opens
        Bundle navTo = new Bundle();
        // The key strings must match the ones MainActivity reads, or the page would not be found
        // from the intent.
        navTo.putParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA", content);
        // The action "survey" together with the nested bundle makes this the intent a tapped
        // survey notification would deliver.
        Intent push = new Intent(Screens.context(), MainActivity.class).setAction("survey")
                .putExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE", navTo);

        MainActivity main = launch(MainActivity.class, push);
        // MainActivity must start SurveyActivity itself; follow fails the test if it opens
        // anything else.
        SurveyActivity survey = follow(main, SurveyActivity.class);
        assertEquals("How was your visit?", text(survey, R.id.survey_title));
        assertEquals("One question about your last refill", text(survey, R.id.survey_summary));
        assertEquals(View.GONE, survey.findViewById(R.id.survey_message).getVisibility());
        assertEquals(View.GONE, survey.findViewById(R.id.open_link_button).getVisibility());
        click(survey, R.id.close_button);
        // Checked right after the click with no wait, so the close button has to finish the
        // activity at once.
        assertTrue(survey.isFinishing());
    }
}
