/*
 * Drives the address screens under Robolectric against an in-process PharmacyServer that the app
 * rule connects the app to, with a fresh account signed up before each test. The first test walks
 * the empty list, the add form's validation, saving and then editing, and checks each save both on
 * the server's user record and in the redrawn list. The second test seeds two addresses straight
 * into the local database and opens the edit form on one. It then deletes that address locally and
 * reloads, and expects the form to close itself.
 */
package com.teltarel.rxpharmacy.address;

import static com.teltarel.rxpharmacy.Screens.click;
import static com.teltarel.rxpharmacy.Screens.follow;
import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.snackbar;
import static com.teltarel.rxpharmacy.Screens.text;
import static com.teltarel.rxpharmacy.Screens.type;
import static com.teltarel.rxpharmacy.Screens.until;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.refill.TestPharmacy;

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
public class AddressScreenTest {
    /**
     * Declared before the rule field so it is already built when Screens.app(server) runs, since
     * field initializers run in declaration order.
     */
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    @Before
    public void startServer() throws Exception {
        // Runs after the rule's setup, because JUnit applies rules around @Before methods, so the
        // account lands in the app the rule prepared.
        TestPharmacy.signUp(server, Screens.context());
    }

    private static String rowText(RecyclerView list, int id) {
        // Reads only the first child, so callers wait until the list holds exactly one row before
        // calling it.
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    private static JSONObject serverAddress() throws Exception {
        JSONArray addresses = TestPharmacy.call("GET", "user", ",UserToken=" + Screens.account().getUserToken(), null)
                .getJSONObject("accountDetails").getJSONArray("addresses");
        // Exactly one address is required, so a save that added a second address instead of
        // changing the first fails here.
        assertEquals(1, addresses.length());
        return addresses.getJSONObject(0);
    }

    /** Saves the form, once its account has loaded, until the screen answers with the message. */
    private static void saveExpecting(final EditAddressActivity form, int messageRes) throws Exception {
        final String message = form.getString(messageRes);
        // Each round clicks save again, because a click before the account loads brings no
        // message; the loop ends on the first round whose snackbar matches.
        until(() -> {
            click(form, R.id.edit_button);
            return message.equals(snackbar(form));
        });
    }

    @Test
    public void addressesAreAddedAndEditedOnTheServerAndTheListFollows() throws Exception {
        final AddressActivity screen = launch(AddressActivity.class);
        final RecyclerView list = screen.findViewById(R.id.recycler_view);
        until(() -> screen.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.empty_address_button_label), text(screen, R.id.emptyStateButton));

        click(screen, R.id.emptyStateButton);
        final EditAddressActivity add = follow(screen, AddAddressActivity.class);
        // With every field empty, the missing name is reported first.
        saveExpecting(add, R.string.address_name_missing);
        type(add, R.id.address_name, "Home");
        type(add, R.id.address_line_one, "5 Oak St");
        type(add, R.id.city, "St. Louis");
        type(add, R.id.state, "MO");
        // Name, line one, city and state are filled, so the zip code is now the missing field.
        saveExpecting(add, R.string.zip_code_missing);
        type(add, R.id.zip_code, "63101");
        click(add, R.id.edit_button);
        // The form finishing is the sign that the save went through.
        until(add::isFinishing);
        assertEquals("63101", serverAddress().getString("postalCode"));
        until(() -> list.getChildCount() == 1);
        assertEquals("Home", rowText(list, R.id.address_name));
        // The third row line joins city, state and zip as the city, a comma and a space, the
        // state, a space and the zip.
        assertEquals("St. Louis, MO 63101", rowText(list, R.id.address_line_three));

        list.getChildAt(0).performClick();
        final EditAddressActivity edit = follow(screen, UpdateAddressActivity.class);
        // Waits until the stored address has filled the form before typing over one of its fields.
        until(() -> text(edit, R.id.zip_code).equals("63101"));
        type(edit, R.id.address_line_one, "7 Elm St");
        click(edit, R.id.edit_button);
        until(edit::isFinishing);
        // serverAddress still finds a single address, so the edit changed it rather than adding
        // another.
        assertEquals("7 Elm St", serverAddress().getString("address1"));
        until(() -> list.getChildCount() == 1 && rowText(list, R.id.address_line_one).equals("7 Elm St"));
    }

    @Test
    public void editScreenClosesWhenAReloadNoLongerHasItsAddress() throws Exception {
        // Each id doubles as its line one, so the form's line-one text shows which address it
        // loaded.
        for (String id : new String[] {"addr-home", "addr-work"}) {
            Address address = new Address(Screens.account().getAccountId());
            address.setAddressId(id);
            address.setAddressLine1(id);
            RxQueries.saveAddress(Screens.db(), address);
        }
        final EditAddressActivity edit = launch(UpdateAddressActivity.class, new Intent(Screens.context(),
                UpdateAddressActivity.class).putExtra("rxpharmacy.address.EXTRA_ADDRESS_ID", "addr-home"));
        until(() -> text(edit, R.id.address_line_one).equals("addr-home"));

        // a sync after the address was deleted elsewhere leaves only the other one
        Screens.db().delete("Address", "AddressId = ?", new String[] {"addr-home"});
        RxDataLoader.refreshAll(Screens.context());
        until(edit::isFinishing);
    }
}
