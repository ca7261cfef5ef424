package com.teltarel.rxpharmacy.orderhistory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.Order;
import com.teltarel.rxpharmacy.data.Prescription;
import com.teltarel.rxpharmacy.network.JsonUtils;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that turn order history JSON into Order and Prescription objects and bind order
 * fields to views.
 */
public class OrderHistoryUtils {

    /**
     * The name of this class for logging
     */
    private static final String TAG = "OrderHistoryUtils";

    /**
     * This comparator compares medications by name
     */
    public static final Comparator<Prescription.Choice> MEDICATION_NAME_COMPARATOR = new Comparator<Prescription.Choice>() {

        // Throws NullPointerException if either choice has a null name, so callers must not pass
        // nameless medications.
        @Override
        public int compare(Prescription.Choice lhs, Prescription.Choice rhs) {
            // compare the names first
            String name1 = lhs.getName();
            String name2 = rhs.getName();
            return name1.compareTo(name2);
        }

    };

    /**
     * Parse a date string and return the milliseconds since epoch
     *
     * @param utcString the UTC date string to parse
     * @return the milliseconds since epoch as a long
     */
    public static Long parseOrderDate (String utcString) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe; the
        // pattern has no zone or millis, so "2020-01-02T03:04:05" parses but
        // "2020-01-02T03:04:05.000Z" still parses only its leading part.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The string carries no offset, so it is read as UTC; without this the device zone would
        // shift the result.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A null utcString throws NullPointerException here rather than ParseException, so it
            // is not caught.
            return sdf.parse(utcString).getTime();
        } catch (ParseException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot parse date object");
            // Callers get null, not zero, for an unparseable date; the Long fields it fills must
            // allow null.
            return null;
        }
    }

    /**
     * Build an order object from the given JSON object, prescription, and account
     *
     * @param orderJson the JSON object that contains the order information
     * @param prescription the prescription of the order
     * @param account the account of the order
     * @return an Order object
     */
    public static Order buildOrder(JSONObject orderJson, Prescription prescription, Account account) {
        // Only JSONException is caught; a null prescription, account or orderJson throws
        // NullPointerException out of this method.
        try {
            Order order = new Order();

            // parse the data
            order.orderId = prescription.getName();
            order.accountId = account.getAccountId();
            order.orderStatusCode = prescription.getQuantity();
            order.createdDateMillis = parseOrderDate(prescription.getTitle());
            order.updatedDateMillis = parseOrderDate(prescription.getFillDate());
            order.deliveryMethodId = prescription.getRefillsRemaining();
            // getJSONArray throws if "profiles" is missing, which aborts the whole order and
            // returns null.
            order.profilesJson = orderJson.getJSONArray("profiles").toString();
            order.sections = prescription.getSections();

            // The address JSON and the parsed address are stored only when the key holds an
            // object; otherwise both stay unset.
            JSONObject pharmacyAddressJson = orderJson.optJSONObject("pharmacy_address");
            if (pharmacyAddressJson != null) {
                order.pharmacyAddressJson = pharmacyAddressJson.toString();
                order.pharmacyAddress = prescription.getPharmacy();
            }

            JSONObject deliveryAddressJson = orderJson.optJSONObject("delivery_address");
            if (deliveryAddressJson != null) {
                order.deliveryAddressJson = deliveryAddressJson.toString();
                order.deliveryAddress = prescription.getDeliveryAddress();
            }

            order.pharmacyId = prescription.getPharmacyId();
            order.pharmacyName = prescription.getStatus();

            return order;

        } catch (JSONException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot parse order history object");
            return null;
        }
    }

    /**
     * Create and return a sub-string of the given order that is formatted to be a contact pharmacy
     * with number link.
     * @param order The order that should be used for the span
     * @param activity The activity that will call dialPhoneNumber, usually 'this'
     * @return A SpannableString with correct link styling and behaviors.
     */
    private static SpannableString buildContactPharmacySpan(Order order, Activity activity){
        // Null when the order has no pharmacy address or its phone number is empty.
        final String phoneNumber = getPharmacyPhoneNumber(order);
        Context context = activity.getApplicationContext();
        // Both branches pass the phone number as a format argument; in the no-phone branch it is
        // null or empty.
        String message = TextUtils.isEmpty(phoneNumber) ?  // no phone?
                context.getString(OrderStatus.ContactPharmacyWithoutPhoneNumber.getDetailsResId(), phoneNumber)
                // has phone
                : context.getString(OrderStatus.ContactPharmacyWithPhoneNumber.getDetailsResId(), phoneNumber);

        // define the behavior of the phone number click action
        ClickableSpan clickableSpan = new ClickableSpan() {
            // Captures phoneNumber and activity, so the span keeps the activity alive for as long
            // as the text holds it.
            @Override
            public void onClick(View view) {
                // show the dialer
                dialPhoneNumber(phoneNumber, activity);
            }
        };

        SpannableString pharmacyContactSpan = new SpannableString(message);
        // Links are added only when a phone number exists; otherwise the plain message is
        // returned.
        if (!TextUtils.isEmpty(phoneNumber)) {
            // the phone number's own place in the message, whatever its length
            int phoneNumberStart = message.lastIndexOf(phoneNumber);
            int phoneNumberEnd = phoneNumberStart + phoneNumber.length();
            pharmacyContactSpan.setSpan(clickableSpan, phoneNumberStart, phoneNumberEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Resources.getColor(int) without a theme is deprecated but still returns the resource
            // color.
            int linkColor = activity.getResources().getColor(R.color.dodger_blue);
            pharmacyContactSpan.setSpan(
                    new ForegroundColorSpan(linkColor),
                    phoneNumberStart,
                    phoneNumberEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        return pharmacyContactSpan;
    }

    /**
     * Get the phone number of the pharmacy on an order. (aka pharmacyAddress).
     * @param order The order that should be used to extract the phone number
     * @return The string of the phone number, otherwise null
     */
    private static String getPharmacyPhoneNumber(Order order){
        Location pharmacyAddress = order.pharmacyAddress;
        String phoneNumber = null;
        if (pharmacyAddress != null && !TextUtils.isEmpty(pharmacyAddress.getPhoneNumber())){
            phoneNumber = order.pharmacyAddress.getPhoneNumber();
        }
        return phoneNumber;
    }

    /**
     * The number is appended unescaped; ACTION_DIAL only opens the dialer and places no call.
     */
    private static void dialPhoneNumber(String phoneNumber, Activity activity){
        Uri phoneUri = Uri.parse("tel:" + phoneNumber);

        Intent dial = new Intent(Intent.ACTION_DIAL, phoneUri);
        activity.startActivity(dial);
    }

    /**
     * Parse the location section, or section, from the given JSON object
     *
     * @param parentId the parent ID of the section
     * @param addressJson the section in JSON format
     * @return a Location object
     */
    public static Location parseLocation(String parentId, JSONObject addressJson) {
        // Returns null if "location_id" is missing; if a later required key is missing, a partly
        // filled Location is returned.
        Location address = null;
        try {
            String id = addressJson.getString("location_id");
            address = new Location(parentId, id);

            address.setCity(addressJson.getString("city"));
            address.setCountry(addressJson.getString("country"));
            address.setState(addressJson.getString("state"));
            address.setStreetOne(addressJson.getString("street_one"));
            address.setStreetTwo(addressJson.getString("street_two"));
            address.setZip(addressJson.getString("zip"));
            // Only the phone number may be absent; all other address keys are required by
            // getString.
            String phoneNumber = JsonUtils.getOptionalString(addressJson, "phone_number");
            address.setPhoneNumber(phoneNumber);

        } catch (JSONException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot parse address object");
        }
        return address;
    }

    /**
     * Parse the given JSON array as a list of Medication objects
     * @param profileId the parent ID of the list of medications
     * @param medicationsJson the medications in JSON format; each medication JSON object should
     *                        contain the following fields: medication_id, medication_name,
     *                        and prescription_number
     * @return a list of Medication objects
     */
    public static List<Prescription.Choice> parseMedications(String profileId,
                                                             JSONArray medicationsJson) {
        List<Prescription.Choice> medications = new ArrayList<>();
        // A null or empty array yields an empty list.
        if (medicationsJson != null && medicationsJson.length() > 0) {
            for (int i = 0; i < medicationsJson.length(); ++i) {
                // A malformed entry is logged and skipped, so the result can be shorter than the
                // input.
                try {
                    JSONObject medicationJson = medicationsJson.getJSONObject(i);

                    Prescription.Choice medication = new Prescription.Choice();

                    medication.setMedicationId(JsonUtils.getRequiredString(medicationJson, "medication_id"));
                    medication.setMedicationName(JsonUtils.getOptionalString(medicationJson, "medication_name"));
                    medication.setPrescriptionNumber(JsonUtils.getRequiredString(medicationJson, "prescription_number"));
                    medication.setSelected(JsonUtils.getRequiredBoolean(medicationJson, "refill_successful"));
                    medication.setParentId(profileId);

                    medications.add(medication);

                } catch (JSONException e) {
                    RemoteLogger.getInstance().logError(TAG, "Cannot parse medications array");
                }
            }
        }

        // sort the list alphabetically
        Collections.sort(medications, MEDICATION_NAME_COMPARATOR);

        return medications;
    }

    /**
     * Parse the given JSON array as a list of Profile objects
     * @param orderId the parent ID of the profiles
     * @param profilesJson the profiles in JSON format; each profile JSON object should contain
     *                     the following fields: profile_id, medication_list, and profile_name
     * @return a list of Profile objects
     */
    public static List<Prescription.Section> parseProfiles(String orderId, JSONArray profilesJson) {
        List<Prescription.Section> profiles = new ArrayList<>();
        // A null or empty array yields an empty list; bad entries are logged and skipped.
        if (profilesJson != null && profilesJson.length() > 0) {
            for (int i = 0; i < profilesJson.length(); ++i) {
                try {
                    JSONObject profileJson = profilesJson.getJSONObject(i);

                    Prescription.Section profile = new Prescription.Section();
                    profile.setProfileId(profileJson.getString("profile_id"));
                    profile.setTitle(profileJson.getString("profile_name"));

                    // Medications get the profile id as their parent.
                    profile.setOptions(parseMedications(profileJson.getString("profile_id"), profileJson.getJSONArray("medication_list")));

                    profiles.add(profile);

                } catch (JSONException e) {
                    RemoteLogger.getInstance().logError(TAG, "Cannot parse profiles array");
                }
            }
        }
        return profiles;
    }

    /**
     * For more than one item shows a count; otherwise the first medication of the first section,
     * falling back to its Rx number, or an empty string.
     */
    public static void setOrderDescription(Order order, TextView drugNameText, Context context) {
        int itemCount = order.getItemCount();
        boolean multiMeds = itemCount > 1;
        String description = null;

        Context appContext = context.getApplicationContext();

        if (multiMeds) {
            description = appContext.getString(R.string.order_description_multiple_meds,
                    itemCount);
        } else {
            // The text is cleared before returning, so a recycled view keeps no previous order's
            // name.
            if (CollectionUtils.isEmpty(order.sections)) {
                drugNameText.setText("");
                return;
            }

            Prescription.Section section = order.sections.get(0);
            if (CollectionUtils.isEmpty(section.getOptions())) {
                drugNameText.setText("");
                return;
            }

            Medication medication = section.getOptions().get(0);
            String medicationName = medication.getMedicationName();
            String rxNumber = medication.getRxNumber();

            // fall back to the Rx number when the name is empty
            if (TextUtils.isEmpty(medicationName)
                    && !TextUtils.isEmpty(rxNumber)) {
                medicationName = rxNumber;
            }

            if (TextUtils.isEmpty(medicationName)) {
                medicationName = "";
            }

            description = medicationName;
        }
        drugNameText.setText(description);
    }

    /**
     * Hides the view when there are no sections; more than one section shows a count, one shows
     * the first section's title.
     */
    public static void setRecipientsText(Order order, TextView recipientsText, Context context){

        int sectionCount = order.getSectionCount();
        boolean multiprofile = sectionCount > 1;
        String message = null;
        Context appContext = context.getApplicationContext();

        if (multiprofile) {  // multiple recipients
            message = appContext.getString(R.string.number_of_order_recipients_multiple_profiles,
                sectionCount);
        } else if (!CollectionUtils.isEmpty(order.sections)){
            Prescription.Section firstSection = order.sections.get(0);
            String name = firstSection.getTitle();
            message = appContext.getString(R.string.number_of_order_recipients_single_profile,
                    name);
        }
        recipientsText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        recipientsText.setText(message);
    }

    /**
     * Unknown status is hidden but its text and color are still set.
     */
    public static void setStatusText(int orderStatusCode, TextView statusText, Context context) {
        OrderStatus status = OrderStatus.fromCode(orderStatusCode);

        // if status is unknown, hide the right side
        int statusVisibility = (status != OrderStatus.Unknown) ?
                View.VISIBLE : View.GONE;

        String statusDescription = context.getApplicationContext().getString(status.getTitleResId());
        statusText.setVisibility(statusVisibility);
        statusText.setText(statusDescription);
        statusText.setTextColor(status.getColor(context));
    }

    /**
     * Status 40000 always resolves to ContactPharmacyWithPhoneNumber, because fromCode returns the
     * first match and that constant comes first.
     */
    public static void bindStatus(Order order, TextView statusText, Activity activity) {
        OrderStatus status = OrderStatus.fromCode(order.orderStatusCode);
        // if status is unknown, hide the right side
        int statusVisibility = (status != OrderStatus.Unknown) ?
                View.VISIBLE : View.GONE;

        statusText.setVisibility(statusVisibility);
        switch(status){
            case ContactPharmacyWithPhoneNumber:
                statusText.setText(buildContactPharmacySpan(order, activity));
                // Needed so the ClickableSpan receives taps; a transparent highlight hides the
                // press flash.
                statusText.setMovementMethod(LinkMovementMethod.getInstance());
                statusText.setHighlightColor(Color.TRANSPARENT);
                break;
            case ContactPharmacyWithoutPhoneNumber:
            default:
                statusText.setText(status.getDetailsResId());
        }
    }
    /**
     * Status codes mapped to text and color resources.
     */
    public enum OrderStatus {

        Processing(20000, R.string.order_status_processing, R.string.order_status_processing_details, R.color.dodger_blue),
        Ready(20001, R.string.order_status_ready, R.string.order_status_ready_details, R.color.light_green),
        Delivered(20002, R.string.order_status_delivered, R.string.order_status_delivered_details, R.color.form_text),
        PickedUp(20003, R.string.order_status_picked_up, R.string.order_status_picked_up_details, R.color.form_text),
        ContactPharmacyWithPhoneNumber(40000, R.string.order_status_contact_pharmacy, R.string.order_status_contact_pharmacy_details_with_phone_number, R.color.orange),
        /**
         * Shares code 40000 with the constant above, so fromCode never returns this value.
         */
        ContactPharmacyWithoutPhoneNumber(40000, R.string.order_status_contact_pharmacy, R.string.order_status_contact_pharmacy_details_without_phone_number, R.color.orange),
        Unknown(-1, R.string.order_status_contact_unknown, R.string.order_status_contact_unknown, R.color.orange);

        private final int code;
        private final int titleResId;
        private final int detailsResId;
        private final int colorRes;
        OrderStatus(int code, int titleResId, int detailsResId, int colorRes) {
            this.code = code;
            this.titleResId = titleResId;
            this.detailsResId = detailsResId;
            this.colorRes = colorRes;
        }

        /**
         * Linear search that returns the first constant with a matching code, or Unknown for any
         * other code.
         */
        public static OrderStatus fromCode(int code) {
            for (OrderStatus orderStatus : OrderStatus.values()) {
                if (orderStatus.getCode() == code) {
                    return orderStatus;
                }
            }
            return Unknown;
        }

        public int getCode() {
            return code;
        }

        public int getColor(Context context) {
            return ContextCompat.getColor(context, colorRes);
        }

        public int getTitleResId() {return titleResId;}

        public int getDetailsResId() {return detailsResId;}
    }
}
