/*
 * Shows one pharmacy search result and lets the user choose it. bind stores the PharmacyLocation
 * and fills in the name, an optional distance, a multi-line address and the phone. A tap saves the
 * choice straight away when BuildUtils.isOptedOut returns true. Otherwise it first asks for
 * confirmation in a dialog. selectPharmacy reports the pharmacy and location ids to the analytics
 * tracker, enables tracking and hands the pharmacy to SelectPharmacyTask to be saved.
 */
package com.teltarel.rxpharmacy.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BuildUtils;
import com.teltarel.rxpharmacy.common.ViewUtils;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.PharmacyLocation;
import com.teltarel.rxpharmacy.db.asynctask.SelectPharmacyTask;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;

public class PharmacyViewHolder extends RecyclerView.ViewHolder
{
    private PharmacyLocation pharmacy;
    private Context context;

    private TextView nameView;
    private TextView distanceView;
    private TextView addressView;
    private TextView phoneView;



    public PharmacyViewHolder(View itemView)
    {
        super(itemView);

        // Application context used for string formatting and for the save task. The dialog below
        // still needs the Activity taken from the clicked view.
        this.context = itemView.getContext().getApplicationContext();
        this.nameView = itemView.findViewById(R.id.location_name);
        this.distanceView = itemView.findViewById(R.id.distance);
        this.addressView = itemView.findViewById(R.id.address);
        this.phoneView = itemView.findViewById(R.id.phone);

        ViewUtils.applySelectableBackground(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                // On this path there is no dialog and no Activity check, so the selection is saved
                // even when the view's context is not an Activity.
                if (BuildUtils.isOptedOut())
                {
                    selectPharmacy();
                    return;
                }

                // Showing the dialog needs a live Activity, so taps from a non-Activity context or
                // a finishing activity do nothing on this path.
                Context context = view.getContext();
                if (!(context instanceof Activity))
                {
                    return;
                }

                Activity activity = (Activity) context;
                if (activity.isFinishing())
                {
                    return;
                }

                Location location = pharmacy.getLocation();
                String locationName = location.getName();

                // Ask the user to confirm the selection before saving it.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog));
                // The location name fills the placeholder in the title resource. For example, a
                // location named "Main St" puts "Main St" into the title text.
                builder.setTitle(PharmacyViewHolder.this.context.getString(
                        R.string.confirm_pharmacy_selection_dialog_title, locationName));
                builder.setMessage(R.string.confirm_pharmacy_selection_dialog_message);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        selectPharmacy();
                    }
                });
                // Cancel only closes the dialog; nothing is tracked or saved.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Do nothing.
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }



    /**
     * The pharmacy id is tracked first, then the selection event is sent, then tracking is enabled,
     * so later page views follow the enabled rule.
     */
    private void selectPharmacy()
    {
        // Nothing is tracked or saved until bind has stored a pharmacy.
        if (this.pharmacy == null)
        {
            return;
        }

        // Track the pharmacy id.
        String pharmacyId = this.pharmacy.getPharmacyInfo().getPharmacyId();
        // The location id is sent as a LocationContext attached to the selection event, while the
        // pharmacy id is reported separately.
        Location location = this.pharmacy.getLocation();
        String locationId = location.getId();

        SnowplowAnalyticsTracker.getInstance().trackPharmacyId(pharmacyId);

        // Send the Snowplow event.
        LocationContext locationContext = new LocationContext();
        locationContext.setLocationId(locationId);

        SnowplowAnalyticsTracker.getInstance().trackStructuredWithContexts(
                TrackingEvents.ConversationAction.SELECT_PHARMACY, locationContext);

        SnowplowAnalyticsTracker.getInstance().setTrackingEnabled(true);

        // Save their selection to the database.
        SelectPharmacyTask task = new SelectPharmacyTask(this.context);
        task.execute(this.pharmacy);
    }

    // count parameter is unused
    public void bind(int position, PharmacyLocation result, int count)
    {
        // result must not be null, because its location is read below without a check.
        this.pharmacy = result;

        String miles = null;

        Location location = result.getLocation();
        String address1 = location.getAddress1();
        Double distance = location.getDistance();
        // Distance is shown only when it is positive. For example, 2.5 is formatted through the
        // distance_miles resource, while null or 0 leaves miles null and the view is hidden below.
        if (distance != null && distance > 0)
        {
            miles = this.context.getResources().getString(R.string.distance_miles, distance);
        }

        String address2 = location.getAddress2();
        // The address becomes address1, then address2 only if it is non-empty, then "city, state
        // postalCode". For example, "12 Oak Ave", "Suite 4", "Springfield", "IL" and "62701" give
        // three lines; with an empty address2 the result has two lines.
        if (!TextUtils.isEmpty(address2))
        {
            address1 += "\n" + address2;
        }

        String city = location.getCity();
        String state = location.getState();
        String postalCode = location.getPostalCode();
        address1 += "\n" + city + ", " + state + " " + postalCode;

        this.nameView.setText(location.getName());
        this.distanceView.setText(miles);
        this.addressView.setText(address1);
        this.phoneView.setText(location.getPhone());

        // TextUtils.isEmpty is true for null, so the distance view is hidden whenever the block
        // above was skipped.
        int distanceVisibility = TextUtils.isEmpty(miles) ? View.GONE : View.VISIBLE;
        this.distanceView.setVisibility(distanceVisibility);
    }
}
