/*
 * Holds one row of the order history list. The constructor finds the row's views and installs a
 * click listener. bind stores the order and fills in description, recipients, date and status. A
 * click opens the details screen for the stored order, passing its id in an intent extra under the
 * same key the details fragment reads back.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Order;

public class OrderHistoryViewHolder extends RecyclerView.ViewHolder {
    private TextView descriptionText;
    private TextView recipientText;
    private TextView dateText;
    private TextView statusText;
    /**
     * Set by bind and read by the click handler, so a click opens the order most recently bound to
     * this row.
     */
    private Order order;

    public OrderHistoryViewHolder(View itemView) {
        super(itemView);
        findViews();
    }

    /**
     * Blanks every field before binding, so text from a recycled row cannot remain if a helper
     * leaves a field untouched.
     */
    private void clearViews() {
        descriptionText.setText("");
        recipientText.setText("");
        dateText.setText("");
        statusText.setText("");
    }

    private void findViews() {
        descriptionText = itemView.findViewById(R.id.orderDescription);
        recipientText = itemView.findViewById(R.id.orderRecipient);
        dateText = itemView.findViewById(R.id.orderDate);
        statusText = itemView.findViewById(R.id.orderStatus);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDetails();
            }
        });
    }

    private void openDetails() {
        // Treats the row's context as an Activity, since startActivity is called on it directly.
        Activity activity = (Activity) itemView.getContext();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, OrderHistoryDetailsActivity.class);
        intent.putExtra("OrderHistoryIdIntent", order.orderId);
        activity.startActivity(intent);
    }

    public void bind(Order order) {
        this.order = order;

        // Clearing comes after storing the order and before the helpers write new text.
        clearViews();

        Context context = itemView.getContext();
        Context appContext = context.getApplicationContext();

        OrderHistoryUtils.setOrderDescription(order, descriptionText, context);
        OrderHistoryUtils.setRecipientsText(order, recipientText, context);

        // The date is formatted only when an application context is available; otherwise it stays
        // blank from clearViews.
        if (appContext != null) {
            dateText.setText(CollectionUtils.formatDate(appContext, order.createdDateMillis));
        }

        OrderHistoryUtils.setStatusText(order.orderStatusCode, statusText, appContext);
    }
}
