/*
 * Renders one saved address as up to four text lines and opens the edit screen for it when the row
 * is tapped. bind stores the shown address in a field that the single click listener reads at tap
 * time. A recycled row therefore opens whichever address it last displayed.
 */
package com.teltarel.rxpharmacy.address;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Address;

public class AddressViewHolder extends RecyclerView.ViewHolder {
    private TextView nameView;
    private TextView line1View;
    private TextView line2View;
    private TextView line3View;

    private Address address;

    public AddressViewHolder(View itemView) {
        super(itemView);

        nameView = itemView.findViewById(R.id.address_name);
        line1View = itemView.findViewById(R.id.address_line_one);
        line2View = itemView.findViewById(R.id.address_line_two);
        line3View = itemView.findViewById(R.id.address_line_three);

        // Set once per holder; the address is read from the field when tapped, not captured here.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // Taps are ignored when the view's context is not an Activity or when that
                // activity is finishing.
                if (!(context instanceof Activity)) {
                    return;
                }

                Activity activity = (Activity)context;
                if (activity.isFinishing()) {
                    return;
                }

                UpdateAddressActivity.open(activity, address);
            }
        });
    }

    public void bind(Address address) {
        this.address = address;

        String name = null;
        String line1 = null;
        String line2 = null;
        String line3 = null;

        // A null address leaves all four values null, which clears every line.
        if (address != null) {
            String addressName = address.getAddressName();
            String line = address.getAddressLine1();
            String addressLine2 = address.getAddressLine2();
            String city = address.getCity();
            String state = address.getState();
            String zip = address.getZipCode();

            String cityStateZip = null;
            // Line three appears only when city, state and zip are all non-empty: city Austin,
            // state TX, zip 78701 gives "Austin, TX 78701", while a missing zip leaves line three
            // blank.
            if (!TextUtils.isEmpty(city)
                    && !TextUtils.isEmpty(state)
                    && !TextUtils.isEmpty(zip)) {
                cityStateZip = city + ", " + state + " " + zip;
            }

            name = addressName;
            line1 = line;
            line2 = addressLine2;
            line3 = cityStateZip;
        }

        // Only the name and second street line collapse when empty; lines one and three keep their
        // space even with no text.
        nameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        line2View.setVisibility(TextUtils.isEmpty(line2) ? View.GONE : View.VISIBLE);

        nameView.setText(name);
        line1View.setText(line1);
        line2View.setText(line2);
        line3View.setText(line3);
    }
}
