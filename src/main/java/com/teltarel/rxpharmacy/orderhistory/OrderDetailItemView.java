/*
 * Renders one prescription section of an order as a view. The constructor inflates a fixed layout.
 * bindRecipientGroup then fills a vertical list with one row per choice in the section and labels
 * the group with the section title. Rows are rebuilt from scratch on each bind, so the same view
 * can be rebound. Each row's text color shows whether that choice was selected.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Prescription;

public class OrderDetailItemView extends RelativeLayout {
    private LinearLayout medicationListLayout;
    private TextView recipientText;

    public OrderDetailItemView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Must run before bindRecipientGroup, because that method uses the two child views found here.
     * The layout is inflated straight into this view as its child.
     */
    private void initViews() {
        inflate(getContext(), R.layout.order_detail_item, this);
        medicationListLayout = findViewById(R.id.medicationListLinearLayout);
        recipientText = findViewById(R.id.orderRecipient);
    }

    public void bindRecipientGroup(Prescription.Section section) {
        // Clearing first keeps rows from an earlier bind from stacking up with the new ones.
        if (medicationListLayout.getChildCount() > 0) {
            medicationListLayout.removeAllViews();
        }

        for (Prescription.Choice choice : section.getOptions()) {
            // Inflated with no parent, so the row root comes back unattached and is added to the
            // list through addView below.
            View medicationItem = inflate(getContext(), R.layout.order_detail_med_list_item, null);
            TextView medicationText = medicationItem.findViewById(R.id.medicationName);

            // An empty or "null" name falls back to the Rx number.
            boolean hasNoName = TextUtils.isEmpty(choice.getName()) || choice.getName().equals("null");
            if (hasNoName) {
                medicationText.setText(choice.getRxNumber());
            } else {
                medicationText.setText(choice.getName());
            }

            int textColorId;
            if (choice.isSelected()) {
                textColorId = R.color.form_text;
            } else {
                textColorId = R.color.form_error;
            }

            int color = ContextCompat.getColor(getContext().getApplicationContext(), textColorId);
            medicationText.setTextColor(color);
            medicationListLayout.addView(medicationItem);
        }

        Context context = getContext().getApplicationContext();
        // The section title fills the placeholder of a single-profile recipient string.
        recipientText.setText(context.getString(R.string.number_of_order_recipients_single_profile, section.getTitle()));
    }
}
