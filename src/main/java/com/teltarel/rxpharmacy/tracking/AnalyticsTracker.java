/*
 * Routes the app's tracking calls to the SnowplowAnalyticsTracker singleton and keeps three
 * per-process flags of its own. Every public method except the flag accessors delegates to
 * snowplow(), so the Branch-link state lives in that tracker, not here. The three pending flags
 * start true. Only trackEvent with PHARMACY_VIEW clears pharmacyViewPending, while the branch-open
 * and event-log flags change only when callers set them. The instance is created lazily under the
 * class lock, but the flags themselves are read and written without synchronization.
 */
package com.teltarel.rxpharmacy.tracking;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.ActionName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.ConversationAction;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.events.SelfDescribingContext;

/**
 * App-level tracking for the main screen: forwards to SnowplowAnalyticsTracker and keeps the
 * Branch, pharmacy view and event log state of the current launch.
 */
public class AnalyticsTracker
{
    /**
     * Created on the first getInstance call and then kept for the process, so the flags below live
     * as long as the process does.
     */
    private static AnalyticsTracker instance = null;

    //-- Each of these is sent once per launch
    private boolean branchOpenPending = true;
    /**
     * Has no setter: once trackEvent clears it, it stays false for the life of the instance.
     */
    private boolean pharmacyViewPending = true;
    private boolean eventLogPending = true;

    /**
     * Synchronized so that two first calls on different threads cannot build two instances, each
     * with its own flags.
     */
    public static synchronized AnalyticsTracker getInstance()
    {
        if (instance == null)
            instance = new AnalyticsTracker();
        return instance;
    }

    private AnalyticsTracker()
    {
    }

    /**
     * Looks the singleton up on every call instead of caching it, so this class holds no reference
     * to it.
     */
    private SnowplowAnalyticsTracker snowplow()
    {
        return SnowplowAnalyticsTracker.getInstance();
    }

    public void trackPageView(PageName pageName)
    {
        snowplow().trackPageView(pageName);
    }

    public void trackAction(ConversationAction action)
    {
        snowplow().trackStructured(action);
    }

    /**
     * Sending the pharmacy view clears its pending flag.
     */
    public void trackEvent(ConversationAction action, SelfDescribingContext... contexts)
    {
        // Only this path clears the flag; a PHARMACY_VIEW sent through trackAction leaves it true.
        // The flag is cleared before the send.
        if (action == ConversationAction.PHARMACY_VIEW)
            pharmacyViewPending = false;
        snowplow().trackStructuredWithContexts(action, contexts);
    }

    public void trackUserAction(ActionName actionName)
    {
        snowplow().trackUnstructured(actionName);
    }

    public void trackUserActionWithContext(ActionName actionName, SelfDescribingContext... contexts)
    {
        snowplow().trackUnstructuredWithContexts(actionName, contexts);
    }

    public void setPharmacy(PharmacyInfo pharmacyInfo)
    {
        snowplow().trackPharmacy(pharmacyInfo);
    }

    public void setAccount(Account account)
    {
        snowplow().trackProfile(account);
    }

    /**
     * The pharmacy of a Branch link becomes the tracked site.
     */
    public void setLinkPharmacyId(String pharmacyId)
    {
        snowplow().trackPharmacyId(pharmacyId);
    }

    public void setOpenedFromInboxLink(boolean opened)
    {
        snowplow().setInboxLinkOpen(opened);
    }

    public void setOpenedFromInboxNotification(boolean opened)
    {
        snowplow().setInboxNotificationOpen(opened);
    }

    /**
     * True when the app was opened from a Branch link.
     */
    public boolean isBranchLinkOpen()
    {
        return snowplow().isBranchLinkOpen();
    }

    public void setClickedBranchLink(boolean clicked)
    {
        snowplow().setBranchLinkOpen(clicked);
    }

    /**
     * Returns the same value as isBranchLinkOpen, autoboxed, so it is never null.
     */
    public Boolean getBranchData()
    {
        return isBranchLinkOpen();
    }

    /**
     * Only reports the flag: nothing here clears it, so it stays true until
     * setBranchOpenPending(false) is called.
     */
    public boolean shouldTrackBranchOpen()
    {
        return branchOpenPending;
    }

    public void setBranchOpenPending(boolean pending)
    {
        branchOpenPending = pending;
    }

    public boolean isPharmacyViewPending()
    {
        return pharmacyViewPending;
    }

    public boolean isEventLogPending()
    {
        return eventLogPending;
    }

    public void setEventLogPending(boolean pending)
    {
        eventLogPending = pending;
    }
}
