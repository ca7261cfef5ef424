/*
 * Submits a refill order to the refill endpoint and turns the server's per-medication results into
 * a refill session. buildBody serialises the order with a fresh random identifier, the profile,
 * location and delivery type, an address only when delivery needs one, verified contact details
 * and the medication ids. parseResponse reads one result per medication and builds a Notification
 * for each. It stamps and saves the refill date on medications whose result is not critical, then
 * hands the sorted notifications and the success count to RefillSession. Both methods read the
 * same RefillOrder, and parseResponse matches results against its items.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.data.DeliveryTypes;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.Notification;
import com.teltarel.rxpharmacy.data.RefillOrder;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.refill.RefillSession;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefillRequest extends UserTokenRequest<String> {

    private RefillOrder refillOrder;

    public RefillRequest(Activity activity, Account account, RefillOrder order, ResponseListener<String> responseListener) {
        super(activity, Method.POST,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("refill")
                        .build().toString(),
                account, responseListener);
        refillOrder = order;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        if (refillOrder == null || !refillOrder.isValid()) {
            return null;
        }

        JSONObject container = new JSONObject();
        // A new UUID is made on every buildBody call, so each body built carries a different
        // refill identifier.
        String identifier = UUID.randomUUID().toString();
        container.put("refillIdentifier", identifier);

        String profileId = refillOrder.getPatientProfile().getProfileId();
        if (!TextUtils.isEmpty(profileId)) {
            container.put("patientProfileIdentifier", profileId);
        }

        String locationId = refillOrder.getLocation().getLocationId();
        if (!TextUtils.isEmpty(locationId)) {
            container.put("locationIdentifier", locationId);
        }

        Integer deliveryMethod = refillOrder.getDeliveryType();
        String deliveryType = DeliveryTypes.getApiName(deliveryMethod);
        if (!TextUtils.isEmpty(deliveryType)) {
            container.put("deliveryType", deliveryType);
        }

        boolean requiresAddress = DeliveryTypes.requiresAddress(deliveryMethod);
        // An address id is sent only if the order allows addresses and the delivery type requires
        // one; otherwise any stored address is ignored.
        if (refillOrder.isAddressAllowed() && requiresAddress) {
            Address address = refillOrder.getAddress();
            String addressId = address != null ? address.getAddressId() : null;
            if (!TextUtils.isEmpty(addressId)) {
                container.put("addressIdentifier", addressId);
            }
        }

        Account account = refillOrder.getAccount();

        // If the account was previously verified for the field, include it
        boolean includeEmail = account.isEmailVerified();
        boolean includePhone = account.isPhoneVerified();

        String email = account.getEmail();
        String phone = account.getPhone();
        String orderPhone = refillOrder.getPhone();

        // When the account has no phone, includePhone is forced on and the order's phone is used,
        // so the verification flag only governs an account phone that exists.
        if (TextUtils.isEmpty(phone)) {
            // Fall back to the order phone when the account has none
            includePhone = true;
            phone = orderPhone;
        }

        // Only the digit form is sent; if it comes out empty, no phoneNumber key is added.
        String digitsPhone = CollectionUtils.toDigits(phone);

        if (includeEmail && !TextUtils.isEmpty(email)) {
            container.put("emailAddress", email);
        }

        if (includePhone && !TextUtils.isEmpty(digitsPhone)) {
            container.put("phoneNumber", digitsPhone);
        }

        // Ids go out in the order's item order; an empty item list still sends an empty array.
        JSONArray medications = new JSONArray();
        for (Medication medication : refillOrder.getItems()) {
            medications.put(medication.getMedicationId());
        }
        container.put("medicationListMedicationIdentifiers", medications);

        String comment = refillOrder.getComment();
        if (!TextUtils.isEmpty(comment)) {
            container.put("comment", comment);
        }

        return container;
    }

    @Override
    protected String parseResponse(String response) throws RxNetworkException, JSONException {
        // An empty body counts as a failed refill even though the HTTP call itself succeeded.
        if (TextUtils.isEmpty(response)) {
            throw new RxNetworkException("Refill confirmation missing");
        }

        // Gets all the medications
        ArrayList<Medication> medications = refillOrder.getItems();
        // Results are matched against the order's own items, so without them no result could be
        // tied to a medication.
        if (CollectionUtils.isEmpty(medications)) {
            throw new RxNetworkException("Medications missing from refill data");
        }
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();

        ArrayList<Notification> completedNotificationList = new ArrayList<Notification>();

        JSONArray completed = new JSONObject(response).getJSONArray("medicationListMedicationIdentifiers");

        // Taken once before the loop, so every succeeded medication gets the same last refill
        // date.
        long refillDate = System.currentTimeMillis();
        int successCount = 0;
        for (int i = 0; i < completed.length(); i++) {
            String current = null;
            try {
                JSONObject container = completed.getJSONObject(i);
                // Kept outside the try so the catch can log it; an entry missing a required field
                // is skipped without stopping the rest.
                current = JsonUtils.getRequiredString(container, "medicationListMedicationIdentifier");

                int messageCode = JsonUtils.getRequiredInt(container, "messageCode");
                int status = JsonUtils.getRequiredInt(container, "status");

                Notification notification = new Notification();
                notification.setItemId(current);
                notification.setMessageCode(messageCode);
                notification.setStatus(status);

                // Non-critical notifications count as successful refills; only these update the
                // stored refill date and the success count.
                boolean succeeded = !notification.isCritical();
                if (succeeded) {
                    successCount += 1;
                }

                // Linear search by id, and the first match becomes the payload. A result whose id
                // matches no order item is still kept, with no payload.
                for (Medication medication : medications) {
                    if (current.equals(medication.getMedicationId())) {
                        if (succeeded) {
                            // Update medication refill time if successful
                            medication.setLastRefillDate(refillDate);
                            RxQueries.saveMedication(db, medication);
                        }

                        notification.setPayload(medication);
                        break;
                    }
                }

                completedNotificationList.add(notification);
            } catch (JSONException e) {
                // Skip this entry if it fails to load
                RemoteLogger.getInstance().logError("RegisteredRefillRequest", "Skipped completed medication: " + current + " msg: " + e.getMessage());
            }
        }

        // No usable entries, whether the array was empty or every entry was skipped, fails the
        // request instead of starting an empty session.
        if (CollectionUtils.isEmpty(completedNotificationList)) {
            String accountID = session != null ? session.getAccountId() : null;
            RemoteLogger.getInstance().logWtf("RegisteredRefillRequest", "Unable to parse completed medications for : " + accountID);
            throw new RxNetworkException("Medications missing in response");
        } else {
            // Start the list after getting the completed medication data
            Collections.sort(completedNotificationList, new Notification.NotificationComparator());
            RefillSession.getInstance().start(context, refillOrder, completedNotificationList, successCount);
        }

        return null;
    }
}
