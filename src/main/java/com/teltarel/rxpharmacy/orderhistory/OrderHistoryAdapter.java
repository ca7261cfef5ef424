/*
 * Adapts a cursor of order rows to the history list. Each row is read into an Order and bound
 * through OrderHistoryViewHolder on the order_history_item layout. OrderId is given as the key
 * column, and highlighting is switched on in the base cursor adapter.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.database.Cursor;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Order;
import com.teltarel.rxpharmacy.db.CursorRecyclerAdapter;

public class OrderHistoryAdapter extends CursorRecyclerAdapter<OrderHistoryViewHolder, Order> {
    @Override
    protected void bindItem(Order data, OrderHistoryViewHolder viewHolder) {
        viewHolder.bind(data);
    }

    @Override
    protected Order readItem(Cursor cursor) {
        return new Order(cursor);
    }

    @Override
    protected OrderHistoryViewHolder createViewHolder(View itemView) {
        return new OrderHistoryViewHolder(itemView);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.order_history_item;
    }

    @Override
    protected String getKeyColumn() {
        return "OrderId";
    }

    @Override
    protected boolean isHighlightEnabled() {
        return true;
    }
}
