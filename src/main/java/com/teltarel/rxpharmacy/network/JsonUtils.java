package com.teltarel.rxpharmacy.network;

import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Returns the value associated with the key as a boolean. Throws JSONException if the value
     * is null or the key is not found. For cases where it is acceptable for the boolean to
     * be optional, use getOptionalBoolean.
     */
    public static boolean getRequiredBoolean(JSONObject jObject, String key) throws JSONException {
        // JSONObject.isNull is true both for an absent key and for JSON null, so one check rejects
        // both before the typed getter runs.
        if (jObject.isNull(key)) {
            throw new JSONException(key + " cannot be null");
        }
        // getBoolean still throws JSONException when the value is present but not a boolean or a
        // "true"/"false" string.
        return jObject.getBoolean(key);
    }

    /**
     * Returns the value associated with the key as a double. Throws JSONException if the value
     * is null or the key is not found. For cases where it is acceptable for the double to
     * be optional, use getOptionalDouble.
     */
    public static double getRequiredDouble(JSONObject jObject, String key) throws JSONException {
        if (jObject.isNull(key)) {
            throw new JSONException(key + " cannot be null");
        }
        return jObject.getDouble(key);
    }

    /**
     * Returns the value associated with the key as a integer. Throws JSONException if the value
     * is null or the key is not found. For cases where it is acceptable for the integer to be
     * optional, use getOptionalInt.
     */
    public static int getRequiredInt(JSONObject jObject, String key) throws JSONException {
        if (jObject.isNull(key)) {
            throw new JSONException(key + " cannot be null");
        }
        return jObject.getInt(key);
    }


    /**
     * Returns the value associated with the key as a boolean. If the key is not found or
     * the value is null, the default is returned. Same method as optBoolean in
     * JSONObject except also checking for null.
     */
    public static boolean getBooleanOrDefault(JSONObject jObject, String key, boolean defValue) {
        // optBoolean alone would coerce JSON null through its fallback; checking isNull first
        // makes null always yield defValue.
        if (jObject.isNull(key)) {
            return defValue;
        }
        return jObject.optBoolean(key, defValue);
    }

    /**
     * Returns the value associated with the key as a Boolean, read as an integer: 1 is
     * converted to true and any other integer value to false. If the key is not found, the
     * value is null, it cannot be read as an integer, or it is -1, the default is returned.
     */
    public static Boolean getOptionalBoolean(JSONObject jObject, String key, Boolean defValue) {
        if (jObject.isNull(key)) {
            return defValue;
        }
        // -1 serves as the "unreadable" marker, so a genuine -1 in the JSON also returns defValue
        // rather than false. For example 1 gives true, 0 or 2 give false.
        int result = jObject.optInt(key, -1);
        if (result == -1) {
            return defValue;
        }
        if (result == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the value associated with the key as a Double. If the key doesn't exist, its
     * value is null, or the conversion fails, then null is returned.
     */
    public static Double getOptionalDouble(JSONObject jObject, String key) {
        if (jObject.isNull(key)) {
            return null;
        }
        Double paramValue = null;
        try {
            paramValue = jObject.getDouble(key);
        } catch (JSONException e) {
            // Do nothing on error, return null
        }
        return paramValue;
    }

    /**
     * Returns the value associated with the key as an Integer. Allowed types are Integer, Long,
     * Double, BigInteger, BigDecimal, and String. If the key doesn't exist, its value is null,
     * or the conversion fails, then null is returned.
     */
    public static Integer getOptionalInt(JSONObject jObject, String key) {
        return getOptionalIntLogged(jObject, key, true);
    }

    /**
     * Same as getOptionalInt, but toLog false suppresses the remote error when a present value
     * cannot be read as an int.
     */
    public static Integer getOptionalIntLogged(JSONObject jObject, String key, boolean toLog) {
        if (jObject.isNull(key)) {
            return null;
        }
        Integer paramValue = null;
        try {
            paramValue = jObject.getInt(key);
        } catch (JSONException e) {
            if (toLog) {
                RemoteLogger.getInstance().logError("JsonUtils", "Unable to parse " + key);
            }
        }
        return paramValue;
    }

    public static JSONObject getOptionalJsonObject(JSONObject jObject, String key) {
        if (jObject.isNull(key)) {
            return null;
        }
        return jObject.optJSONObject(key);
    }

    public static String getOptionalString(JSONObject jsonObject, String key) {
        // Absent or null keys give an empty string rather than null, so callers can test with
        // TextUtils.isEmpty.
        if (jsonObject.isNull(key)) {
            return "";
        }
        return jsonObject.optString(key);
    }

    /**
     * Returns the value associated with the key as a String. If the key is not found or
     * the value is null, the default is returned. Same method as optString in
     * JSONObject except also checking for null.
     */
    public static String getStringOrDefault(JSONObject jObject, String key, String defValue) {
        if (jObject.isNull(key)) {
            return defValue;
        }
        return jObject.optString(key, defValue);
    }

    public static String getRequiredString(JSONObject jsonObject, String key)
            throws JSONException {
        // Unlike the optional variants, a missing or null key throws here, which lets callers skip
        // the whole record.
        if (jsonObject.isNull(key)) {
            throw new JSONException(key + " cannot be null");
        }
        return jsonObject.getString(key);
    }
}
