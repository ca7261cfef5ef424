package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Process-wide device details: a random id kept across launches, and the times of the last
 * pharmacy view and event log.
 */
public class DeviceInfo {

    private static final String DEVICE_PREFS = "PocketRxDeviceInfo";
    private static final String DEVICE_ID = "DeviceId";
    private static final String LAST_PHARMACY_VIEW_TIMESTAMP = "LastPharmacyViewTimestamp";
    private static final String LAST_EVENT_LOGGED_TIMESTAMP = "LastEventLoggedTimestamp";

    /**
     * Created lazily under getInstance's lock. The fields themselves are not synchronized.
     */
    private static DeviceInfo instance;

    private String deviceId;

    private DeviceInfo() {}

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }

        return instance;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The id is created on the first launch and read back on later ones.
     */
    public void init(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // A null default tells the first launch apart from later ones.
        deviceId = preferences.getString(DEVICE_ID, null);

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes in the background; the field already holds the id, so it can be used at
            // once.
            preferences.edit().putString(DEVICE_ID, deviceId).apply();
        }
    }

    /**
     * Null until init has run.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void recordPharmacyView(Context context) {
        // Milliseconds since the epoch. Each call overwrites the previous time.
        getPreferences(context).edit().putLong(LAST_PHARMACY_VIEW_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    public void recordEventLogged(Context context) {
        getPreferences(context).edit().putLong(LAST_EVENT_LOGGED_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    /**
     * The app has no location permission, so there are no updates to start.
     */
    public void startLocationUpdates(Context context) {
    }
}
