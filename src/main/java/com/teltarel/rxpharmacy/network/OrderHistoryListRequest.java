/*
 * Fetches every order for one account with a GET on refill/order_history and fully resyncs the
 * stored order history for that account. parseResponse expects a top-level JSON array and deletes
 * the account's existing orders. It then parses each element with parseOrder, turns it into an
 * Order through OrderHistoryUtils and saves it. Both order history loaders are notified at the
 * end. Like the detail request it uses the account-only UserAuthRequest constructor, so no body is
 * sent.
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

/**
 * Full sync of the order list for one account with GET.
 */
public class OrderHistoryListRequest extends UserAuthRequest {
    private final Account account;

    public OrderHistoryListRequest(Activity activity, Account account, ResponseListener<Void> adapter) {
        super(activity, Method.GET, account, adapter);
        this.account = account;
    }

    /**
     * Builds the list form of an order: unlike the detail request it sets no order total and no
     * delivery address. Any JSONException is logged and null is returned instead of throwing, so
     * the caller goes on to call buildOrder with the result.
     */
    private Prescription parseOrder(JSONObject responseObject) {
        try {
            Prescription prescription = new Prescription();
            prescription.setName(JsonUtils.getRequiredString(responseObject, "order_id"));
            JSONArray rawSections = responseObject.getJSONArray("profiles");
            prescription.setSections(OrderHistoryUtils.parseProfiles(prescription.getName(), rawSections));

            prescription.setQuantity(JsonUtils.getOptionalInt(responseObject, "order_status_code"));
            prescription.setNote(JsonUtils.getOptionalString(responseObject, "order_status_description"));
            prescription.setTitle(JsonUtils.getRequiredString(responseObject, "created_date"));
            prescription.setFillDate(JsonUtils.getRequiredString(responseObject, "updated_date"));

            String id = JsonUtils.getRequiredString(responseObject, "pharmacy_id");
            prescription.setPharmacyId(id);

            prescription.setStatus(JsonUtils.getRequiredString(responseObject, "pharmacy_name"));
            prescription.setRefillsText(JsonUtils.getOptionalString(responseObject, "delivery_method"));

            JSONObject loc = responseObject.optJSONObject("pharmacy_address");
            if (loc != null) {
                prescription.setPharmacy(OrderHistoryUtils.parseLocation(id, loc));
            }
            return prescription;
        } catch (JSONException e) {
            RemoteLogger.getInstance().logError("OrderHistoryRequest", "Cannot parse OrderHistory");
        }
        return null;
    }

    @Override
    protected Void parseResponse(String responseString) throws JSONException {
        // A body that is not a JSON array throws here, before the delete, so existing history
        // survives a malformed reply.
        JSONArray responseArray = new JSONArray(responseString);
        // Handle full-sync of order history
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // Deleting first makes the table mirror the response: orders the server no longer returns
        // disappear, and an empty array leaves the account with no history.
        OrderHistoryDb.deleteOrderHistory(db, account);
        for (int i = 0; i < responseArray.length(); ++i) {
            try {
                // Only a failure here or inside buildOrder reaches the catch below; the log names
                // the array index, and the remaining orders are still processed.
                JSONObject responseObject = responseArray.getJSONObject(i);
                Order order = OrderHistoryUtils.buildOrder(responseObject, parseOrder(responseObject), account);
                if (order != null) {
                    OrderHistoryDb.saveOrderHistory(db, order);
                }
            } catch (JSONException e) {
                // skip this order history
                RemoteLogger.getInstance().logError("OrderHistoryRequest", "Skipped OrderHistory from Json Object With Index: " + i);
            }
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
                .build().toString();
    }

    @Override
    protected boolean shouldCacheResponse() {
        return true;
    }
}
