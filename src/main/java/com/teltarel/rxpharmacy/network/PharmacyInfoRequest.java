/*
 * Fetches a pharmacy's configuration with a GET and, inside parseResponse, writes it into the
 * local SQLite database before returning. parseResponse first checks the release block and returns
 * true at once when a forced upgrade is required, which leaves stored data untouched. Otherwise it
 * reads the required name, colors and logo and replaces the package properties in one transaction.
 * It then replaces locations, hours and promotions, and each of these logs and swallows its own
 * parse errors. It ends by saving the pharmacy record and notifying the loaders so screens reload,
 * and it returns false.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.AccountSettings;
import com.teltarel.rxpharmacy.data.Hours;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.LocationProperties;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.data.Promotion;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.LocationListLoader;
import com.teltarel.rxpharmacy.db.loader.PromotionListLoader;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A request which gets the information about a pharmacy to configure the app theme.
 *
 */
public class PharmacyInfoRequest extends BaseJsonRequest<Boolean> {

    /** Parses the color configuration for the app */
    private Integer parseColor(String pharmacyName, JSONObject json, String key) {
        // Any missing object or channel returns null for that color instead of failing the whole
        // response, so a pharmacy can lack some of its four colors.
        try {
            JSONObject colorJson = json.getJSONObject(key);

            // Alpha arrives as a fraction and is scaled to 0..255, and the int cast truncates:
            // alpha 0.5 gives 127.5, which becomes 127. Red, green and blue are used as given.
            return Color.argb((int) (colorJson.getDouble("alpha") * 0xFF) ,
                    colorJson.getInt("red"),
                    colorJson.getInt("green"),
                    colorJson.getInt("blue"));
        } catch(JSONException e) {
            // The pharmacy name goes into the log so a missing color can be traced to its
            // pharmacy.
            RemoteLogger.getInstance().logError("PharmacyInfoRequest", "No " + key + " color for: " + pharmacyName + " msg: " + e.getMessage());
            return null;
        }


    }

