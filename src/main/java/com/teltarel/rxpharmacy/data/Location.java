/*
 * Models one pharmacy store and maps its contact details, address, coordinates and time zone to
 * and from a Location row, using matching column names in toContentValues and the Cursor
 * constructor. Many accessors are aliases over one field, such as setAddressLine1, setStreet1 and
 * setStreetOne, or setZip and setPostalCode, so whichever name a caller uses lands in the same
 * column. The pharmacy id is set only by a constructor; the location id can also be replaced with
 * setIdentifier.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.DbValueHelper;

import java.util.ArrayList;

/**
 * A store of the pharmacy (table Location). Hours and the search distance are not stored here.
 */
public class Location {
    private String pharmacyId;
    private String locationId;
    private String name;
    private String phoneNumber;
    private String email;
    private String fax;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String zipCode;
    private String country;
    /**
     * Boxed so a store without coordinates keeps null instead of 0.0, which is a real position.
     */
    private Double latitude;
    private Double longitude;
    private String timeZoneId;

    /**
     * Because these two skip the row, a Location built from a Cursor has distance and hours null
     * until a caller sets them.
     */
    private Double distance;
    private ArrayList<Hours> hours;

    /**
     * Sets only the two ids; every other field stays null until a setter runs.
     */
    public Location(String pharmacyId, String locationId) {
        this.pharmacyId = pharmacyId;
        this.locationId = locationId;
    }

    public String getLocationId() {
        return locationId;
    }

    /**
     * getId and getIdentifier return the same id as getLocationId.
     */
    public String getId() {
        return locationId;
    }

    public String getIdentifier() {
        return locationId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddress1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddress2() {
        return addressLine2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    /**
     * getPostalCode and getZip both return the value stored as ZipCode.
     */
    public String getPostalCode() {
        return zipCode;
    }

    public String getZip() {
        return zipCode;
    }

    public Double getDistance() {
        return distance;
    }

    /**
     * Returns the list reference itself, or null when setHours was never called.
     */
    public ArrayList<Hours> getHours() {
        return hours;
    }

    /**
     * Replaces the location id, which toContentValues writes as LocationId.
     */
    public void setIdentifier(String locationId) {
        this.locationId = locationId;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * setPhone and setPhoneNumber write the same field.
     */
    public void setPhone(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    /**
     * setStreet1 and setStreetOne write addressLine1, the same as setAddressLine1.
     */
    public void setStreet1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setStreetOne(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    /**
     * Both street-two names write addressLine2, like setAddressLine2.
     */
    public void setStreet2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setStreetTwo(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPostalCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setZip(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * setTimeZone and setTimezone both fill the value written as TimeZoneId.
     */
    public void setTimeZone(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public void setTimezone(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setHours(ArrayList<Hours> hours) {
        this.hours = hours;
    }

    /**
     * Spinners show the location by its name.
     */
    @Override
    public String toString() {
        // Returns null when no name was set.
        return name;
    }

    /**
     * Email, fax, country, coordinates and time zone have setters but no getters; this method is
     * the only place in the class that reads them.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        DbValueHelper.putNonEmptyString(values, "PharmacyId", pharmacyId);
        DbValueHelper.putNonEmptyString(values, "LocationId", locationId);
        DbValueHelper.putNonEmptyString(values, "LocationName", name);
        DbValueHelper.putNonEmptyString(values, "PhoneNumber", phoneNumber);
        DbValueHelper.putNonEmptyString(values, "Email", email);
        DbValueHelper.putNonEmptyString(values, "Fax", fax);
        DbValueHelper.putNonEmptyString(values, "AddressLine1", addressLine1);
        DbValueHelper.putNonEmptyString(values, "AddressLine2", addressLine2);
        DbValueHelper.putNonEmptyString(values, "City", city);
        DbValueHelper.putNonEmptyString(values, "State", state);
        DbValueHelper.putNonEmptyString(values, "ZipCode", zipCode);
        DbValueHelper.putNonEmptyString(values, "Country", country);
        // Coordinates reach putDouble as boxed values, so unset ones arrive as null.
        DbValueHelper.putDouble(values, "Latitude", latitude);
        DbValueHelper.putDouble(values, "Longitude", longitude);
        DbValueHelper.putNonEmptyString(values, "TimeZoneId", timeZoneId);

        return values;
    }

    /**
     * Reads the same fifteen columns toContentValues writes; a column renamed in only one of the
     * two methods is lost on the round trip.
     */
    public Location(Cursor cursor) {
        pharmacyId = DbValueHelper.getString(cursor, "PharmacyId");
        locationId = DbValueHelper.getString(cursor, "LocationId");
        name = DbValueHelper.getString(cursor, "LocationName");
        phoneNumber = DbValueHelper.getString(cursor, "PhoneNumber");
        email = DbValueHelper.getString(cursor, "Email");
        fax = DbValueHelper.getString(cursor, "Fax");
        addressLine1 = DbValueHelper.getString(cursor, "AddressLine1");
        addressLine2 = DbValueHelper.getString(cursor, "AddressLine2");
        city = DbValueHelper.getString(cursor, "City");
        state = DbValueHelper.getString(cursor, "State");
        zipCode = DbValueHelper.getString(cursor, "ZipCode");
        country = DbValueHelper.getString(cursor, "Country");
        latitude = DbValueHelper.getDouble(cursor, "Latitude");
        longitude = DbValueHelper.getDouble(cursor, "Longitude");
        timeZoneId = DbValueHelper.getString(cursor, "TimeZoneId");
    }
}
