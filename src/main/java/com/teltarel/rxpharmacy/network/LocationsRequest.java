/*
 * Fetches pharmacy locations near a postal code with a GET and turns the JSON array reply into a
 * list of PharmacyLocation items, each pairing a Location with a PharmacyInfo. The constructor
 * builds the URL from the service base and API version resources. parseResponse reads each entry
 * on its own, so an entry missing a required field is logged and dropped while the rest are kept.
 * Missing coordinates or time zone do not drop an entry; they only produce a remote warning.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.data.PharmacyLocation;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsRequest extends BaseJsonRequest<ArrayList<PharmacyLocation>> {

    public LocationsRequest(Context context, String postalCode,
                            BaseJsonRequest.ResponseListener<ArrayList<PharmacyLocation>> responseListener) {
        // The URL is base/version/locations?postalCode=..., and Uri.Builder encodes the postal
        // code as a query value.
        super(context,
                Method.GET,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("locations")
                        .appendQueryParameter("postalCode", postalCode)
                        .build().toString(), responseListener);
    }

    @Override
    protected ArrayList<PharmacyLocation> parseResponse(String json) throws JSONException {
        ArrayList<PharmacyLocation> results = new ArrayList<>();
        // A reply that is not a JSON array throws here, outside the per-entry try, so the whole
        // parse fails instead of returning a partial list.
        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0; i < jsonArray.length(); i++) {
            // name and pharmacyId live outside the try so the catch can put them in the skip
            // message. Example: an entry with name X and pharmacyId 7 but no phone logs "Skipped
            // location: X pharmacyId: 7 msg: phone cannot be null". A failure before they are read
            // leaves them null in the message.
            String name = null;
            String pharmacyId = null;
            try {
                // getJSONObject throws if the element is not an object; the catch below then skips
                // only this entry.
                JSONObject jItem = jsonArray.getJSONObject(i);
                PharmacyLocation item = new PharmacyLocation();
                PharmacyInfo pharmacyInfo = new PharmacyInfo();

                // Required checks
                name = JsonUtils.getRequiredString(jItem, "name");
                pharmacyId = JsonUtils.getRequiredString(jItem, "pharmacyId");
                String identifier = JsonUtils.getRequiredString(jItem, "identifier");
                // One identifier value serves as the Location's identifier and as the
                // PharmacyInfo's default location id.
                Location location = new Location(pharmacyId, identifier);
                pharmacyInfo.setPharmacyId(pharmacyId);
                pharmacyInfo.setPharmacyName(JsonUtils.getRequiredString(jItem, "pharmacy"));
                pharmacyInfo.setDefaultLocationId(identifier);
                location.setIdentifier(identifier);
                location.setName(name);
                location.setPhone(JsonUtils.getRequiredString(jItem, "phone"));
                location.setEmail(JsonUtils.getRequiredString(jItem, "email"));
                location.setFax(JsonUtils.getRequiredString(jItem, "fax"));
                location.setAddressLine1(JsonUtils.getRequiredString(jItem, "address1"));

                // getOptionalString returns "" for an absent or null key, so address2 and country
                // are never null.
                location.setAddressLine2(JsonUtils.getOptionalString(jItem, "address2"));
                location.setCity(JsonUtils.getRequiredString(jItem, "city"));
                location.setState(JsonUtils.getRequiredString(jItem, "state"));
                location.setPostalCode(JsonUtils.getRequiredString(jItem, "postalCode"));
                location.setCountry(JsonUtils.getOptionalString(jItem, "country"));

                // These optional doubles are null when absent, null or unparseable, and are stored
                // on the location as they are.
                Double distance = JsonUtils.getOptionalDouble(jItem, "distance");
                Double latitude = JsonUtils.getOptionalDouble(jItem, "latitude");
                Double longitude = JsonUtils.getOptionalDouble(jItem, "longitude");
                String timeZone = JsonUtils.getOptionalString(jItem, "timeZone");
                location.setDistance(distance);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setTimeZone(timeZone);
                // Report locations with null latitudes, longitudes, or time zones
                if (latitude == null) {
                    RemoteLogger.getInstance().logWarning("LocationsRequest", "Latitude missing for " + name + " pharmacyId: " + pharmacyId);
                } else if (longitude == null) {
                    RemoteLogger.getInstance().logWarning("LocationsRequest", "Longitude missing for " + name + " pharmacyId: " + pharmacyId);
                }
                // isEmpty catches the "" that getOptionalString returns for an absent or null time
                // zone.
                if (TextUtils.isEmpty(timeZone)) {
                    RemoteLogger.getInstance().logWarning("LocationsRequest", "Time zone missing for " + name + " pharmacyId: " + pharmacyId);
                }

                item.setLocation(location);
                item.setPharmacyInfo(pharmacyInfo);
                // The item is added only after every required read has succeeded, so a failed
                // entry leaves results untouched.
                results.add(item);
            } catch (JSONException e) {
                RemoteLogger.getInstance().logError("LocationsRequest",
                        "Skipped location: " + name + " pharmacyId: " + pharmacyId + " msg: " + e.getMessage());
            }
        }
        return results;
    }

    @Override
    protected boolean shouldCacheResponse() {
        // Tells the base class that this response may be cached.
        return true;
    }
}
