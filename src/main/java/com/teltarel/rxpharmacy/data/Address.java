/*
 * Holds a saved address for an account, converts it to and from a database row, and builds a
 * multi-line display string. The Cursor constructor reads the same column names that
 * toContentValues writes. toContentValues also trims city, state and ZIP code on the object itself
 * before storing them.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.db.DbValueHelper;

public class Address {
    private String addressId;
    private String accountId;
    private String addressName;
    private String addressLine1;
    private String addressLine2;

    private String city;
    private String state;
    private String zipCode;

    /**
     * Leaves accountId null; the String constructor below is the one that sets it.
     */
    public Address() {

    }

    public String getAddressId() {
        return addressId;
    }

    /**
     * Empty parts are skipped. When a name is present it becomes the first line and every later
     * line is indented with a tab; without a name, no line is indented.
     */
    public String getFormattedAddress() {
        boolean hasName = !TextUtils.isEmpty(addressName);
        String formatted = "";

        if (hasName) {
            formatted += addressName + "\n";
        }

        if (!TextUtils.isEmpty(addressLine1)) {
            if (hasName) {
                formatted += "\t";
            }
            formatted += addressLine1 + "\n";
        }

        if (!TextUtils.isEmpty(addressLine2)) {
            if (hasName) {
                formatted += "\t";
            }
            formatted += addressLine2 + "\n";
        }

        // The last line appears only when city, state and ZIP are all non-empty, joined as city,
        // comma and space, state, space, ZIP. Without it the result ends with the newline of the
        // previous line, and with nothing set it is an empty string.
        if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state) && !TextUtils.isEmpty(zipCode)) {
            if (hasName) {
                formatted += "\t";
            }
            formatted += city + ", " + state + " " + zipCode;
        }

        return formatted;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressName() {
        return addressName;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("AccountId", accountId);
        values.put("AddressId", addressId);

        // Trimming replaces the fields themselves, so the getters return trimmed values after this
        // call; empty values are left as they are.
        if (!TextUtils.isEmpty(city)) {
            city = city.trim();
        }
        if (!TextUtils.isEmpty(state)) {
            state = state.trim();
        }
        if (!TextUtils.isEmpty(zipCode)) {
            zipCode = zipCode.trim();
        }

        DbValueHelper.putNonEmptyString(values, "AddressName", addressName);
        DbValueHelper.putNonEmptyString(values, "AddressLine1", addressLine1);
        DbValueHelper.putNonEmptyString(values, "AddressLine2", addressLine2);
        DbValueHelper.putNonEmptyString(values, "City", city);
        DbValueHelper.putNonEmptyString(values, "State", state);
        DbValueHelper.putNonEmptyString(values, "ZipCode", zipCode);

        return values;
    }

    /**
     * Starts an address owned by the given account; addressId stays null until setAddressId is
     * called.
     */
    public Address(String accountId) {
        this.accountId = accountId;
    }

    public Address(Cursor cursor) {
        accountId = DbValueHelper.getString(cursor, "AccountId");
        addressId = DbValueHelper.getString(cursor, "AddressId");
        addressName = DbValueHelper.getString(cursor, "AddressName");
        addressLine1 = DbValueHelper.getString(cursor, "AddressLine1");
        addressLine2 = DbValueHelper.getString(cursor, "AddressLine2");
        city = DbValueHelper.getString(cursor, "City");
        state = DbValueHelper.getString(cursor, "State");
        zipCode = DbValueHelper.getString(cursor, "ZipCode");
    }
}
