/*
 * Refill navigation data that adds a patient profile ID, read from the notification's "data" node,
 * to the base activity type. Its parcel holds the base type first and then the profile ID. It
 * always targets RefillActivity, whatever activity string it was built with. fromRefillIntent
 * recovers it from the nested extras bundle that NotificationHelper attaches to the notification
 * intent.
 */
package com.teltarel.rxpharmacy.notification;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltarel.rxpharmacy.network.JsonUtils;
import com.teltarel.rxpharmacy.refill.RefillActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RefillNavigationData extends ActivityNavigationData
{
    /**
     * Unparceling therefore yields RefillNavigationData rather than the base type, which keeps
     * fromRefillIntent's instanceof check true.
     */
    public static final Parcelable.Creator<RefillNavigationData> CREATOR = new Parcelable.Creator<RefillNavigationData>()
    {
        @Override
        public RefillNavigationData createFromParcel (Parcel source)
        {
            return new RefillNavigationData(source);
        }

        @Override
        public RefillNavigationData[] newArray (int size)
        {
            return new RefillNavigationData[size];
        }
    };

    /**
     * Returns null when the intent carries no navigation bundle or the parcel is of another type,
     * including a plain ActivityNavigationData.
     */
    public static RefillNavigationData fromRefillIntent (Intent refillIntent)
    {
        RefillNavigationData refillNavData = null;
        Bundle navToBundle = refillIntent.getBundleExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE");
        if (navToBundle != null)
        {
            Parcelable parcelFromBundle = navToBundle.getParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA");
            if (parcelFromBundle instanceof RefillNavigationData)
            {
                refillNavData = (RefillNavigationData)parcelFromBundle;
            }
            else
            {
                // couldn't convert parcel to needed type
            }
        }
        else
        {
            // not a navigation intent, so do not supply data
        }

        return refillNavData;
    }

    /**
     * Has no initializer: parseData sets it while the super constructor runs, and an initializer
     * would run afterwards and overwrite that value.
     */
    private String patientProfileId;

    public RefillNavigationData () {}

    public RefillNavigationData (JSONObject notificationData) throws JSONException
    {
        super(notificationData);
    }

    private RefillNavigationData (Parcel in)
    {
        // super reads activityType first, matching the order in which writeToParcel writes.
        super(in);
        this.patientProfileId = in.readString();
    }

    @Override
    protected void parseData (JSONObject dataNode) throws JSONException
    {
        super.parseData(dataNode);
        // Called from the base constructor, so the ID is read from "data" before this class's
        // constructor body runs.
        this.patientProfileId = JsonUtils.getRequiredString(dataNode, "patient_profile_id");
    }

    @Override
    protected Class<?> getTargetActivity ()
    {
        return RefillActivity.class;
    }

    public String getPatientProfileId ()
    {
        return this.patientProfileId;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // Written after the base type so the Parcel constructor reads it second.
        dest.writeString(this.patientProfileId);
    }
}
