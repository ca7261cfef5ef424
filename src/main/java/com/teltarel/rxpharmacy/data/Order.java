/*
 * Holds one order from order history: identity, status, total, dates, delivery method and
 * pharmacy. The pharmacy address, delivery address and prescription profiles are kept both as raw
 * JSON strings and as parsed objects. toContentValues stores only the JSON strings, and the Cursor
 * constructor reads them back and rebuilds sections and both Locations through OrderHistoryUtils.
 * Equality and hashing use orderId alone.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.DbValueHelper;
import com.teltarel.rxpharmacy.orderhistory.OrderHistoryUtils;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {
    public String orderId;
    public String accountId;
    public Integer orderStatusCode;
    public Double orderTotal;
    public Long createdDateMillis;
    public Long updatedDateMillis;
    public Integer deliveryMethodId;
    public String pharmacyId;
    public String pharmacyName;

    public String pharmacyAddressJson;
    /**
     * Parsed form of pharmacyAddressJson; the Cursor constructor fills it, and it stays null when
     * parsing is skipped or fails.
     */
    public Location pharmacyAddress;

    public String deliveryAddressJson;
    public Location deliveryAddress;

    public String profilesJson;
    /**
     * Parsed from profilesJson; the options of each section are the items counted by getItemCount.
     */
    public List<Prescription.Section> sections;

    /**
     * The defaults avoid null for most fields, and -1 marks the two dates as unset;
     * deliveryMethodId, sections and both Locations stay null.
     */
    public Order() {
        orderId = "";
        accountId = "";
        orderStatusCode = 0;
        orderTotal = 0.0;
        createdDateMillis = updatedDateMillis = -1L;
        pharmacyId = "";
        pharmacyName = "";
        pharmacyAddressJson = "";
        deliveryAddressJson = "";
        profilesJson = "";
    }

    public int getSectionCount() {
        return sections != null ? sections.size() : 0;
    }

    public int getItemCount() {
        int items = 0;
        // Example: two sections with 3 and 1 options give 4; a null or empty section list gives 0.
        if (!CollectionUtils.isEmpty(sections)) {
            for (Prescription.Section section : sections) {
                items += section.getOptions().size();
            }
        }
        return items;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("OrderId", orderId);
        values.put("AccountId", accountId);
        values.put("OrderStatusCode", orderStatusCode);
        values.put("CreatedDateMillis", createdDateMillis);
        values.put("UpdatedDateMillis", updatedDateMillis);
        values.put("PharmacyId", pharmacyId);
        values.put("PharmacyName", pharmacyName);
        values.put("ProfilesJSON", profilesJson);
        DbValueHelper.putDouble(values, "OrderTotal", orderTotal);
        DbValueHelper.putInteger(values, "DeliveryMethodId", deliveryMethodId);
        DbValueHelper.putNonEmptyString(values, "PharmacyAddressJSON", pharmacyAddressJson);
        DbValueHelper.putNonEmptyString(values, "DeliveryAddressJSON", deliveryAddressJson);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Order.class != o.getClass()) return false;
        Order order = (Order) o;
        return Objects.equals(orderId, order.orderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderId);
    }

    public Order(Cursor cursor) {
        DbValueHelper.getNullableInt(cursor, "_id");
        orderId = DbValueHelper.getString(cursor, "OrderId");
        accountId = DbValueHelper.getString(cursor, "AccountId");
        orderStatusCode = DbValueHelper.getNullableInt(cursor, "OrderStatusCode");
        orderTotal = DbValueHelper.getDouble(cursor, "OrderTotal");

        createdDateMillis = DbValueHelper.getLong(cursor, "CreatedDateMillis");
        updatedDateMillis = DbValueHelper.getLong(cursor, "UpdatedDateMillis");
        deliveryMethodId = DbValueHelper.getNullableInt(cursor, "DeliveryMethodId");

        pharmacyId = DbValueHelper.getString(cursor, "PharmacyId");
        pharmacyName = DbValueHelper.getString(cursor, "PharmacyName");

        try {
            profilesJson = DbValueHelper.getString(cursor, "ProfilesJSON");
            // orderId is read above because parseProfiles receives it; an empty or null string
            // leaves sections null.
            if (!TextUtils.isEmpty(profilesJson)) {
                JSONArray profilesArray = new JSONArray(profilesJson);
                sections = OrderHistoryUtils.parseProfiles(orderId, profilesArray);
            }

            pharmacyAddressJson = DbValueHelper.getString(cursor, "PharmacyAddressJSON");
            // Only null skips parsing, so a non-null value must be valid JSON or the catch below
            // runs. pharmacyId is read earlier because parseLocation receives it.
            if (pharmacyAddressJson != null) {
                JSONObject pharmacyAddressObj = new JSONObject(pharmacyAddressJson);
                pharmacyAddress = OrderHistoryUtils.parseLocation(pharmacyId, pharmacyAddressObj);
            }

            deliveryAddressJson = DbValueHelper.getString(cursor, "DeliveryAddressJSON");
            if (deliveryAddressJson != null) {
                JSONObject deliveryAddressObj = new JSONObject(deliveryAddressJson);
                deliveryAddress = OrderHistoryUtils.parseLocation(pharmacyId, deliveryAddressObj);
            }
        } catch (JSONException e) {
            // A parse failure stops the remaining steps, so the JSON fields after the failing one
            // stay null, while the plain columns above are already loaded.
            RemoteLogger.getInstance().logError("OrderHistory", "Can't convert order history from json string");
        }
    }
}
