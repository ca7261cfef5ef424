/*
 * Shows the order history list on top of BaseEmptyStateFragment, which takes its empty-state
 * texts, icon, action and target screen from the getters here. Stored orders come from a cursor
 * loader into OrderHistoryAdapter, and each delivery also calls updateUi with the current account.
 * When the base reports loaded account data, a network request refreshes the orders. That
 * request's listener only manages the progress snackbar and errors, so new rows reach the list
 * through the loader. The fields context, userAccount and recyclerView are inherited from the
 * base.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseEmptyStateFragment;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.db.loader.OrderHistoryLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.OrderHistoryListRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.google.android.material.snackbar.Snackbar;

public class OrderHistoryFragment extends BaseEmptyStateFragment {
    private Snackbar progressSnackbar;
    /**
     * Set in createAdapter; the loader callback swaps each new cursor into it.
     */
    private OrderHistoryAdapter orderAdapter;

    /**
     * Sends one list request for the account. It returns early when there is no account or no
     * activity. It also returns while the progress snackbar is shown or queued, which marks a
     * request already in flight.
     */
    private void refreshOrders(final Account account) {
        if (account == null) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (progressSnackbar != null && progressSnackbar.isShownOrQueued()) {
            return;
        }

        // Shown before queuing, so a repeat call during the request stops at the check above.
        showProgress(true);
        // Both outcomes hide progress so the next refresh can run; only the error case shows an
        // error snackbar on the captured activity.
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

        OrderHistoryListRequest request = new OrderHistoryListRequest(activity, account, listener);
        RxRequestQueue.getInstance().addRequest(context, request);
    }

    /**
     * Loader id 14 lets initLoader reconnect to the same loader after a configuration change. Each
     * delivered cursor replaces the adapter's cursor.
     */
    private void loadOrders() {
        LoaderManager.LoaderCallbacks<Cursor> callbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new OrderHistoryLoader(context);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                orderAdapter.swapCursor(data);
                // Runs after the swap, so updateUi sees the adapter already holding the new
                // cursor.
                updateUi(userAccount);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        };

        getLoaderManager().initLoader(14,
                null,
                callbacks);
    }

    @Override
    protected int getHeaderTitleRes() {
        return R.string.order_status_empty_header;
    }

    @Override
    protected String getSubtitleText() {
        return getString(R.string.order_history_title);
    }

    @Override
    protected int getEmptyTitleRes() {
        return R.string.order_history_guest_state_message;
    }

    @Override
    protected int getEmptyMessageRes() {
        return R.string.order_status_empty_message;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.vector_icon_list_black;
    }

    @Override
    protected int getActionTextRes() {
        return R.string.order_status_empty_button_message;
    }

    @Override
    protected Class<?> getTargetActivity() {
        return RefillActivity.class;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        orderAdapter = new OrderHistoryAdapter();
        return orderAdapter;
    }

    @Override
    protected boolean shouldShowAddButton() {
        return false;
    }

    /**
     * Ignores the passed result and refreshes with the inherited userAccount field instead.
     */
    @Override
    protected void onDataLoaded(AccountLoadResult result) {
        refreshOrders(userAccount);
    }

    /**
     * Anchored to the inherited recyclerView. The returned snackbar is stored so refreshOrders can
     * test whether a request is still running.
     */
    protected void showProgress(boolean visible) {
        progressSnackbar = SnackbarUtils.updateProgressSnackbar(getActivity(),
                recyclerView,
                R.string.updating,
                progressSnackbar,
                visible);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts the orders loader once the activity exists, after the base's own setup has run
        // through super.
        super.onActivityCreated(savedInstanceState);
        loadOrders();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so each return to the list counts as a page view.
        SnowplowAnalyticsTracker.getInstance().trackPageView(TrackingEvents.PageName.PAGE_ORDER_HISTORY_LIST);
    }
}
