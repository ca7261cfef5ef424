/*
 * Posts one analytics event to the event endpoint when a bundle loads, with device data, app
 * version and the location details from EventData. BaseJsonRequest.getBody calls buildBodyArray to
 * get the JSON array, and the server's reply is ignored.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.DeviceInfo;
import com.teltarel.rxpharmacy.data.EventData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogRequest extends BaseJsonRequest<Void> {
    /**
     * When null, no body is built and the POST goes out without one.
     */
    private EventData eventData;

    public EventLogRequest(Context context, EventData eventData, ResponseListener<Void> listener) {
        super(context,
                Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url))
                        .buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("event")
                        .build()
                        .toString(),
                listener);

        this.eventData = eventData;
    }

    @Override
    protected JSONArray buildBodyArray() throws JSONException {
        // With null eventData this returns null, and getBody then sends no body and getHeaders
        // adds no Content-Type header.
        if (eventData != null) {
            // body wrapper
            JSONArray arrayJson = new JSONArray();
            JSONObject eventJson = new JSONObject();

            // event data
            eventJson.put("eventType", "didLoadBundle");
            eventJson.put("eventVersion", "1.0");

            // client data
            JSONObject clientJson = new JSONObject();
            String deviceId = DeviceInfo.getInstance().getDeviceId();
            // A null device id is sent as an empty string, so the key is always present.
            clientJson.put("deviceIdentifier", (deviceId == null ? "" : deviceId));
            clientJson.put("appVersionString", "3.9.0");
            clientJson.put("appBuildString", 20201215);
            clientJson.put("hardware", Build.DEVICE);
            clientJson.put("model", Build.MODEL);
            clientJson.put("name", Build.MANUFACTURER);
            clientJson.put("systemName", "Android");
            clientJson.put("systemVersion", Build.VERSION.SDK_INT);

            // event data
            JSONObject eventDataJson = new JSONObject();
            String locationName = eventData.getLocationName();
            locationName = (TextUtils.isEmpty(locationName) ? "" : locationName);

            String postalCode = eventData.getPostalCode();
            postalCode = (TextUtils.isEmpty(postalCode) ? "" : postalCode);

            // Branch links are reported as "Branch.io", and every other load as "postalCode".
            String loadType = eventData.isBranchLink() ? "Branch.io" : "postalCode";
            // Unix time in whole seconds, truncated: 12999 ms gives 12.
            long eventDate = System.currentTimeMillis() / 1000L;

            eventDataJson.put("packageType", "ANDR");
            eventDataJson.put("loadType", loadType);
            eventDataJson.put("locationName", locationName);
            eventDataJson.put("pharmacyId", eventData.getPharmacyId());
            eventDataJson.put("postalCode", postalCode);

            // create event wrapper
            eventJson.put("clientData", clientJson);
            eventJson.put("eventData", eventDataJson);
            eventJson.put("eventDate", eventDate);

            // add event to array
            arrayJson.put(eventJson);

            // The array always holds exactly one event object.
            return arrayJson;
        }

        return null;
    }

    /**
     * The listener always receives null, whatever the server returns.
     */
    @Override
    protected Void parseResponse(String responseStr) {
        // do nothing since no response data
        return null;
    }
}
