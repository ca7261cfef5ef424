/*
 * Submits a guest refill and handles the confirmation. buildBody turns RefillData into a JSON
 * object with a random refill id, the patient, the items, the location, the delivery type and an
 * optional address. parseResponse reads the submitted refill id and one status per item, sorts the
 * notifications and passes them to GuestRefillManager before the id reaches the listener. Empty or
 * unusable responses raise RxNetworkException, which BaseJsonRequest turns into a VolleyError.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.data.DeliveryTypes;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.Notification;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.data.RefillData;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillManager;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestRefillRequest extends PharmacyRequest<String> {
    /**
     * Used both to build the body and, in parseResponse, to check the request items and to receive
     * the pharmacy id.
     */
    private RefillData refillData;

    public GuestRefillRequest(Context context, String pharmacyId, RefillData refillData, BaseJsonRequest.ResponseListener<String> listener) {
        super(context,
                Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url))
                        .buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("refill")
                        .build()
                        .toString(),
                pharmacyId,
                listener);

        this.refillData = refillData;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        // Null or invalid refill data gives a null body, so the POST is sent without one.
        if (refillData != null && refillData.isValid()) {
            JSONObject body = new JSONObject();
            // A new UUID is made on each build, but BaseJsonRequest caches the encoded body, so a
            // request and its retry share one identifier.
            body.put("refillIdentifier", UUID.randomUUID().toString());

            // patient info
            PatientProfile patientProfile = refillData.getPatientProfile();
            String patientFirstName = patientProfile.getFirstName();
            String patientLastName = patientProfile.getLastName();
            String patientDob = patientProfile.getDateOfBirth();

            // require minimum data for guest
            if (!TextUtils.isEmpty(patientFirstName)
                    && !TextUtils.isEmpty(patientLastName)
                    && !TextUtils.isEmpty(patientDob)) {
                // The patient object is sent only when first name, last name and date of birth are
                // all non-empty; otherwise the key is left out.
                JSONObject patientObject = new JSONObject();
                patientObject.put("firstName", patientFirstName);
                patientObject.put("lastName", patientLastName);
                patientObject.put("dateOfBirth", patientDob);

                body.put("patient", patientObject);
            }

            // refill items
            List<Medication> medications = refillData.getItems();
            JSONArray refillItems = new JSONArray();
            // Each medication gives one item with its refill item id, Rx number and name, in list
            // order.
            for (Medication med : medications) {
                JSONObject item = new JSONObject();
                item.put("refillItemIdentifier", med.getRefillItemIdentifier());
                item.put("rxNumber", med.getRxNumber());
                item.put("rxName", med.getRxName());
                refillItems.put(item);
            }
            body.put("refillItems", refillItems);

            // location
            String locIdentifier = refillData.getLocation().getIdentifier();
            if (!TextUtils.isEmpty(locIdentifier)) {
                body.put("locationIdentifier", locIdentifier);
            }

            // delivery type
            Integer deliveryType = refillData.getDeliveryType();
            // A delivery type that maps to an empty or null string is left out of the body.
            String deliveryTypeStr = DeliveryTypes.toDeliveryString(deliveryType);
            if (!TextUtils.isEmpty(deliveryTypeStr)) {
                body.put("deliveryType", deliveryTypeStr);
            }

            // email
            String emailAddr = refillData.getEmailAddress();
            if (!TextUtils.isEmpty(emailAddr)) {
                body.put("emailAddress", emailAddr);
            }

            // comment
            String comment = refillData.getComment();
            if (!TextUtils.isEmpty(comment)) {
                body.put("comment", comment);
            }

            // address
            boolean addressRequired = DeliveryTypes.requiresAddress(deliveryType);
            Address userAddress = refillData.getAddress();
            if (addressRequired
                    && refillData.isAddressAllowed()
                    && userAddress != null) {
                // An address is only sent when the delivery type needs one, the refill data allows
                // it and one exists. Each line is added only if non-empty, so this may be an empty
                // object.
                JSONObject address = new JSONObject();
                String addressLine1 = userAddress.getAddressLine1();
                if (!TextUtils.isEmpty(addressLine1)) {
                    address.put("address1", addressLine1);
                }

                String addressLine2 = userAddress.getAddressLine2();
                if (!TextUtils.isEmpty(addressLine2)) {
                    address.put("address2", addressLine2);
                }

                String city = userAddress.getCity();
                if (!TextUtils.isEmpty(city)) {
                    address.put("city", city);
                }

                String state = userAddress.getState();
                if (!TextUtils.isEmpty(state)) {
                    address.put("state", state);
                }

                String zipCode = userAddress.getZipCode();
                if (!TextUtils.isEmpty(zipCode)) {
                    address.put("postalCode", zipCode);
                }

                body.put("address", address);
            }

            return body;
        }

        return null;
    }

    @Override
    protected String parseResponse(String jsonStr) throws RxNetworkException, JSONException {
        // An empty body becomes a VolleyError that carries the network response, not a ParseError.
        if (TextUtils.isEmpty(jsonStr)) {
            throw new RxNetworkException("Refill confirmation missing");
        }

        // The request's own items must be non-empty before any response item is read.
        List<Medication> requestMeds = refillData.getItems();
        if (CollectionUtils.isEmpty(requestMeds)) {
            throw new RxNetworkException("Medications missing from refill data");
        }

        List<Notification> completedMeds = new ArrayList<>();
        int successCount = 0;

        JSONObject response = new JSONObject(jsonStr);
        String respMedsJsonStr = "refillItems";
        // A missing refillItems array throws JSONException, and the whole response fails as a
        // ParseError.
        JSONArray respMeds = response.getJSONArray(respMedsJsonStr);
        String refillResultId = "submittedRefillIdentifier";
        String refillIdentifier = JsonUtils.getRequiredString(response, refillResultId);
        if (TextUtils.isEmpty(refillIdentifier)) {
            throw new RxNetworkException("No submitted refill id");
        }

        // A failure in one item is logged and that item skipped, so the rest of the response is
        // still used.
        for (int i = 0; i < respMeds.length(); i += 1) {
            Notification notification = null;
            String refillId = null;
            try {
                JSONObject respMed = respMeds.getJSONObject(i);

                // If reading fails before this assignment, the log line shows null for the item.
                refillId = JsonUtils.getRequiredString(respMed, "refillItemIdentifier");
                int messageCode = JsonUtils.getRequiredInt(respMed, "messageCode");
                int status = JsonUtils.getRequiredInt(respMed, "status");

                notification = new Notification();
                notification.setItemId(refillId);
                notification.setMessageCode(messageCode);
                notification.setStatus(status);

                // Items whose notification is not critical went through; they are counted and passed
                // on as the manager's success count.
                if (notification.isCritical() == false) {
                    successCount += 1;
                }

                // For example, three items where one is malformed and one is critical give two
                // notifications and a successCount of 1.
                completedMeds.add(notification);
            } catch (JSONException e) {
                String errMsg = "Skipped guest completed medication: " + refillId + " msg: " + e.getMessage();
                RemoteLogger.getInstance().logError("GuestRefillRequest", errMsg);
            }
        }

        // The response fails as a whole only when no item could be read.
        if (CollectionUtils.isEmpty(completedMeds)) {
            String errMsg = "Unable to parse guest completed medications for : " + pharmacyId;
            RemoteLogger.getInstance().logWtf("GuestRefillRequest", errMsg);

            throw new RxNetworkException("Medications missing in response");
        }

        Collections.sort(completedMeds, new Notification.NotificationComparator());

        // assign the pharmacy id to the refill data
        refillData.setPharmacyId(pharmacyId);

        // fire the completed event
        GuestRefillManager.getInstance().onRefillCompleted(context, refillData, completedMeds, successCount);

        // This runs during parsing, so the pharmacy id is set and the manager notified before the
        // listener gets the submitted refill identifier.
        return refillIdentifier;
    }
}
