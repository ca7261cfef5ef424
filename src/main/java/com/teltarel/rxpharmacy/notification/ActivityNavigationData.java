/*
 * Describes where a tapped push notification should lead, as a single "activity" type string. It
 * is parsed from notification JSON, carried through an Intent as a Parcelable and later acted on
 * by navigate. The JSON constructor reads the type and passes the optional "data" node to
 * parseData, a hook that subclasses override to pick up extra fields. Only the type string is
 * parceled here, so subclasses write their own fields after it and read them back in the same
 * order. navigate picks a special destination for a few types and otherwise falls back to the
 * inherited createIntent and launch.
 */
package com.teltarel.rxpharmacy.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.AccountSettings;
import com.teltarel.rxpharmacy.data.NavToAction;
import com.teltarel.rxpharmacy.faq.FAQActivity;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.inbox.InboxProfileListActivity;
import com.teltarel.rxpharmacy.landing.LandingNavigator;
import com.teltarel.rxpharmacy.medication.MedicationActivity;
import com.teltarel.rxpharmacy.network.JsonUtils;
import com.teltarel.rxpharmacy.news.NewsActivity;
import com.teltarel.rxpharmacy.orderhistory.OrderHistoryActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.teltarel.rxpharmacy.reminder.ReminderActivity;
import com.teltarel.rxpharmacy.settings.SettingsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNavigationData extends NavToAction
{
    /**
     * Rebuilds instances through the protected Parcel constructor. Each subclass needs its own
     * CREATOR so that unparceling keeps the concrete type.
     */
    public static final Parcelable.Creator<ActivityNavigationData> CREATOR = new Parcelable.Creator<ActivityNavigationData>()
    {
        @Override
        public ActivityNavigationData createFromParcel (Parcel source)
        {
            return new ActivityNavigationData(source);
        }

        @Override
        public ActivityNavigationData[] newArray (int size)
        {
            return new ActivityNavigationData[size];
        }
    };

    private String activityType;

    /**
     * Reads the nested bundle under the same two keys that NotificationHelper.postNotification
     * writes. Returns null when the intent has no such bundle or holds some other Parcelable; a
     * subclass instance passes the instanceof test and is returned as is.
     */
    public static ActivityNavigationData fromIntent (Intent intent)
    {
        Bundle navToBundle = intent.getBundleExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE");
        if (navToBundle == null)
        {
            return null;
        }

        Parcelable parcelFromBundle = navToBundle.getParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA");
        if (!(parcelFromBundle instanceof ActivityNavigationData))
        {
            return null;
        }

        return (ActivityNavigationData)parcelFromBundle;
    }

    /**
     * Leaves activityType null, so navigate does nothing and getTargetActivity returns null.
     */
    public ActivityNavigationData () {}

    public ActivityNavigationData (JSONObject notificationData) throws JSONException
    {
        // getString throws JSONException when "activity" is absent, and the check below rejects an
        // empty string, so an instance built from JSON always has a non-empty type.
        this.activityType = notificationData.getString("activity");
        if (TextUtils.isEmpty(this.activityType))
        {
            throw new JSONException("type cannot be empty");
        }

        JSONObject data = JsonUtils.getOptionalJsonObject(notificationData, "data");
        // Runs inside this constructor, before any subclass field initializers execute, so a
        // subclass field with an initializer would overwrite what its parseData override set.
        parseData(data);
    }

    protected ActivityNavigationData (Parcel in)
    {
        // Must read fields in exactly the order writeToParcel writes them.
        this.activityType = in.readString();
    }

    @Override
    protected void parseData (JSONObject dataNode) throws JSONException
    {
        // NOP, override to parse out activity data
    }

    @Override
    protected Class<?> getTargetActivity ()
    {
        // Stays null for an empty or null type and for any type not listed in the switch.
        Class<?> activityClass = null;
        if (TextUtils.isEmpty(this.activityType) == false)
        {
            switch (this.activityType)
            {
                case "inbox":
                    // Here "inbox" maps to the profile list; navigate may instead open one
                    // patient's inbox directly.
                    activityClass = InboxProfileListActivity.class;
                    break;

                case "refill":
                    activityClass = RefillActivity.class;
                    break;

                case "reminder":
                    activityClass = ReminderActivity.class;
                    break;

                case "medications":
                    activityClass = MedicationActivity.class;
                    break;

                case "news":
                    activityClass = NewsActivity.class;
                    break;

                case "faq":
                    activityClass = FAQActivity.class;
                    break;

                case "order_history":
                    activityClass = OrderHistoryActivity.class;
                    break;

                case "profiles":
                    activityClass = ProfileActivity.class;
                    break;

                case "settings":
                    activityClass = SettingsActivity.class;
                    break;
            }
        }

        return activityClass;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        dest.writeString(this.activityType);
    }

    /**
     * Launches at most one screen: each return inside the switch skips the generic intent at the
     * bottom.
     */
    @Override
    public void navigate (Activity currentActivity, AccountLoadResult accountLoadResult)
    {
        if (currentActivity == null)
        {
            return;
        }

        if (TextUtils.isEmpty(this.activityType))
        {
            return;
        }

        // accountSettings stays null when no load result is given, and only an available settings
        // object lets the inbox cases go on.
        AccountSettings accountSettings = (accountLoadResult == null ? null : accountLoadResult.getAccountSettings());
        boolean accountSettingsAvailable = (accountSettings != null && accountSettings.isAvailable());

        switch (this.activityType)
        {
            case "coupons":
            {
                // Runs whether or not settings are available and passes a possibly null
                // accountSettings to getLandingDestination.
                LandingNavigator.navigateTo(CollectionUtils.getLandingDestination(accountSettings), currentActivity, null);
                return;
            }

            case "inbox_message":
            {
                // With settings available this case breaks out to the generic intent below;
                // otherwise nothing opens.
                if (accountSettingsAvailable == false)
                {
                    return;
                }
            }
            break;

            // Example: with settings available and current patient id "p7", InboxActivity opens
            // for "p7"; with an empty patient id control breaks to the generic intent; with
            // settings unavailable nothing opens.
            case "inbox":
            {
                if (accountSettingsAvailable == false)
                {
                    return;
                }
                else
                {
                    String currentPatientId = CollectionUtils.getCurrentPatientId(accountLoadResult);
                    if (TextUtils.isEmpty(currentPatientId) == false)
                    {
                        Intent nextActivityIntent = InboxActivity.createIntent(currentActivity, currentPatientId);
                        launch(currentActivity, nextActivityIntent);
                        return;
                    }
                }
            }
            break;
        }

        // Reached for every type not returned from above, including "inbox_message" and "inbox"
        // without a patient id.
        Intent nextActivityIntent = createIntent(currentActivity);
        launch(currentActivity, nextActivityIntent);
    }
}
