/*
 * Checks OrderHistoryUtils in three ways: parsing an order's profile array into one section per
 * profile, the recipient and medication summaries it writes into TextViews, and OrderHistoryDb
 * reading back a saved order's pharmacy address. Robolectric supplies the application context,
 * resources and SQLite.
 */
package com.teltarel.rxpharmacy.orderhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.teltarel.rxpharmacy.data.Order;
import com.teltarel.rxpharmacy.data.Prescription;
import com.teltarel.rxpharmacy.db.OrderHistoryDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void orderWithTwoProfilesHasASectionPerProfile() throws Exception {
        // org.json accepts the unquoted keys and single-quoted strings used here.
        JSONArray profiles = new JSONArray("[{profile_id: 'p1', profile_name: 'Pat Doe', medication_list: ["
                + "{medication_id: 'm2', medication_name: 'Metformin', prescription_number: '222', refill_successful: false},"
                + "{medication_id: 'm1', medication_name: 'Lisinopril', prescription_number: '111', refill_successful: true}]},"
                + "{profile_id: 'p2', profile_name: 'Sam Doe', medication_list: ["
                + "{medication_id: 'm3', medication_name: 'Amoxicillin', prescription_number: '333', refill_successful: true}]}]");

        // The assertions expect the profile order to be kept, while the first profile's options
        // come out with its second-listed medication first. isSelected follows refill_successful,
        // and each option carries its own profile's id.
        List<Prescription.Section> sections = OrderHistoryUtils.parseProfiles("order-1", profiles);

        assertEquals(2, sections.size());
        assertEquals("Pat Doe", sections.get(0).getTitle());
        assertEquals("Lisinopril", sections.get(0).getOptions().get(0).getName());
        assertEquals("111", sections.get(0).getOptions().get(0).getRxNumber());
        assertTrue(sections.get(0).getOptions().get(0).isSelected());
        assertFalse(sections.get(0).getOptions().get(1).isSelected());
        assertEquals("Sam Doe", sections.get(1).getTitle());
        assertEquals("p1", sections.get(0).getOptions().get(1).getProfileId());
        assertEquals("p2", sections.get(1).getOptions().get(0).getProfileId());

        Order order = new Order();
        order.sections = sections;
        TextView recipients = new TextView(context);
        OrderHistoryUtils.setRecipientsText(order, recipients, context);
        // Two sections give "For 2 people", and two plus one options give "3 medications".
        assertEquals("For 2 people", recipients.getText().toString());
        TextView description = new TextView(context);
        OrderHistoryUtils.setOrderDescription(order, description, context);
        assertEquals("3 medications", description.getText().toString());
    }

    @Test
    public void savedOrderWithoutProfilesKeepsItsAddressesWhenReadBack() throws Exception {
        Order order = new Order();
        order.orderId = "order-1";
        order.accountId = "account-1";
        // The address is stored as a JSON string, and this order has no sections.
        order.pharmacyAddressJson = new JSONObject().put("location_id", "loc-1").put("city", "St. Louis")
                .put("country", "US").put("state", "MO").put("street_one", "100 Market St")
                .put("street_two", "").put("zip", "63101").toString();
        OrderHistoryDb.saveOrderHistory(RxDatabaseHelper.getInstance(context).getWritableDatabase(), order);

        Order stored = OrderHistoryDb.getOrderHistory(RxDatabaseHelper.getInstance(context).getReadableDatabase(), "order-1");

        // Both the stored string and the parsed pharmacyAddress are checked, so the read path must
        // keep the text and also parse it.
        assertEquals(order.pharmacyAddressJson, stored.pharmacyAddressJson);
        assertEquals("St. Louis", stored.pharmacyAddress.getCity());
    }
}
