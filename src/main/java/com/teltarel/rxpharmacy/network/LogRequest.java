/*
 * Sends one log message to the service's log endpoint as a POST. buildBody maps the numeric level
 * to a name, adds fixed build fields and the app name, and attaches the pharmacy id and name that
 * RemoteLogger holds, but only when they are non-empty. parseResponse treats a reply without a
 * true success flag as a failure.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class LogRequest extends BaseJsonRequest<Void> {

    private int logLevel;
    private String message;

    public LogRequest(Context context, int logLevel, String message, BaseJsonRequest.ResponseListener<Void> responseListener) {
        super(context, Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("log")
                        .build().toString(), responseListener);
        this.logLevel = logLevel;
        this.message = message;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        String logLevelString;
        // Levels 0 to 3 map to Info, Warn, Error and Critical. Any other value, such as -1 or 4,
        // becomes "Debug".
        switch(logLevel) {
            case 0:
                logLevelString = "Info";
                break;
            case 1:
                logLevelString = "Warn";
                break;
            case 2:
                logLevelString = "Error";
                break;
            case 3:
                logLevelString = "Critical";
                break;
            default:
                logLevelString = "Debug";
        }

        jsonObject.put("logLevel", logLevelString);
        jsonObject.put("message", message);
        jsonObject.put("buildFlavor", "medicap");
        jsonObject.put("buildType", "release");
        jsonObject.put("appName", context.getString(R.string.app_name));
        jsonObject.put("appPackageName", "com.teltarel.medicap");

        // The pharmacy fields are read from the RemoteLogger singleton when the body is built.
        // Each is left out when it is null or "".
        String pharmacyId = RemoteLogger.getInstance().getPharmacyId();
        String pharmacyName = RemoteLogger.getInstance().getPharmacyName();
        if (!TextUtils.isEmpty(pharmacyId)) {
            jsonObject.put("pharmacyId", pharmacyId);
        }
        if (!TextUtils.isEmpty(pharmacyName)) {
            jsonObject.put("pharmacyName", pharmacyName);
        }
        return jsonObject;
    }

    @Override
    protected Void parseResponse(String json) throws RxNetworkException, JSONException {
        JSONObject jObject = new JSONObject(json);
        // An absent or null success throws JSONException from getRequiredBoolean, and an explicit
        // false throws RxNetworkException.
        if (!JsonUtils.getRequiredBoolean(jObject, "success")) {
            throw new RxNetworkException("Logging unsuccessful");
        }
        return null;
    }

}
