/*
 * Drives MainActivity through its start paths against a fake pharmacy server. A first start with
 * no stored pharmacy goes to postal-code search, and later starts ask for the terms. Server
 * configuration can force an update or report the pharmacy closed, and links with a PharmacyId
 * choose a pharmacy and may open a target screen. Each test seeds its state through storePharmacy,
 * by editing the server's configuration JSON or through the launch intent, then polls with until
 * for the screen or dialog that follows. tabsShown is the shared check that the tabbed home has
 * finished loading.
 */
package com.teltarel.rxpharmacy.landing;

import static com.teltarel.rxpharmacy.Screens.click;
import static com.teltarel.rxpharmacy.Screens.clickDialogButton;
import static com.teltarel.rxpharmacy.Screens.dialog;
import static com.teltarel.rxpharmacy.Screens.dialogTitle;
import static com.teltarel.rxpharmacy.Screens.follow;
import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.pharmacy;
import static com.teltarel.rxpharmacy.Screens.storePharmacy;
import static com.teltarel.rxpharmacy.Screens.text;
import static com.teltarel.rxpharmacy.Screens.type;
import static com.teltarel.rxpharmacy.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.common.AppPreferences;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.teltarel.rxpharmacy.search.SearchActivity;
import com.teltarel.rxpharmacy.settings.SettingsActivity;
import com.teltarel.rxpharmacy.survey.SurveyActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    /**
     * True only when the bottom navigation is visible and the loading spinner is gone, so callers
     * wait for both at once.
     */
    private static boolean tabsShown(MainActivity main) {
        return main.findViewById(R.id.bottomNav).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.loading_spinner).getVisibility() == View.GONE;
    }

    @Test
    public void firstStartSearchesByPostalCodeAndSavesTheChosenPharmacy() throws Exception {
        // With no stored pharmacy the launch is expected to start SearchActivity, which follow
        // picks up.
        final MainActivity main = launch(MainActivity.class);
        final SearchActivity search = follow(main, SearchActivity.class);

        // 99999 finds nothing on the server, so the empty state shows the no-results text.
        type(search, R.id.input, "99999");
        click(search, R.id.search_button);
        until(() -> search.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.search_no_results), text(search, R.id.empty_state));

        type(search, R.id.input, "63101");
        click(search, R.id.search_button);
        final RecyclerView list = search.findViewById(R.id.location_list);
        // Both the adapter count and the laid-out children are needed, because getChildAt(0) below
        // reads a bound row view.
        until(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        assertEquals("Riverside Downtown", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.location_name)).getText().toString());
        list.getChildAt(0).performClick();
        // Tapping the first result raises a confirmation dialog, and its positive button saves the
        // pharmacy and closes search.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        until(search::isFinishing);
        assertEquals("riverside", pharmacy().getPharmacyId());
        final BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        // Once loaded, the home tabs show the inbox item among five menu items.
        until(() -> tabsShown(main) && nav.getMenu().findItem(R.id.menuInbox).isVisible());
        assertEquals(5, nav.getMenu().size());
    }

    @Test
    public void laterStartAsksForTheTermsUntilAcceptedAndDecliningQuits() throws Exception {
        // Stores riverside with the last flag false, so this launch is expected to show the terms
        // dialog instead of starting another screen.
        storePharmacy("riverside", "rs-downtown", false);

        MainActivity main = launch(MainActivity.class);
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.terms_of_service_dialog_title), dialogTitle());
        // No activity may start while the terms are unanswered.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(() -> pharmacy().isTermsAccepted());

        // Clearing the accepted flag in the database returns the app to the unaccepted state for
        // the second launch.
        PharmacyInfo pharmacy = pharmacy();
        pharmacy.setTermsAccepted(false);
        PharmacyDb.savePharmacy(Screens.context(), Screens.db(), pharmacy);
        // The reset makes the next wait match the new activity's dialog, not the one already
        // handled.
        ShadowDialog.reset();
        final MainActivity declining = launch(MainActivity.class);
        until(() -> ShadowDialog.getLatestDialog() != null);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Declining the terms finishes the activity, which is how the app quits.
        assertTrue(declining.isFinishing());
    }

    @Test
    public void forcedUpdateAndClosedPharmacyDialogsEndTheApp() throws Exception {
        // Sets a forced version code in maple's release configuration, and opening through maple's
        // link is then expected to raise the forced-update dialog.
        Screens.serverConfig(server, "maple").put("release", new JSONObject().put("forcedAndroidVersionCode", 20210101));
        Uri link = Uri.parse("rxpharmacy://open?PharmacyId=maple");
        MainActivity outdated = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, link, Screens.context(), MainActivity.class));
        final String forcedUpdate = outdated.getString(R.string.forced_update_dialog_title);
        // The dialog is found by its title instead of as the latest dialog, so other dialogs
        // raised during the launch do not match.
        until(() -> Screens.dialog(forcedUpdate) != null);
        clickDialogButton(Screens.dialog(forcedUpdate), DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the app's store page and finishes the activity.
        assertEquals("market://details?id=com.example.rxapp", shadowOf(outdated).getNextStartedActivity().getDataString());
        assertTrue(outdated.isFinishing());

        // This test pairs statusId 1 on the package at index 1 with the closed-pharmacy dialog.
        Screens.serverConfig(server, "riverside").getJSONArray("package").getJSONObject(1).put("statusId", 1);
        storePharmacy("riverside", "rs-downtown", true);
        ShadowDialog.reset();
        final MainActivity closed = launch(MainActivity.class);
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(closed.getString(R.string.pharmacy_closed_title), dialogTitle());
        // the feedback buttons show on the dialog's light background
        assertNotEquals(Color.WHITE, ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button records that feedback was given and leaves exactly one dialog
        // showing, the latest one.
        assertTrue(AppPreferences.hasFeedbackBeenProvided(closed));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(android.app.Dialog::isShowing).count());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissal callbacks are posted to the main looper, and idling it runs them, after which
        // the activity is finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void pharmacyLinkSelectsThatPharmacyAndOpensItsTarget() throws Exception {
        // a pharmacy the server does not know: its message covers all below the toolbar
        MainActivity unknown = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("rxpharmacy://open?PharmacyId=nosuch"), Screens.context(), MainActivity.class));
        final View empty = unknown.findViewById(R.id.empty_state);
        until(() -> empty.getVisibility() == View.VISIBLE);
        // Covering is judged by a non-null background and a bottom edge at or below the bottom of
        // frag_content.
        assertTrue(empty.getBackground() != null && empty.getBottom() >= unknown.findViewById(R.id.frag_content).getBottom());

        // nav_to carries a JSON target made of the survey activity plus its title, summary and
        // message, and appendQueryParameter encodes it into the link.
        String navTo = "{\"activity\":\"survey\",\"data\":{\"content_id\":\"s-1\",\"content_title\":\"Flu shot survey\","
                + "\"content_summary\":\"Two questions\",\"account_message\":\"Thanks for answering\"}}";
        Uri link = Uri.parse("rxpharmacy://open").buildUpon()
                .appendQueryParameter("PharmacyId", "maple")
                .appendQueryParameter("nav_to", navTo).build();

        MainActivity main = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, link, Screens.context(), MainActivity.class));
        // A dialog appears once maple is selected, and its positive button leads on to the survey.
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("maple", pharmacy().getPharmacyId());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        SurveyActivity survey = follow(main, SurveyActivity.class);
        // The survey screen shows the title and the account message taken from the link's data.
        assertEquals("Flu shot survey", text(survey, R.id.survey_title));
        assertEquals("Thanks for answering", text(survey, R.id.survey_message));
    }

    @Test
    public void myPharmacyTabShowsThePharmacyAndMoreLeadsToTheOtherScreens() throws Exception {
        storePharmacy("riverside", "rs-downtown", true);

        final MainActivity main = launch(MainActivity.class);
        until(() -> tabsShown(main));
        // The My Pharmacy tab shows the stored pharmacy name, the location name and opening hours
        // that include Monday.
        assertEquals("Riverside Pharmacy", text(main, R.id.pharmacy_name));
        assertEquals("Riverside Downtown", text(main, R.id.location_name));
        assertTrue(text(main, R.id.location_hours).contains("Monday"));

        click(main, R.id.locations_button);
        final LocationActivity locations = follow(main, LocationActivity.class);
        final RecyclerView list = locations.findViewById(R.id.location_list);
        // Riverside's server data is expected to list two locations.
        until(() -> list.getAdapter().getItemCount() == 2);

        click(main, R.id.menuMore);
        // The More screen opens inside MainActivity, and its settings row leads to
        // SettingsActivity.
        until(() -> main.findViewById(R.id.more_settings_row) != null);
        assertEquals(main.getString(R.string.more_title), main.getSupportActionBar().getTitle().toString());
        click(main, R.id.more_settings_row);
        follow(main, SettingsActivity.class);
    }
}
