/*
 * Exercises refill orders against the local server in three tests. In the first, a medication is
 * refilled, reported as a success, and then found in order history and its details. In the second,
 * a rejected Rx number is corrected through UpdateMedicationActivity and resubmitted from the same
 * confirmation screen. In the third, the refill button reports missing medications and then
 * missing delivery data without leaving the screen. Each test signs up with one medication, opens
 * RefillActivity through openRefill, and follows started screens with TestPharmacy.next.
 */
package com.teltarel.rxpharmacy.refill;

import static com.teltarel.rxpharmacy.Screens.until;
import static com.teltarel.rxpharmacy.refill.TestPharmacy.awaitText;
import static com.teltarel.rxpharmacy.refill.TestPharmacy.next;
import static com.teltarel.rxpharmacy.refill.TestPharmacy.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltarel.rxpharmacy.Screens;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.medication.UpdateMedicationActivity;
import com.teltarel.rxpharmacy.orderhistory.OrderHistoryActivity;
import com.teltarel.rxpharmacy.orderhistory.OrderHistoryDetailsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class RefillTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    /** Opens the refill screen with the account's profile chosen and its medications listed. */
    private RefillActivity openRefill() throws Exception {
        RefillActivity refill = Screens.launch(RefillActivity.class);
        // Adapter position 1 being laid out is the readiness signal; each test then ticks the
        // checkbox in that same row.
        row(refill, R.id.medicationListRecyclerView, 1);
        return refill;
    }

    @Test
    public void chosenMedicationIsRefilledAndTheOrderIsInTheHistory() throws Exception {
        TestPharmacy.signUp(server, context, "1234567", "Lisinopril");
        RefillActivity refill = openRefill();

        row(refill, R.id.medicationListRecyclerView, 1).findViewById(R.id.medication_check).performClick();
        refill.findViewById(R.id.refill_button).performClick();
        // Finishing marks a submit that was accepted; next then requires the started screen to be
        // RefillConfirmationActivity.
        until(() -> refill.isFinishing());

        RefillConfirmationActivity confirmation = next(refill, RefillConfirmationActivity.class);
        awaitText(confirmation, context.getString(R.string.refill_confirmation_header_success));
        awaitText(confirmation, context.getString(R.string.refill_message_code_success));

        OrderHistoryActivity history = Screens.launch(OrderHistoryActivity.class);
        awaitText(history, "Lisinopril");
        // The order just placed is expected at position 0 of the history list.
        row(history, R.id.recycler_view, 0).performClick();
        OrderHistoryDetailsActivity details = next(history, OrderHistoryDetailsActivity.class);
        awaitText(details, "Lisinopril");
        // The pickup line is the formatted string with the pharmacy's name, matching the pickup
        // default given to the profile at sign-up.
        awaitText(details, context.getString(R.string.order_summary_delivery_method_pick_up, "Riverside Pharmacy"));
    }

    @Test
    public void rejectedMedicationIsCorrectedAndResubmitted() throws Exception {
        // For this Rx number the confirmation shows the not-found message, and the resubmit button
        // becomes visible.
        TestPharmacy.signUp(server, context, "12-AB", "Metformin");
        RefillActivity refill = openRefill();
        row(refill, R.id.medicationListRecyclerView, 1).findViewById(R.id.medication_check).performClick();
        refill.findViewById(R.id.refill_button).performClick();
        until(() -> refill.isFinishing());

        RefillConfirmationActivity confirmation = next(refill, RefillConfirmationActivity.class);
        awaitText(confirmation, context.getString(R.string.refill_message_code_rx_number_not_found));
        assertEquals(View.VISIBLE, confirmation.findViewById(R.id.resubmit_button).getVisibility());

        row(confirmation, R.id.medication_list, 0).performClick();
        UpdateMedicationActivity update = next(confirmation, UpdateMedicationActivity.class);
        TextView rxNumber = update.findViewById(R.id.rx_number_input);
        // The test waits until the stored number appears in the field before replacing it.
        until(() -> rxNumber.getText().toString().equals("12-AB"));
        rxNumber.setText("7654321");
        update.findViewById(R.id.update_button).performClick();
        until(() -> update.isFinishing());
        assertTrue(update.isFinishing());

        // Resubmitting from the same confirmation screen turns it into the success header and
        // hides the button.
        confirmation.findViewById(R.id.resubmit_button).performClick();
        awaitText(confirmation, context.getString(R.string.refill_confirmation_header_success));
        assertEquals(View.GONE, confirmation.findViewById(R.id.resubmit_button).getVisibility());
    }

    @Test
    public void refillNeedsAMedicationAndADeliveryAddress() throws Exception {
        TestPharmacy.signUp(server, context, "1234567", "Lisinopril");
        RefillActivity refill = openRefill();

        // A click with no medication ticked shows medications_missing.
        refill.findViewById(R.id.refill_button).performClick();
        awaitText(refill, context.getString(R.string.medications_missing));

        row(refill, R.id.medicationListRecyclerView, 1).findViewById(R.id.medication_check).performClick();
        Spinner delivery = refill.findViewById(R.id.delivery_spinner);
        // Delivery position 1 brings up the address container; with the address left empty, the
        // next click shows refill_data_missing and the screen stays open.
        delivery.setSelection(1);
        until(() -> refill.findViewById(R.id.address_container).isShown());
        refill.findViewById(R.id.refill_button).performClick();
        awaitText(refill, context.getString(R.string.refill_data_missing));
        assertTrue(!refill.isFinishing());
    }
}
