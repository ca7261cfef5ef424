/*
 * Fetches one order by id with a GET on refill/order_history/{orderId} and stores it in the order
 * history table for the account. The constructor passes no credentials to UserAuthRequest, so no
 * body is sent, and getUrl replaces the base user URL. parseResponse fills a Prescription from the
 * JSON, has OrderHistoryUtils turn it into an Order, saves it and then notifies both order history
 * loaders.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.db.OrderHistoryDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.OrderHistoryDetailsLoader;
import com.teltarel.rxpharmacy.db.loader.OrderHistoryLoader;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Order;
import com.teltarel.rxpharmacy.data.Prescription;
import com.teltarel.rxpharmacy.orderhistory.OrderHistoryUtils;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryDetailRequest extends UserAuthRequest {

    private final Account account;
    private final String orderId;

    public OrderHistoryDetailRequest(Activity activity, Account account, String orderId, ResponseListener<Void> adapter) {
        super(activity, Method.GET, account, adapter);
        this.account = account;
        this.orderId = orderId;
    }

    /**
     * Order fields are carried in Prescription setters: order id as name, delivery method as
     * refills text, pharmacy name as status, status code as quantity, total as amount, status
     * description as note, created date as title and updated date as fill date. A missing required
     * key throws JSONException, leaving the prescription half filled.
     */
    private void fillOrderDetails(JSONObject responseObject, Prescription prescription) throws JSONException {
        prescription.setName(JsonUtils.getRequiredString(responseObject, "order_id"));
        JSONArray rawSections = responseObject.getJSONArray("profiles");
        prescription.setSections(OrderHistoryUtils.parseProfiles(prescription.getName(), rawSections));
        prescription.setRefillsText(JsonUtils.getOptionalString(responseObject, "delivery_method"));
        prescription.setStatus(JsonUtils.getRequiredString(responseObject, "pharmacy_name"));

        String pharmacyId = JsonUtils.getRequiredString(responseObject, "pharmacy_id");
        prescription.setPharmacyId(pharmacyId);

        // Both addresses are optional and are parsed with the pharmacy id, so absent objects
        // simply leave these fields unset.
        JSONObject loc = responseObject.optJSONObject("pharmacy_address");
        if (loc != null) {
            prescription.setPharmacy(OrderHistoryUtils.parseLocation(pharmacyId, loc));
        }

        loc = responseObject.optJSONObject("delivery_address");
        if (loc != null) {
            prescription.setDeliveryAddress(OrderHistoryUtils.parseLocation(pharmacyId, loc));
        }

        prescription.setQuantity(JsonUtils.getOptionalInt(responseObject, "order_status_code"));
        prescription.setAmount(JsonUtils.getOptionalDouble(responseObject, "order_total"));
        prescription.setNote(JsonUtils.getOptionalString(responseObject, "order_status_description"));
        prescription.setTitle(JsonUtils.getRequiredString(responseObject, "created_date"));
        prescription.setFillDate(JsonUtils.getRequiredString(responseObject, "updated_date"));
    }

    @Override
    protected Void parseResponse(String responseString) throws JSONException {
        // Parsed outside the try, so a body that is not a JSON object throws to the caller and no
        // loader is notified.
        JSONObject responseObject = new JSONObject(responseString);

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            Prescription prescription = new Prescription();
            fillOrderDetails(responseObject, prescription);
            Order order = OrderHistoryUtils.buildOrder(responseObject, prescription, account);
            if (order != null) {
                OrderHistoryDb.saveOrderHistory(db, order);
            }
        } catch (JSONException e) {
            // A parse failure here is logged and swallowed: nothing is saved, but the loaders
            // below are still notified and the request completes normally.
            RemoteLogger.getInstance().logError("OrderHistoryRequest", "Cannot process OrderHistory details from Json Object");
        }

        // Notify loaders that underlying data has changed
        OrderHistoryLoader.notifyOrderHistoryChanged(context);
        OrderHistoryDetailsLoader.notifyOrderHistoryDetailsChanged(context);
        return null;
    }

    @Override
    public String getUrl() {
        return Uri.parse(context.getString(R.string.rx_webservice_url))
                .buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("refill")
                .appendPath("order_history")
                .appendPath(orderId)
                .build().toString();
    }

    @Override
    protected boolean shouldCacheResponse() {
        return true;
    }
}
