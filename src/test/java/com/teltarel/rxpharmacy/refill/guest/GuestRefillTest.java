/*
 * Drives the guest refill flow end to end against a PharmacyServer instance, from the refill
 * screen's guest button through the paged guest form to the confirmation screen. The setup opens
 * the guest screen. The helpers fill the profile, medication and delivery pages in order, because
 * each tap on next only advances when the current page's input is complete. The tests check a
 * successful submission, the per-page validation, resubmitting a rejected prescription number, and
 * a correction that must stay with its own prescription after its row is rebound.
 */
package com.teltarel.rxpharmacy.refill.guest;

import static com.teltarel.rxpharmacy.Screens.until;
import static com.teltarel.rxpharmacy.refill.TestPharmacy.awaitText;
import static com.teltarel.rxpharmacy.refill.TestPharmacy.next;
import static com.teltarel.rxpharmacy.refill.TestPharmacy.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.teltarel.rxpharmacy.Screens;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.teltarel.rxpharmacy.refill.TestPharmacy;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class GuestRefillTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    private GuestRefillActivity guest;
    private ViewPager pager;

    @Before
    public void openGuestRefill() throws Exception {
        // The pharmacy is stored before RefillActivity is launched, so it is already in place when
        // the refill screen starts.
        TestPharmacy.storePharmacy(context);
        RefillActivity refill = Screens.launch(RefillActivity.class);
        View guestButton = refill.findViewById(R.id.guest_button);
        // Waits until the button is shown, because a click on a view that is not yet shown would
        // not start the guest flow.
        until(guestButton::isShown);
        guestButton.performClick();
        // The guest screen is taken from the activity that RefillActivity started, so later
        // lookups use that running instance.
        guest = next(refill, GuestRefillActivity.class);
        pager = guest.findViewById(R.id.pager);
    }

    private View page(String tag) throws Exception {
        // ViewPager pages are added as fragments only after the pager lays them out, so
        // findFragmentByTag returns null until the page exists and the next line would fail
        // without this wait.
        until(() -> guest.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return guest.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Sets the text directly, with no key events, which is enough for the pages that read the
     * field when next is tapped.
     */
    private void type(View page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    private void tapNext() throws Exception {
        guest.findViewById(R.id.next_button).performClick();
        // A message queued behind the previous one must survive a garbage collection.
        System.gc();
        // Runs every task queued on the main looper, so the page change or validation message from
        // the click is in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enterPatient() throws Exception {
        // The profile page is page 0; after valid name and birth date, tapNext moves the pager to
        // page 1.
        View profile = page(GuestRefillActivity.GuestRefillPagerAdapter.PROFILE_FRAG_TAG);
        type(profile, R.id.first_name, "Ann");
        type(profile, R.id.last_name, "Lee");
        type(profile, R.id.date_of_birth, "02/03/1980");
        tapNext();
    }

    private void enterPrescriptionAndPickup(String rxNumber) throws Exception {
        View medication = page(GuestRefillActivity.GuestRefillPagerAdapter.MEDICATION_FRAG_TAG);
        type(medication, R.id.rx_number_input, rxNumber);
        type(medication, R.id.rx_name_input, "Lisinopril");
        // The add button puts the typed prescription into the list; tapNext with only text in the
        // inputs is checked separately in the validation test.
        medication.findViewById(R.id.add_button).performClick();
        tapNext();
        View delivery = page(GuestRefillActivity.GuestRefillPagerAdapter.DELIVERY_FRAG_TAG);
        ((Spinner) delivery.findViewById(R.id.location_spinner)).setSelection(1);
        // The delivery spinner is filled only after a location is chosen, so tapping next before
        // it has entries would meet an empty delivery choice.
        until(() -> ((Spinner) delivery.findViewById(R.id.delivery_spinner)).getCount() > 0);
        tapNext();
        // Three taps from page 0 must reach page 3, the review page; a lower index means one page
        // refused its input.
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void guestOrderIsSubmittedAndLeadsToSignUp() throws Exception {
        enterPatient();
        enterPrescriptionAndPickup("1234567");
        // The review page shows the chosen location through a format string, so the expected text
        // is built with the same resource.
        awaitText(guest, context.getString(R.string.guest_review_location, "Riverside Downtown"));

        tapNext();
        // The guest screen finishing marks the submission as done, and only then is the
        // confirmation screen's start recorded.
        until(guest::isFinishing);
        GuestRefillConfirmationActivity confirmation = next(guest, GuestRefillConfirmationActivity.class);
        awaitText(confirmation, context.getString(R.string.refill_confirmation_header_success));
        // The confirmation lists the submitted prescription number as well as the success header.
        awaitText(confirmation, "1234567");

        confirmation.findViewById(R.id.sign_up_button).performClick();
        // Only the recorded intent is checked; the registration screen itself is not launched.
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(confirmation).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachPageKeepsTheUserUntilItsInputIsComplete() throws Exception {
        // With an empty profile, next keeps page 0 and shows the missing-profile message.
        tapNext();
        assertEquals(0, pager.getCurrentItem());
        awaitText(guest, context.getString(R.string.guest_profile_missing));

        enterPatient();
        View medication = page(GuestRefillActivity.GuestRefillPagerAdapter.MEDICATION_FRAG_TAG);
        // A name without a number is refused: the pager stays on page 1 with the missing-number
        // message.
        type(medication, R.id.rx_name_input, "Lisinopril");
        tapNext();
        assertEquals(1, pager.getCurrentItem());
        awaitText(guest, context.getString(R.string.guest_rx_number_missing));

        type(medication, R.id.rx_number_input, "1234567");
        tapNext();
        View delivery = page(GuestRefillActivity.GuestRefillPagerAdapter.DELIVERY_FRAG_TAG);
        // Without a location the pager stays on page 2.
        tapNext();
        assertEquals(2, pager.getCurrentItem());
        awaitText(guest, context.getString(R.string.guest_delivery_missing));

        ((Spinner) delivery.findViewById(R.id.location_spinner)).setSelection(1);
        // Waits for more than one entry because the next line selects index 1, which needs at
        // least two.
        until(() -> ((Spinner) delivery.findViewById(R.id.delivery_spinner)).getCount() > 1);
        ((Spinner) delivery.findViewById(R.id.delivery_spinner)).setSelection(1);
        tapNext();
        assertEquals(2, pager.getCurrentItem());
        // This delivery option needs an address, so with none typed the pager still stays on page
        // 2.
        awaitText(guest, context.getString(R.string.guest_address_missing));
    }

    @Test
    public void rejectedPrescriptionIsCorrectedAndResubmitted() throws Exception {
        enterPatient();
        // This number is refused by the server, so the confirmation shows the not-found message
        // instead of the success header.
        enterPrescriptionAndPickup("12-AB");
        tapNext();
        until(guest::isFinishing);
        GuestRefillConfirmationActivity confirmation = next(guest, GuestRefillConfirmationActivity.class);
        awaitText(confirmation, context.getString(R.string.refill_message_code_rx_number_not_found));

        // Row 0 of the confirmation list holds the rejected prescription, with an editable number
        // field.
        TextView rxNumber = row(confirmation, R.id.medication_list, 0).findViewById(R.id.edit_rx_number);
        rxNumber.setText("7654321");
        // The edited number is saved after a delay; advancing the main looper clock by 600 ms lets
        // that save run before resubmit reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        confirmation.findViewById(R.id.resubmit_button).performClick();
        awaitText(confirmation, context.getString(R.string.refill_confirmation_header_success));
    }

    @Test
    public void correctionIsKeptWhenItsRowIsReboundToAnotherPrescription() throws Exception {
        // Two prescriptions go in: the first is added here, the second inside
        // enterPrescriptionAndPickup, so both are rejected and listed.
        enterPatient();
        View medication = page(GuestRefillActivity.GuestRefillPagerAdapter.MEDICATION_FRAG_TAG);
        type(medication, R.id.rx_number_input, "12-AB");
        type(medication, R.id.rx_name_input, "Lisinopril");
        medication.findViewById(R.id.add_button).performClick();
        enterPrescriptionAndPickup("34-CD");
        tapNext();
        until(guest::isFinishing);
        GuestRefillConfirmationActivity confirmation = next(guest, GuestRefillConfirmationActivity.class);
        awaitText(confirmation, context.getString(R.string.refill_message_code_rx_number_not_found));

        // the row is typed in, then bound to the other prescription within the save delay, as a scroll does
        RecyclerView list = confirmation.findViewById(R.id.medication_list);
        // The view holder of row 0 is reused below, as RecyclerView does when a row scrolls out
        // and comes back for another position.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(confirmation, R.id.medication_list, 0));
        ((TextView) holder.itemView.findViewById(R.id.edit_rx_number)).setText("7654321");
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        confirmation.findViewById(R.id.resubmit_button).performClick();
        // After resubmit the first prescription carries the correction and the second keeps its
        // own number; if the rebind had moved the edit, 34-CD would have been replaced.
        awaitText(confirmation, "7654321");
        awaitText(confirmation, "34-CD");
    }
}
