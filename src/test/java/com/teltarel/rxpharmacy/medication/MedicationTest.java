/*
 * Tests the medication screens against a fake server: the list after sign-up, adding, editing and
 * deleting through AddMedicationActivity and UpdateMedicationActivity, and the add form's required
 * fields. Each test signs up through TestPharmacy with the Rx number and name pairs it needs, then
 * waits on visible text with awaitText and shows.
 */
package com.teltarel.rxpharmacy.medication;

import static com.teltarel.rxpharmacy.Screens.until;
import static com.teltarel.rxpharmacy.refill.TestPharmacy.awaitText;
import static com.teltarel.rxpharmacy.refill.TestPharmacy.next;
import static com.teltarel.rxpharmacy.refill.TestPharmacy.row;
import static com.teltarel.rxpharmacy.refill.TestPharmacy.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltarel.rxpharmacy.Screens;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.refill.TestPharmacy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class MedicationTest {
    /**
     * Application context used for sign-up and for reading the expected error strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    /**
     * Fills the name and Rx number fields and presses save, after which callers check either that
     * the activity is finishing or which field errors are set.
     */
    private void type(AddMedicationActivity add, String name, String rxNumber) {
        ((TextView) add.findViewById(R.id.rx_name_input)).setText(name);
        ((TextView) add.findViewById(R.id.rx_number_input)).setText(rxNumber);
        add.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void medicationsAreListedUnderTheirProfile() throws Exception {
        // The arguments after the context come in pairs of Rx number and name, so this account has
        // two medications.
        TestPharmacy.signUp(server, context, "1234567", "Lisinopril", "7654321", "Metformin");
        MedicationActivity medications = Screens.launch(MedicationActivity.class);

        awaitText(medications, "Pat Doe");
        awaitText(medications, "Lisinopril");
        // Rx numbers are shown as well as names.
        awaitText(medications, "7654321");
    }

    @Test
    public void addedEditedAndDeletedMedicationChangesTheList() throws Exception {
        TestPharmacy.signUp(server, context, "1234567", "Lisinopril");
        MedicationActivity medications = Screens.launch(MedicationActivity.class);
        awaitText(medications, "Lisinopril");

        medications.findViewById(R.id.add_button).performClick();
        AddMedicationActivity add = next(medications, AddMedicationActivity.class);
        // Input is typed only once the form content is showing.
        until(() -> add.findViewById(R.id.content).isShown());
        type(add, "Metformin", "7654321");
        until(add::isFinishing);
        awaitText(medications, "Metformin");

        // Row 2 is the entry this test opens as the new Metformin medication, first to edit it and
        // later to delete it.
        row(medications, R.id.recycler_view, 2).performClick();
        UpdateMedicationActivity update = next(medications, UpdateMedicationActivity.class);
        TextView name = update.findViewById(R.id.rx_name_input);
        // Waits for the loaded name, so the edit is typed over it and not before it arrives.
        until(() -> name.length() > 0);
        name.setText("Metformin ER");
        update.findViewById(R.id.update_button).performClick();
        until(update::isFinishing);
        awaitText(medications, "Metformin ER");

        row(medications, R.id.recycler_view, 2).performClick();
        UpdateMedicationActivity delete = next(medications, UpdateMedicationActivity.class);
        until(() -> ((TextView) delete.findViewById(R.id.rx_name_input)).length() > 0);
        // The delete button raises a confirmation dialog, and its positive button carries out the
        // delete.
        delete.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(delete::isFinishing);
        // Waits for the list to drop the deleted row before asserting.
        until(() -> !shows(medications.getWindow().getDecorView(), "Metformin ER"));
        assertFalse(shows(medications.getWindow().getDecorView(), "Metformin ER"));
    }

    @Test
    public void medicationNeedsANameAndAnRxNumber() throws Exception {
        TestPharmacy.signUp(server, context);
        AddMedicationActivity add = Screens.launch(AddMedicationActivity.class);
        until(() -> add.findViewById(R.id.content).isShown());

        type(add, "", "1234567");
        // An empty name sets the name-required error on the name field.
        assertEquals(context.getString(R.string.medication_name_empty),
                String.valueOf(((TextView) add.findViewById(R.id.rx_name_input)).getError()));

        type(add, "Lisinopril", "");
        assertEquals(context.getString(R.string.medication_rx_number_empty),
                String.valueOf(((TextView) add.findViewById(R.id.rx_number_input)).getError()));
        // Failed validation keeps the form open.
        assertFalse(add.isFinishing());
    }
}
