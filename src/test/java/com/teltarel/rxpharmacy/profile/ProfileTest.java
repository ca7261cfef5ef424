/*
 * Drives the profile screens end to end against the local server. A profile is added, which covers
 * the error on a save with only a name, a location choice that survives an account refresh, and
 * the optional Rx number field. It is then renamed and finally deleted. After each save, the
 * server's profile names and the on-screen list are both compared. The @Before sign-up leaves one
 * profile, and the helpers read row texts from the RecyclerView's attached children or fetch the
 * account's patients with a direct GET.
 */
package com.teltarel.rxpharmacy.profile;

import static com.teltarel.rxpharmacy.Screens.click;
import static com.teltarel.rxpharmacy.Screens.clickDialogButton;
import static com.teltarel.rxpharmacy.Screens.follow;
import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.snackbar;
import static com.teltarel.rxpharmacy.Screens.text;
import static com.teltarel.rxpharmacy.Screens.type;
import static com.teltarel.rxpharmacy.Screens.until;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.refill.TestPharmacy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    @Before
    public void startServer() throws Exception {
        // Runs before each test, so the account and its first profile exist before any screen is
        // launched.
        TestPharmacy.signUp(server, Screens.context());
    }

    /**
     * Reads only the children currently attached, in child order, not every adapter item; rows
     * scrolled out of view are missing.
     */
    static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static View row(RecyclerView list, int textId, String text) {
        // If no row has the text, indexOf gives -1, getChildAt returns null, and the caller's
        // performClick throws.
        return list.getChildAt(rows(list, textId).indexOf(text));
    }

    /** The patients of the account's profiles on the server. */
    private static JSONArray serverPatients() throws Exception {
        // The user token from the app's stored account is appended to the base Authorization
        // header. Each entry of accountDetails.profiles holds one patient object.
        JSONArray profiles = TestPharmacy.call("GET", "user", ",UserToken=" + Screens.account().getUserToken(), null)
                .getJSONObject("accountDetails").getJSONArray("profiles");
        JSONArray patients = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
            patients.put(profiles.getJSONObject(i).getJSONObject("patient"));
        }
        return patients;
    }

    /** The names of the account's profiles on the server. */
    private static List<String> serverProfiles() throws Exception {
        JSONArray patients = serverPatients();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < patients.length(); i++) {
            JSONObject patient = patients.getJSONObject(i);
            // Names are joined as first and last name with one space, the same form the list rows
            // show.
            names.add(patient.getString("firstName") + " " + patient.getString("lastName"));
        }
        return names;
    }

    private static BaseProfileActivity loaded(final BaseProfileActivity form) throws Exception {
        // More than one spinner entry is taken to mean that the locations have loaded; the same
        // form is returned so calls can chain.
        until(() -> ((Spinner) form.findViewById(R.id.location_spinner)).getCount() > 1);
        return form;
    }

    @Test
    public void profilesAreAddedEditedAndDeactivatedOnTheServerAndTheListFollows() throws Exception {
        final ProfileActivity screen = launch(ProfileActivity.class);
        final RecyclerView list = screen.findViewById(R.id.recycler_view);
        until(() -> rows(list, R.id.profile_name).equals(List.of("Pat Doe")));

        click(screen, R.id.add_button);
        final BaseProfileActivity add = loaded(follow(screen, AddProfileActivity.class));
        type(add, R.id.name, "Sam Roe");
        click(add, R.id.save_button);
        // The first save, with only a name typed, must raise the add_profile_error snackbar, and
        // the form stays open.
        until(() -> add.getString(R.string.add_profile_error).equals(snackbar(add)));
        type(add, R.id.birth_date, "02/03/1990");
        // the chosen location stays through a background refresh of the account
        Spinner location = add.findViewById(R.id.location_spinner);
        // Position 2 differs from the default, so a refresh that reset the spinner would be caught
        // by the assertion that follows.
        location.setSelection(2);
        String chosen = ((Location) location.getSelectedItem()).getLocationId();
        final AccountLoadResult before = add.accountResult;
        RxDataLoader.refreshAll(add);
        // Reference inequality detects that the refresh has installed a new result object.
        until(() -> add.accountResult != before);
        assertEquals(2, location.getSelectedItemPosition());
        click(add, R.id.add_rx_number_button);
        // The Rx number field must be visible after its add button is clicked.
        assertEquals(View.VISIBLE, add.findViewById(R.id.rx_number).getVisibility());
        type(add, R.id.rx_number, "7000123");
        click(add, R.id.save_button);
        until(add::isFinishing);
        assertEquals(List.of("Pat Doe", "Sam Roe"), serverProfiles());
        // Index 1 relies on the server listing patients in creation order.
        assertEquals(chosen, serverPatients().getJSONObject(1).getString("defaultLocationIdentifier"));
        until(() -> rows(list, R.id.profile_name).size() == 2);

        row(list, R.id.profile_name, "Sam Roe").performClick();
        final BaseProfileActivity edit = loaded(follow(screen, UpdateProfileActivity.class));
        // The form fills in after it opens, so the test waits for the saved name before it checks
        // the date.
        until(() -> text(edit, R.id.name).equals("Sam Roe"));
        assertEquals("02/03/1990", text(edit, R.id.birth_date));
        type(edit, R.id.name, "Sam Rowe");
        click(edit, R.id.save_button);
        until(edit::isFinishing);
        assertEquals(List.of("Pat Doe", "Sam Rowe"), serverProfiles());
        until(() -> rows(list, R.id.profile_name).contains("Sam Rowe"));

        row(list, R.id.profile_name, "Sam Rowe").performClick();
        final BaseProfileActivity delete = loaded(follow(screen, UpdateProfileActivity.class));
        until(() -> text(delete, R.id.name).equals("Sam Rowe"));
        click(delete, R.id.delete_button);
        // Deleting asks for confirmation; the positive button confirms. The server list then drops
        // the profile, and the screen list follows it.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        until(delete::isFinishing);
        assertEquals(List.of("Pat Doe"), serverProfiles());
        until(() -> rows(list, R.id.profile_name).equals(List.of("Pat Doe")));
    }
}
