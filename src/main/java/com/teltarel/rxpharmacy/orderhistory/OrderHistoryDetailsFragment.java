/*
 * Shows one order's details. onCreate reads the order id from the hosting activity's intent. Once
 * the activity exists, two loaders start: one loads the account and, when it arrives, sends a
 * network request for that order's details; the other loads the stored order and binds it into the
 * views cached in onCreateView. The request listener only toggles the progress snackbar and shows
 * errors, so the order loader's callback is the only path to bindOrder. The progress snackbar also
 * marks a request in flight, which keeps refreshes from overlapping.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.DeliveryTypes;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.Order;
import com.teltarel.rxpharmacy.data.Prescription;
import com.teltarel.rxpharmacy.db.loader.OrderHistoryDetailsLoader;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.OrderHistoryDetailRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.google.android.material.snackbar.Snackbar;

public class OrderHistoryDetailsFragment extends Fragment {
    /**
     * Last account delivered by the account loader; null until the first delivery.
     */
    private Account account;
    /**
     * Read from the intent in onCreate and may be null, in which case refreshOrder sends nothing.
     */
    private String orderId;
    /**
     * Kept between calls so showProgress acts on the same snackbar each time, and checked by
     * refreshOrder to see whether a request is still out.
     */
    private Snackbar progressSnackbar;
    /**
     * Set in onAttach, so every method that reads it must run after the fragment is attached.
     */
    private Context appContext;
    private TextView orderedDateText;
    private TextView deliveryPhoneText;
    private TextView orderTotalText;
    private TextView orderStatusText;
    private TextView orderStatusDetailsText;
    private LinearLayout orderItemsLayout;
    private LinearLayout deliveryMethodLayout;
    private TextView deliveryLocationText;
    private TextView deliveryAddress1Text;
    private TextView deliveryAddress2Text;
    private TextView deliveryCityStateZipText;
    private LinearLayout addressNotAvailableLayout;
    private TextView addressNotFoundDeliveryTypeText;

    /**
     * Delegates to SnackbarUtils, anchored to the items layout, and stores whatever it returns so
     * the next call acts on that same snackbar.
     */
    private void showProgress(boolean visible) {
        progressSnackbar = SnackbarUtils.updateProgressSnackbar(getActivity(),
                orderItemsLayout,
                R.string.updating,
                progressSnackbar,
                visible);
    }

    // Delivery methods: 0 pick up, 1 and 2 delivery, 3 kiosk, 4 curbside
    private Location getDeliveryInfo(Order order) {
        // Picks the address that describes where the order goes. Pickup, kiosk and curbside
        // resolve to the pharmacy address; delivery and mail resolve to the delivery address. A
        // missing or unknown method gives null, which bindDeliveryInfo treats as no address.
        if (order.deliveryMethodId == null) {
            return null;
        }

        switch (order.deliveryMethodId) {
            case DeliveryTypes.PICKUP:
                return order.pharmacyAddress;
            case DeliveryTypes.DELIVERY:
            case DeliveryTypes.MAIL:
                return order.deliveryAddress;
            case DeliveryTypes.KIOSK:
                return order.pharmacyAddress;
            case DeliveryTypes.CURBSIDE:
                return order.pharmacyAddress;
            default:
                return null;
        }
    }

    /**
     * Label for the not-available block. An unset or unknown method yields an empty string, so the
     * label shows blank.
     */
    private String getDeliveryMethodText(Order order) {
        if (order.deliveryMethodId == null) {
            return "";
        }

        switch (order.deliveryMethodId) {
            case DeliveryTypes.PICKUP:
                return appContext.getString(R.string.order_summary_delivery_address_not_provided_pick_up);
            case DeliveryTypes.DELIVERY:
            case DeliveryTypes.MAIL:
                return appContext.getString(R.string.order_summary_delivery_address_not_provided_delivery);
            case DeliveryTypes.KIOSK:
                return appContext.getString(R.string.kiosk);
            case DeliveryTypes.CURBSIDE:
                return appContext.getString(R.string.curbside);
            default:
                return "";
        }
    }

    /**
     * Hides a field whose text is empty or the literal "null", so the word null is never
     * displayed.
     */
    private int getTextVisibility(String str) {
        if (TextUtils.isEmpty(str)) {
            return View.GONE;
        } else if (str.equals("null")) {
            return View.GONE;
        }

        return View.VISIBLE;
    }

    /**
     * Returns null when the fragment has no activity yet or the activity has no intent. The extra
     * key matches the one OrderHistoryViewHolder puts when it opens this screen.
     */
    private String getOrderIdFromIntent() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        Intent intent = activity.getIntent();
        if (intent != null) {
            return intent.getStringExtra("OrderHistoryIdIntent");
        }

        return null;
    }

    /**
     * Caches the views from the inflated layout. bindOrder and showProgress depend on these
     * fields, and the loaders that call bindOrder only start later, in onActivityCreated.
     */
    private void bindViews(View view) {
        orderedDateText = view.findViewById(R.id.orderedDate);
        deliveryPhoneText = view.findViewById(R.id.orderDeliveryPhoneNumber);
        orderTotalText = view.findViewById(R.id.orderTotal);
        orderStatusText = view.findViewById(R.id.orderStatus);
        orderStatusDetailsText = view.findViewById(R.id.orderStatusDetails);
        orderItemsLayout = view.findViewById(R.id.orderItemsLinearLayout);
        deliveryMethodLayout = view.findViewById(R.id.orderDeliveryMethodLinearLayout);
        deliveryLocationText = view.findViewById(R.id.orderDeliveryLocation);
        deliveryAddress1Text = view.findViewById(R.id.orderDeliveryLocationAddress1);
        deliveryAddress2Text = view.findViewById(R.id.orderDeliveryLocationAddress2);
        deliveryCityStateZipText = view.findViewById(R.id.orderDeliveryLocationCityStateZip);
        addressNotAvailableLayout = view.findViewById(R.id.addressNotAvailableLinearLayout);
        addressNotFoundDeliveryTypeText = view.findViewById(R.id.addressNotFoundDeliveryType);
    }

    /**
     * Sends one details request for the order. It returns early when there is no account, no order
     * id or no activity. It also returns while the progress snackbar is shown or queued, which
     * serves as the sign that a request is still out.
     */
    private void refreshOrder(final Account account, final String orderId) {
        if (account == null || TextUtils.isEmpty(orderId)) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (progressSnackbar != null && progressSnackbar.isShownOrQueued()) {
            return;
        }

        // Progress is shown before the request is queued, so a second call arriving before the
        // response sees the snackbar and stops at the check above.
        showProgress(true);
        // Both outcomes hide progress, which also lets the next refresh through. The error case
        // adds an error snackbar on the captured activity.
        BaseJsonRequest.ResponseListener<Void> listener = new BaseJsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError e) {
                showProgress(false);
                SnackbarUtils.showError(activity, R.string.order_history_server_error);
            }

            @Override
            public void onSuccess(Void response) {
                showProgress(false);
            }
        };

        OrderHistoryDetailRequest request = new OrderHistoryDetailRequest(activity,
                account, orderId, listener);
        // Queued with the application context, while the request itself was built with the
        // activity.
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Each order this loader delivers goes to bindOrder, which ignores null.
     */
    private void loadOrder() {
        LoaderManager.LoaderCallbacks<Order> callbacks = new LoaderManager.LoaderCallbacks<Order>() {
            @Override
            public Loader<Order> onCreateLoader(int id, Bundle args) {
                return new OrderHistoryDetailsLoader(appContext, orderId);
            }

            @Override
            public void onLoadFinished(Loader<Order> loader, Order order) {
                bindOrder(order);
            }

            @Override
            public void onLoaderReset(Loader<Order> loader) {

            }
        };

        // initLoader reuses an existing loader with this id, so after a configuration change the
        // last result is delivered again instead of a new loader being built. The id differs from
        // the account loader's 0 because both share this fragment's LoaderManager.
        getLoaderManager().initLoader(15,
                null,
                callbacks);
    }

    /**
     * Loads the account through RxDataLoader under loader id 0. Each result feeds refreshOrder.
     */
    private void loadAccount() {
        LoaderManager.LoaderCallbacks<AccountLoadResult> callbacks = new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
            @Override
            public Loader<AccountLoadResult> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<AccountLoadResult> loader, AccountLoadResult result) {
                // Each delivered account triggers a request. The in-flight check in refreshOrder
                // keeps this from piling up.
                account = result.getAccount();
                // orderId is already set here, because onCreate runs before onActivityCreated
                // starts this loader.
                refreshOrder(account, orderId);
            }

            @Override
            public void onLoaderReset(Loader<AccountLoadResult> loader) {

            }
        };

        getLoaderManager().initLoader(0,
                null,
                callbacks);
    }

    /**
     * With no address, swaps the address block for the not-available block, labels it with the
     * method name and stops. Otherwise it shows the address block and fills the location label,
     * phone, address lines and city line.
     */
    private void bindDeliveryInfo(Order order) {
        Location deliveryInfo = getDeliveryInfo(order);
        if (deliveryInfo == null) {
            deliveryMethodLayout.setVisibility(View.GONE);
            addressNotAvailableLayout.setVisibility(View.VISIBLE);
            addressNotFoundDeliveryTypeText.setText(getDeliveryMethodText(order));
            return;
        } else {
            deliveryMethodLayout.setVisibility(View.VISIBLE);
            addressNotAvailableLayout.setVisibility(View.GONE);
        }

        if (order.deliveryMethodId != null) {
            String pharmacyName = "";
            // An empty or "null" pharmacy name becomes empty text instead of the word null inside
            // the formatted label.
            if (!TextUtils.isEmpty(order.pharmacyName) && !order.pharmacyName.equals("null")) {
                pharmacyName = order.pharmacyName;
            }

            switch (order.deliveryMethodId) {
                case DeliveryTypes.PICKUP:
                    deliveryLocationText.setText(appContext.getString(R.string.order_summary_delivery_method_pick_up, pharmacyName));
                    break;
                case DeliveryTypes.DELIVERY:
                case DeliveryTypes.MAIL:
                    deliveryLocationText.setText(appContext.getString(R.string.order_summary_delivery_method_deliver_to));
                    break;
                case DeliveryTypes.KIOSK:
                    deliveryLocationText.setText(appContext.getString(R.string.order_summary_delivery_method_kiosk, pharmacyName));
                    break;
                case DeliveryTypes.CURBSIDE:
                    deliveryLocationText.setText(appContext.getString(R.string.order_summary_delivery_method_curbside, pharmacyName));
                    break;
                default:
                    deliveryLocationText.setText("");
                    break;
            }
        }

        // Phone visibility checks only for emptiness, while the address lines also hide the
        // literal "null" through getTextVisibility.
        int phoneNumberVisibility = !TextUtils.isEmpty(deliveryInfo.getPhoneNumber()) ? View.VISIBLE : View.GONE;
        int address1Visibility = getTextVisibility(deliveryInfo.getAddress1());
        int address2Visibility = getTextVisibility(deliveryInfo.getAddress2());

        deliveryPhoneText.setVisibility(phoneNumberVisibility);
        deliveryPhoneText.setText(deliveryInfo.getPhoneNumber());
        deliveryAddress1Text.setVisibility(address1Visibility);
        if (!TextUtils.isEmpty(deliveryInfo.getAddress1())) {
            deliveryAddress1Text.setText(deliveryInfo.getAddress1());
        }

        deliveryAddress2Text.setVisibility(address2Visibility);
        if (!TextUtils.isEmpty(deliveryInfo.getAddress2())) {
            deliveryAddress2Text.setText(deliveryInfo.getAddress2());
        }

        // City, state and zip are formatted into one string with no empty check, so the three
        // always appear together.
        String cityStateZip = appContext.getString(R.string.city_state_zip,
                deliveryInfo.getCity(),
                deliveryInfo.getState(),
                deliveryInfo.getZip());
        deliveryCityStateZipText.setText(cityStateZip);
    }

    /**
     * Rebuilds the items list. Old rows are removed first so rebinding does not duplicate them,
     * then one OrderDetailItemView is added per section. With no sections the list stays empty.
     */
    private void bindItems(Order order) {
        if (orderItemsLayout.getChildCount() > 0) {
            orderItemsLayout.removeAllViews();
        }

        if (CollectionUtils.isEmpty(order.sections)) {
            return;
        }

        for (Prescription.Section section : order.sections) {
            OrderDetailItemView itemView = new OrderDetailItemView(getContext());
            itemView.bindRecipientGroup(section);
            orderItemsLayout.addView(itemView);
        }
    }
    /**
     * Hides the total when it is zero or less but still sets its text. The string is chosen by
     * item count: 3 items use the multiple-items string, while 1 or 0 use the single-item one.
     * Both receive the total and the count and are parsed as HTML.
     */
    private void bindOrderTotal(Order order) {
        int visibility = order.orderTotal > 0.0d ? View.VISIBLE : View.GONE;
        int orderItemCount = order.getItemCount();

        orderTotalText.setVisibility(visibility);

        Spanned formattedOrderTotal;
        if (orderItemCount > 1) {
            formattedOrderTotal = Html.fromHtml(appContext.getString(R.string.order_summary_order_total_multiple_items,
                    order.orderTotal,
                    orderItemCount));
        } else {
            formattedOrderTotal = Html.fromHtml(appContext.getString(R.string.order_summary_order_total_single_item,
                    order.orderTotal,
                    orderItemCount));
        }

        orderTotalText.setText(formattedOrderTotal);
    }

    /**
     * Skips a null order and a detached fragment, then fills date, total, status, items and
     * delivery info. Status text gets the application context, while status details get the
     * activity.
     */
    private void bindOrder(Order order) {
        if (order == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        orderedDateText.setText(
                appContext.getString(R.string.order_summary_ordered_date,
                        CollectionUtils.formatDate(appContext, order.createdDateMillis)));

        bindOrderTotal(order);
        OrderHistoryUtils.setStatusText(order.orderStatusCode, orderStatusText, appContext);
        OrderHistoryUtils.bindStatus(order, orderStatusDetailsText, activity);
        bindItems(order);
        bindDeliveryInfo(order);
    }

    /**
     * Loaders start here, after onCreate has read the order id and onCreateView has cached the
     * views. The account loader is initialised before the order loader.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadAccount();
        loadOrder();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored as the application context for the loaders, string lookups and request queue used
        // in later callbacks.
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderId = getOrderIdFromIntent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_history_details,
                container,
                false);
        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so returning to this screen counts as another page view.
        SnowplowAnalyticsTracker.getInstance().trackPageView(TrackingEvents.PageName.PAGE_ORDER_HISTORY_DETAILS);
    }
}