    /** Stores packages, i.e. account and location specific configurations */
    private void storePackages(SQLiteDatabase db, String pharmacyId, JSONObject store) throws JSONException{
        // Read before the transaction opens, so a response without a package array throws before
        // anything is deleted.
        JSONArray packages = store.getJSONArray("package");

        // Deleting and re-inserting inside one transaction means readers see either the old
        // properties or the complete new set.
        db.beginTransaction();
        try {
            // Both account-level and location-level properties for this pharmacy are cleared
            // first, so properties dropped from the server do not survive.
            PharmacyDb.deletePharmacyProperties(db, pharmacyId);
            PharmacyDb.deleteLocationProperties(db, pharmacyId);

            // A JSONException in any package propagates out of parseResponse and rolls the deletes
            // back.
            for(int i = 0; i < packages.length(); i++) {
                JSONObject pkg = packages.getJSONObject(i);
                storeProperties(db, pharmacyId, pkg);
            }
            // Reached only if every package stored without throwing. Without this call,
            // endTransaction rolls back the deletes and inserts.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Checks if this pharmacy has been marked as using a deprecated app version */
    private boolean isForcedUpgrade(String pharmacyId, JSONObject store) {
        // Defaults to false, so a missing or malformed release block never blocks the app.
        boolean forcedUpgrade = false;

        try {
            JSONObject release = store.getJSONObject("release");
            // The check is against the constant 20201215. A forcedAndroidVersionCode of 20210101
            // forces an upgrade, while 20201215 itself or a missing value does not.
            Integer forcedAndroidVersionCode = JsonUtils.getOptionalIntLogged(release, "forcedAndroidVersionCode" ,false);
            // forced when the required version code is newer than this build's
            forcedUpgrade = forcedAndroidVersionCode != null && 20201215 < forcedAndroidVersionCode;
        } catch(Exception e) {
            // Any exception here is only logged, and the method reports no forced upgrade.
            RemoteLogger.getInstance().logWarning("PharmacyInfoRequest", "Unable to parse release for : " + pharmacyId);
        }
        return forcedUpgrade;
    }

    /** Stores hours */
    private void storeHours(SQLiteDatabase db, String locationId, JSONObject location) throws JSONException {
        // Hours for the location are deleted before the new ones are read. If an entry is
        // malformed part way through, only the entries before it remain, because no transaction is
        // used here.
        PharmacyDb.deleteHours(db, locationId);
        JSONArray hoursArray = location.getJSONArray("hours");

        // Each entry stores one day and its open and close times, converted from hour and minute
        // pairs into seconds from midnight by CollectionUtils.toTimeOfDay.
        for(int i = 0; i < hoursArray.length(); i++) {
            JSONObject hours = hoursArray.getJSONObject(i);

            Hours h = new Hours(locationId);
            h.setDayOfWeek(JsonUtils.getRequiredInt(hours, "day"));
            h.setOpenSecondsFromMidnight(CollectionUtils.toTimeOfDay(JsonUtils.getRequiredInt(hours, "startHH"),
                    JsonUtils.getRequiredInt(hours, "startMM")));
            h.setCloseSecondsFromMidnight(CollectionUtils.toTimeOfDay(JsonUtils.getRequiredInt(hours, "endHH"),
                    JsonUtils.getRequiredInt(hours, "endMM")));

            PharmacyDb.insertHours(db, h);
        }
    }

    /** Parses if the entry is active */
    private boolean isActive(JSONObject entry) {
        // A missing statusId counts as 1, so entries are active unless the server sends another
        // value. For example, statusId 2 makes the entry inactive.
        int status = entry.optInt("statusId", 1);
        return status == 1;
    }

    /** Stores locations or stores for a pharmacy */
    private void storeLocations(SQLiteDatabase db, String pharmacyId, JSONObject store) {
        try {
            // If the location array is missing, the outer catch logs the problem and existing
            // locations are left as they are.
            JSONArray locations = store.getJSONArray("location");
            // Tracks whether the old locations were deleted, so deletion happens once and only
            // after the first location parses completely.
            boolean locationsCleared = false;
            for(int i = 0; i < locations.length(); i++) {
                // Declared outside the try so the skip log can name the location. It stays null
                // when the failure happens before the name is read.
                String name = null;
                try {
                    JSONObject location = locations.getJSONObject(i);

                    name = JsonUtils.getRequiredString(location, "name");
                    String locationId = JsonUtils.getRequiredString(location, "id");

                    Location l = new Location(pharmacyId, locationId);

                    // Hours are written before the remaining required fields are read. A location
                    // later skipped for a missing field still has its hours replaced.
                    storeHours(db, locationId, location);

                    l.setName(name);
                    l.setPhone(JsonUtils.getRequiredString(location, "phone"));
                    l.setEmail(JsonUtils.getStringOrDefault(location, "email", null));
                    l.setFax(JsonUtils.getStringOrDefault(location, "fax", null));

                    // Only the address under the Main key is used, and its absence skips this
                    // location.
                    JSONObject address = location.getJSONObject("address").getJSONObject("Main");

                    l.setStreet1(JsonUtils.getRequiredString(address, "street1"));
                    l.setStreet2(JsonUtils.getStringOrDefault(address, "street2", null));
                    l.setCity(JsonUtils.getRequiredString(address, "city"));
                    l.setState(JsonUtils.getRequiredString(address, "state"));
                    l.setZip(JsonUtils.getRequiredString(address, "zip"));
                    l.setCountry(JsonUtils.getRequiredString(address, "country"));
                    l.setLatitude(JsonUtils.getRequiredDouble(location, "latitude"));
                    l.setLongitude(JsonUtils.getRequiredDouble(location, "longitude"));
                    l.setTimezone(JsonUtils.getRequiredString(location, "timezone"));

                    // clear the db if we have at least one location to replace with
                    if(!locationsCleared) {
                        // If every location fails to parse, this never runs and the previously
                        // stored locations remain.
                        PharmacyDb.deleteLocations(db, pharmacyId);
                    }
                    locationsCleared = true;
                    PharmacyDb.updateLocation(db, l);
                } catch (JSONException e) {
                    // A bad location is logged and skipped, and the loop goes on with the next
                    // one.
                    RemoteLogger.getInstance().logError("PharmacyInfoRequest", "Skipped location: " + name + " msg: " + e.getMessage());
                }

            }
        } catch (JSONException e) {
            // Logged as wtf because the response has no readable location list at all.
            RemoteLogger.getInstance().logWtf("PharmacyInfoRequest", "Unable to parse locations for : " + pharmacyId);
        }
    }

    /**
     * Applies only to a group whose code is MOBL, and turns its numeric statusId into the
     * account's mobile-enabled flag.
     */
    private void applyMobileStatus(JSONObject group, AccountSettings accountSettings) {

        String code = JsonUtils.getOptionalString(group, "code");
        if(!"MOBL".equals(code)) {
            return;
        }

        // if statusId is missing, leave the setting unchanged
        Integer statusId = JsonUtils.getOptionalInt(group, "statusId");
        if(statusId == null) {
            return;
        }

        // status id 2 marks the mobile feature as enabled
        boolean mobileStatus = statusId == 2;
        // Any status other than 2 disables it. For example, statusId 1 sets mobile enabled to
        // false.
        accountSettings.setMobileEnabled(mobileStatus);
    }

    /** Stores promotions */
    private void storePromotions(SQLiteDatabase db, String pharmacyId, JSONObject store) {
        try {
            // All stored promotions are deleted before the array is read, so a response without a
            // promotion array leaves none stored.
            PharmacyDb.deletePromotions(db);
            JSONArray promotions = store.getJSONArray("promotion");

            // A JSONException on any promotion, such as a missing id, ends the loop. Promotions
            // already written are kept and the rest are dropped.
            for (int i = 0; i < promotions.length(); i++) {
                JSONObject promotionJson = promotions.getJSONObject(i);

                // Unlike the other fields, id is required and read with getString.
                String id = promotionJson.getString("id");
                Promotion promotion = new Promotion(id, pharmacyId);

                // icon image, falling back to the logo
                JSONObject fileItems = promotionJson.optJSONObject("file");
                // Stays null when there is no file object or neither image is present, and then no
                // icon URL is set.
                JSONObject iconJson = null;
                if (fileItems != null) {
                    iconJson = fileItems.optJSONObject("Icon");
                    if (iconJson == null) {
                        iconJson = fileItems.optJSONObject("Logo");
                    }
                }

                String relevantDate = JsonUtils.getStringOrDefault(promotionJson, "relevantDate", null);
                String expirationDate = JsonUtils.getStringOrDefault(promotionJson, "expirationDate", null);

                // Each date becomes epoch milliseconds, or null when it is absent or cannot be
                // parsed.
                Long relevantMs = parseDate(pharmacyId, relevantDate);
                Long expirationMs = parseDate(pharmacyId, expirationDate);

                promotion.setRelevantDate(relevantMs);
                promotion.setExpirationDate(expirationMs);

                if (iconJson != null) {
                    String url = JsonUtils.getStringOrDefault(iconJson, "publicURL", null);
                    promotion.setIconUrl(url);
                }

                String desc = JsonUtils.getStringOrDefault(promotionJson, "displayHTML", null);

                promotion.setDisplayHtml(desc);
                // Inactive promotions are still stored, with the active flag recording their
                // status.
                promotion.setActive(isActive(promotionJson));

                PharmacyDb.updatePromotion(db, promotion);
            }
        } catch (JSONException e) {
            // Logged only as a warning, so the rest of the configuration still saves.
            RemoteLogger.getInstance().logWarning("PharmacyInfoRequest", "Unable to parse promotions for : " + pharmacyId);
        }
    }

    /** Stores plans/packages, i.e. configurations specific to an account and or location. */
    private void storeProperties(SQLiteDatabase db, String pharmacyId, JSONObject pkg) throws JSONException {
        // A package without a properties array throws, which rolls back the whole package
        // transaction in storePackages.
        JSONArray props =  pkg.getJSONArray("properties");

        // Collects the settings for each location id, so several property entries for the same
        // location merge into one record.
        Map<String, LocationProperties> locationProps = new HashMap<>();
        // A new settings object is built for each package, and each package writes its own record.
        AccountSettings accountSettings = new AccountSettings(pharmacyId);

        // The mobile and inbox flags come from the package group itself, not from its property
        // entries.
        applyMobileStatus(pkg, accountSettings);
        applyInboxStatus(pkg, accountSettings);

        for (int i = 0; i < props.length(); i++) {
            JSONObject p = props.getJSONObject(i);

            String locationId = JsonUtils.getStringOrDefault(p, "locationId", null);

            // top level properties
            if (TextUtils.isEmpty(locationId)) {

                // Account-level values are set only when present and non-empty, so an entry that
                // lacks a key does not clear a value set by an earlier entry.
                String couponUrl = JsonUtils.getStringOrDefault(p, "couponUrl", null);
                if (!TextUtils.isEmpty(couponUrl)) {
                    accountSettings.setCouponUrl(couponUrl);
                }

                // A null default tells an absent flag apart from false, so only flags the server
                // sent are applied.
                Boolean phoneOnboarding = JsonUtils.getOptionalBoolean(p, "phoneOnboarding", null);
                if (phoneOnboarding != null) {
                    accountSettings.setPhoneOnboarding(phoneOnboarding);
                }
            }
            // location level properties
            else {
                // Reuses the record started by an earlier entry for the same location, so later
                // flags add to it.
                LocationProperties locationProp = locationProps.get(locationId);
                if (locationProp == null) {
                    locationProp = new LocationProperties(pharmacyId, locationId);
                }

                // Every location flag follows the same rule: a null read means the key was absent,
                // and the record keeps its current value.
                Boolean canUseScanning = JsonUtils.getOptionalBoolean(p, "enableScanning", null);
                if (canUseScanning != null) {
                    locationProp.setScanningEnabled(canUseScanning);
                }

                String scanLayout = JsonUtils.getStringOrDefault(p, "scanMap", null);
                if (!TextUtils.isEmpty(scanLayout)) {
                    locationProp.setScanMap(scanLayout);
                }

                Boolean firstnameRequired = JsonUtils.getOptionalBoolean(p, "firstnameRequired", null);
                if (firstnameRequired != null) {
                    locationProp.setFirstNameRequired(firstnameRequired);
                }

                Boolean deliveryOptions = JsonUtils.getOptionalBoolean(p, "allowsDeliveryOption", null);
                if (deliveryOptions != null) {
                    locationProp.setAllowsDeliveryOption(deliveryOptions);
                }

                Boolean deliveryDetails = JsonUtils.getOptionalBoolean(p, "allowsDeliveryDetails", null);
                if (deliveryDetails != null) {
                    locationProp.setAllowsDeliveryDetails(deliveryDetails);
                }

                Boolean mail = JsonUtils.getOptionalBoolean(p, "allowsMailOption", null);
                if (mail != null) {
                    locationProp.setAllowsMailOption(mail);
                }

                Boolean pickup = JsonUtils.getOptionalBoolean(p, "allowsPickupOption", null);
                if (pickup != null) {
                    locationProp.setAllowsPickupOption(pickup);
                }

                Boolean kiosk = JsonUtils.getOptionalBoolean(p, "allowsKioskOption", null);
                if (kiosk != null) {
                    locationProp.setAllowsKioskOption(kiosk);
                }

                Boolean curbside = JsonUtils.getOptionalBoolean(p, "allowsCurbsideOption", null);
                if (curbside != null) {
                    locationProp.setAllowsCurbsideOption(curbside);
                }

                Boolean comments = JsonUtils.getOptionalBoolean(p, "allowsComments", null);
                if (comments != null) {
                    locationProp.setAllowsComments(comments);
                }

                // The character limit is applied only when the read gives a value.
                Integer maxChar = JsonUtils.getOptionalIntLogged(p, "commentCharLimit", false);
                if (maxChar != null) {
                    locationProp.setCommentCharLimit(maxChar);
                }

                Boolean inboxEnabled = JsonUtils.getOptionalBoolean(p, "InboxEnabled", null);
                if (inboxEnabled != null) {
                    locationProp.setInboxEnabled(inboxEnabled);
                }

                Boolean patientIniatedConversations = JsonUtils.getOptionalBoolean(p, "PatientInitiatedConversationsEnabled", null);
                if (patientIniatedConversations != null) {
                    locationProp.setPatientInitiatedConversationsEnabled(patientIniatedConversations);
                }

                // add properties to the map of all location properties
                locationProps.put(locationId, locationProp);
            }
        }

        // Written after all entries are merged, so each location gets one update with its combined
        // flags.
        PharmacyDb.updatePharmacyProperties(db, accountSettings);
        for(LocationProperties l : locationProps.values()) {
            PharmacyDb.updateLocationProperties(db, l);
        }
    }

    /** Applies the inbox status of an INBX group */
    private void applyInboxStatus(JSONObject group, AccountSettings accountSettings) {
        // Applies only to a group whose code is INBX.
        String code = JsonUtils.getOptionalString(group, "code");
        if(!"INBX".equals(code)) {
            return;
        }

        // Here statusId is read as a boolean, and the inbox setting changes only when that read
        // gives a value.
        Boolean inboxEnabled = JsonUtils.getOptionalBoolean(group, "statusId", null);
        if(inboxEnabled != null) {
            accountSettings.setInboxEnabled(inboxEnabled);
        }
    }

    /** Parses a lenient date. */
    private Long parseDate(String pharmacyId, String date) {
         // Null is returned for an empty or missing date and for one that cannot be parsed.
         Long ms = null;

        if (!TextUtils.isEmpty(date)) {
            try {
                // A new formatter is made on each call. The text is read as year-month-day, a
                // literal T, then hours, minutes and seconds, in UTC.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                // DateFormat.parse(String) reads from the start and ignores trailing text, so
                // fractional seconds or a zone suffix after the seconds are ignored.
                Date out = formatter.parse(date);
                ms = out.getTime();
            } catch (ParseException e) {
                // An unparseable date is logged with the pharmacy id and the raw text, and null is
                // returned.
                RemoteLogger.getInstance().logError("PharmacyInfoRequest", "Unable to parse time for : " + pharmacyId + " time: " + date);
            }
        }
        return ms;
    }

    public PharmacyInfoRequest(Context context, String pharmacyId, ResponseListener<Boolean> listener) {
        // The pharmacy id becomes its own path segment after config, so the URL has the form
        // base/version/config/id.
        super(context, Method.GET, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("config")
                .appendPath(pharmacyId)
                .build().toString(), listener);
    }

    @Override
    protected boolean shouldCacheResponse() {
        // Responses are cached, so a repeated request for the same pharmacy can be served from the
        // cache.
        return true;
    }

    @Override
    protected Boolean parseResponse(String data) throws JSONException {
        JSONObject response = new JSONObject(data);

        // The id from the response is used for all stored rows, rather than the id passed to the
        // constructor.
        String pharmacyId = JsonUtils.getRequiredString(response, "id");
        // A forced upgrade returns true before the database is opened, so the stored configuration
        // stays as it was.
        boolean forcedUpgrade = isForcedUpgrade(pharmacyId, response);
        if (forcedUpgrade) {
            return forcedUpgrade;
        }
        // Name, colors and logo are required and are read before any store call, so if one is
        // missing, the JSONException is thrown before anything is written.
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        String name = JsonUtils.getRequiredString(response, "name");

        PharmacyInfo pharmacy = new PharmacyInfo(pharmacyId);
        pharmacy.setName(name);

        // The color object itself is required, while each of the four colors may be missing.
        JSONObject colors = response.getJSONObject("color");
        pharmacy.setPrimaryColor(parseColor(name, colors, "Primary"));
        pharmacy.setSecondaryColor(parseColor(name, colors, "Secondary"));
        pharmacy.setFocusColor(parseColor(name, colors, "Focus"));
        pharmacy.setTitleColor(parseColor(name, colors, "Title"));

        // The file object and its Logo entry are required, but the logo's publicURL may be null.
        JSONObject display = response.getJSONObject("file");
        JSONObject logo = display.getJSONObject("Logo");
        pharmacy.setLogoUrl(JsonUtils.getStringOrDefault(logo, "publicURL", null));

        // Packages go first and are the only step that can fail the response. Locations and
        // promotions catch their own errors.
        storePackages(db, pharmacyId, response);
        storeLocations(db, pharmacyId, response);
        storePromotions(db, pharmacyId, response);

        // The pharmacy record is saved after its packages, locations and promotions have been
        // stored.
        PharmacyDb.savePharmacyForced(context, db, pharmacy);

        // Loaders are notified only after all writes, so screens reload against the finished data.
        RxDataLoader.refreshAll(context);
        LocationListLoader.notifyLocationListChanged(context);
        PromotionListLoader.notifyPromotionListChanged(context);

        // Always false at this point, because the true case returned earlier.
        return forcedUpgrade;
    }
}
