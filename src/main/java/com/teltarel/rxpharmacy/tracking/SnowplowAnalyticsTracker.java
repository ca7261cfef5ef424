/*
 * Wraps the Snowplow Android tracker as a lazily created singleton that sends screen views and
 * structured events, each with optional custom contexts. init must run once before anything is
 * sent. It builds the emitter and subject, creates the tracker with five global contexts, and
 * leaves tracker null if the data URI resource is empty. trackProfile, trackPharmacy and
 * trackPharmacyId later swap single global contexts by tag. The track methods turn caller contexts
 * into SelfDescribingJson through buildContexts and submit them as Structured or ScreenView
 * events. Most boolean fields are plain settings held for callers; backgroundTracking gates
 * setLocationTracking, and the inbox flags feed createInboxPushContext.
 */
package com.teltarel.rxpharmacy.tracking;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.snowplowanalytics.snowplow.tracker.DevicePlatforms;
import com.snowplowanalytics.snowplow.tracker.Emitter;
import com.snowplowanalytics.snowplow.tracker.Subject;
import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.emitter.HttpMethod;
import com.snowplowanalytics.snowplow.tracker.emitter.RequestCallback;
import com.snowplowanalytics.snowplow.tracker.emitter.RequestSecurity;
import com.snowplowanalytics.snowplow.tracker.events.ScreenView;
import com.snowplowanalytics.snowplow.tracker.events.Structured;
import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BuildUtils;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.DeviceInfo;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.ActionName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.ConversationAction;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.LabeledActionEvent;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;
import com.teltarel.rxpharmacy.tracking.events.AndroidContext;
import com.teltarel.rxpharmacy.tracking.events.InboxPushContext;
import com.teltarel.rxpharmacy.tracking.events.MobileAppContext;
import com.teltarel.rxpharmacy.tracking.events.NetworkRequestContext;
import com.teltarel.rxpharmacy.tracking.events.RegistrationContext;
import com.teltarel.rxpharmacy.tracking.events.SelfDescribingContext;
import com.teltarel.rxpharmacy.tracking.events.SiteContext;
import com.teltarel.rxpharmacy.tracking.events.UserAccountContext;

import java.util.ArrayList;
import java.util.Arrays;

public class SnowplowAnalyticsTracker
{
    private static SnowplowAnalyticsTracker instance = null;

    private Context appContext = null;
    /**
     * Stays null when init has not run or returned early. In that case the context and track
     * methods still build their payloads, but they skip the final tracker call.
     */
    private Tracker tracker = null;

    private boolean trackingEnabled = false;

    /**
     * Both values are recomputed on every trackProfile call. profileActive also requires a
     * non-null account with a verified email.
     */
    private boolean hasProfile = false;
    private boolean profileActive = false;

    /**
     * locationTracking and backgroundTracking together decide whether setLocationTracking starts
     * device location updates.
     */
    private boolean locationTracking = false;
    private boolean inboxLinkOpen = false;
    private boolean backgroundTracking = false;
    private boolean branchLinkOpen = false;

    private boolean sendPii = false;
    private boolean sendGeoData = false;
    private boolean anonymousMode = false;

    /**
     * Read together with inboxLinkOpen by createInboxPushContext.
     */
    private boolean inboxNotificationOpen = false;

    public boolean isLocationTracking()
    {
        return locationTracking;
    }

    /**
     * Copies the two inbox flags at call time, so later setter calls do not change a context that
     * was already built.
     */
    public InboxPushContext createInboxPushContext()
    {
        InboxPushContext inboxPushContext = new InboxPushContext();
        inboxPushContext.setInboxBranchOpen(inboxLinkOpen);
        inboxPushContext.setInboxMessageNotificationOpen(inboxNotificationOpen);
        return inboxPushContext;
    }

    public boolean isProfileActive()
    {
        return profileActive;
    }

    public boolean isTrackingEnabled()
    {
        return trackingEnabled;
    }

    public void init(Application app)
    {
        // Must be assigned before createEmitterConfig and createSubject, because both read
        // appContext.
        appContext = app.getApplicationContext();

        //-- Snowplow config
        Emitter emitter = createEmitterConfig();
        Subject subject = createSubject();

        // Returning here leaves tracker null, so all later tracking only builds payloads and sends
        // nothing.
        if (emitter == null || subject == null)
            return;

        //-- Native android tracker
        String namespace = "com_example_android";
        String appId = "Android";
        Tracker.TrackerBuilder trackerBuilder =
                new Tracker.TrackerBuilder(emitter, namespace, appId, appContext);
        trackerBuilder.subject(subject);
        trackerBuilder.mobileContext(Boolean.TRUE);
        trackerBuilder.applicationContext(true);
        trackerBuilder.sessionContext(true);
        trackerBuilder.foregroundTimeout(300L);
        trackerBuilder.backgroundTimeout(120L);
        trackerBuilder.installTracking(true);
        trackerBuilder.platform(DevicePlatforms.Mobile);
        tracker = trackerBuilder.build();

        //-- Add in context objects
        SelfDescribingJson mobileAppEvent = new MobileAppContext(app).buildEvent();
        // Global contexts are attached to every event this tracker sends. The site, registration
        // and user-account contexts start in their default state here. trackPharmacyId,
        // trackPharmacy and trackProfile later replace them by first removing each one by its tag.
        tracker.addGlobalContext(mobileAppEvent);
        SelfDescribingJson androidEvent = new AndroidContext().buildEvent();
        tracker.addGlobalContext(androidEvent);

        SelfDescribingJson siteEvent = new SiteContext().buildEvent();
        SelfDescribingJson registrationEvent = new RegistrationContext().buildEvent();
        SelfDescribingJson userEvent = new UserAccountContext().buildEvent();

        tracker.addGlobalContext(siteEvent);
        tracker.addGlobalContext(registrationEvent);
        tracker.addGlobalContext(userEvent);

        Tracker.init(tracker);
    }

    public boolean isBranchLinkOpen()
    {
        return branchLinkOpen;
    }

    public boolean isBackgroundTracking()
    {
        return backgroundTracking;
    }

    public boolean hasProfile()
    {
        return hasProfile;
    }

    /**
     * The flags are updated before the tracker null check, so hasProfile and profileActive reflect
     * the latest account even when no tracker exists. A null account sets profileActive false and
     * is still passed to setUser.
     */
    public void trackProfile(Account account)
    {
        hasProfile = CollectionUtils.isPresent(account);
        profileActive = (account != null && account.isEmailVerified());

        //-- Create the context
        UserAccountContext accountCtx = new UserAccountContext();
        accountCtx.setUser(account);

        SelfDescribingJson registrationEvent = accountCtx.buildEvent();
        if (tracker == null)
            return;

        String eventName = registrationEvent.tag();
        // Removing by the new payload's tag before adding means the fresh user-account context
        // takes the place of the one with the same tag.
        tracker.removeGlobalContext(eventName);
        tracker.addGlobalContext(registrationEvent);
    }

    /**
     * A null pharmacy changes nothing. Otherwise the site context is refreshed through
     * trackPharmacyId, and the registration context is replaced with one marked as registration
     * mode selected.
     */
    public void trackPharmacy(PharmacyInfo pharmacyInfo)
    {
        if (pharmacyInfo == null)
            return;

        String pharmacyId = pharmacyInfo.getId();
        trackPharmacyId(pharmacyId);

        //-- Create the context
        RegistrationContext registrationContext = new RegistrationContext();
        registrationContext.markRegistrationModeSelected();

        SelfDescribingJson registrationEvent = registrationContext.buildEvent();
        if (tracker == null)
            return;

        String eventName = registrationEvent.tag();
        tracker.removeGlobalContext(eventName);
        tracker.addGlobalContext(registrationEvent);
    }

    public void trackPharmacyId(String pharmacyId)
    {
        // A null or empty id is ignored, which leaves the previous site context in place.
        if (TextUtils.isEmpty(pharmacyId))
            return;

        SiteContext siteContext = new SiteContext();
        siteContext.setPharmacyId(pharmacyId);

        // The context is built with the shouldLogLocally result, the same flag the other context
        // builders receive.
        SelfDescribingJson siteEventWithContext = siteContext.buildEventWithContext(shouldLogLocally());
        if (tracker == null)
            return;

        String eventName = siteEventWithContext.tag();
        tracker.removeGlobalContext(eventName);
        tracker.addGlobalContext(siteEventWithContext);
    }

    public void setLocationTracking(boolean locationTracking)
    {
        this.locationTracking = locationTracking;
        // Updates start only when enabling while backgroundTracking is already true, so
        // setBackgroundTracking(true) has to come first. Passing false only stores the flag and
        // makes no call on DeviceInfo.
        if (locationTracking
                && isBackgroundTracking())
        {
            DeviceInfo.getInstance().startLocationUpdates(appContext);
        }
    }

    public void setTrackingEnabled(boolean trackingEnabled)
    {
        this.trackingEnabled = trackingEnabled;
    }

    public void setInboxLinkOpen(boolean inboxLinkOpen)
    {
        this.inboxLinkOpen = inboxLinkOpen;
    }

    public void setInboxNotificationOpen(boolean inboxNotificationOpen)
    {
        this.inboxNotificationOpen = inboxNotificationOpen;
    }

    public void setBranchLinkOpen(boolean branchLinkOpen)
    {
        this.branchLinkOpen = branchLinkOpen;
    }

    public void setBackgroundTracking(boolean backgroundTracking)
    {
        this.backgroundTracking = backgroundTracking;
    }

    public void setSendPii(boolean sendPii)
    {
        this.sendPii = sendPii;
    }

    public void setSendGeoData(boolean sendGeoData)
    {
        this.sendGeoData = sendGeoData;
    }

    public void setAnonymousMode(boolean anonymousMode)
    {
        this.anonymousMode = anonymousMode;
    }

    //--------------------------------------------------------------------------
    //-- Config
    //--------------------------------------------------------------------------
    private ArrayList<SelfDescribingJson> buildContexts(SelfDescribingContext... contexts)
    {
        // Converts each non-null context with buildEventWithContext and drops null results.
        // Example: trackPageView passes a one-element array holding null, so the list is created
        // but stays empty and no custom context is attached. When isArrayEmpty reports the array
        // empty, the result is null instead of an empty list, which is why callers test it with
        // isListEmpty.
        ArrayList<SelfDescribingJson> selfDescribingContexts = null;

        //-- Add the provided contexts
        if (!CollectionUtils.isArrayEmpty(contexts))
        {
            selfDescribingContexts = new ArrayList<SelfDescribingJson>();
            for (SelfDescribingContext context : contexts)
            {
                if (context == null)
                    continue;
                SelfDescribingJson selfDescribingEvent = context.buildEventWithContext(shouldLogLocally());
                if (selfDescribingEvent != null)
                    selfDescribingContexts.add(selfDescribingEvent);
            }
        }
        return selfDescribingContexts;
    }
    private boolean shouldLogLocally()
    {
        // True only for debug builds. It gates the Log.w output in the track methods and is passed
        // to every context builder.
        if (BuildUtils.isDebugBuild(appContext))
            return true;
        return false;
    }
    private Emitter createEmitterConfig()
    {
        // An empty snowplow_data_uri resource makes this return null, which in turn makes init
        // abort.
        String url = appContext.getString(R.string.snowplow_data_uri);
        if (TextUtils.isEmpty(url))
            return null;

        //-- Configure subjects and emitters
        Emitter.EmitterBuilder emitterBuilder =
                new Emitter.EmitterBuilder(url, appContext);

        //-- Endpoint configuration
        emitterBuilder.method(HttpMethod.POST);          //-- Request type
        // Events go out as POST over HTTPS. The callback bodies below are empty, so delivery
        // results are not acted on.
        emitterBuilder.security(RequestSecurity.HTTPS);        //-- Http vs https

        //-- Configure callbacks
        emitterBuilder.callback(new RequestCallback()
        {
            @Override
            public void onSuccess(int statusCode)
            {
            }

            @Override
            public void onFailure(int successfulRequests, int failedRequests)
            {
            }
        });

        //-- Done with emitter config
        return emitterBuilder.build();
    }

    private Subject createSubject()
    {
        //-- Configure subject
        Subject.SubjectBuilder subjectBuilder =
                new Subject.SubjectBuilder();
        subjectBuilder.context(appContext);
        Subject subject = subjectBuilder.build();

        // The subject is returned whether or not a device id exists. An empty id only logs an
        // error through RemoteLogger and leaves the subject without a user id.
        String deviceId = DeviceInfo.getInstance().getDeviceId();
        if (TextUtils.isEmpty(deviceId))
        {
            String errorMessage = "Unable to set device id: " + deviceId;
            RemoteLogger.getInstance().logError("SnowplowTracker", errorMessage);
        }
        else
        {
            subject.setUserId(deviceId);
        }
        return subject;
    }


    //--------------------------------------------------------------------------
    //-- Singleton
    //--------------------------------------------------------------------------

    public static synchronized SnowplowAnalyticsTracker getInstance()
    {
        // Creation is lazy and happens under the class lock. The instance still needs init before
        // any event is sent.
        if (instance == null)
            instance = new SnowplowAnalyticsTracker();
        return instance;
    }

    private SnowplowAnalyticsTracker()
    {
    }


    //--------------------------------------------------------------------------
    //-- Track Action
    //--------------------------------------------------------------------------

    public void trackActionStart(final TrackingEvent trackingEvent)
    {
        // Start events carry a fresh NetworkRequestContext put through markFailed, while the end
        // variants use markSucceeded. Otherwise each start and end pair behaves the same.
        NetworkRequestContext requestContext = new NetworkRequestContext();
        requestContext.markFailed();
        trackEvent(trackingEvent, requestContext);
    }

    public void trackActionStartWithContexts(TrackingEvent trackingEvent,
                                             SelfDescribingContext... contexts)
    {
        NetworkRequestContext requestContext = new NetworkRequestContext();
        requestContext.markFailed();
        // The request context is appended after the caller's contexts, so contexts must be a
        // non-null array.
        trackActionWithContextsInternal(trackingEvent, requestContext, contexts);
    }

    public void trackActionEnd(final TrackingEvent trackingEvent)
    {
        NetworkRequestContext requestContext = new NetworkRequestContext();
        requestContext.markSucceeded();
        trackEvent(trackingEvent, requestContext);
    }

    public void trackActionEndWithContexts(TrackingEvent trackingEvent,
                                           SelfDescribingContext... contexts)
    {
        NetworkRequestContext requestContext = new NetworkRequestContext();
        requestContext.markSucceeded();
        trackActionWithContextsInternal(trackingEvent, requestContext, contexts);
    }

    //--------------------------------------------------------------------------
    //-- Track Page View
    //--------------------------------------------------------------------------

    public void trackPageView(final PageName pageName)
    {
        // The cast makes the varargs a one-element array holding null rather than a null array;
        // buildContexts then skips that element.
        trackPageViewWithContexts(pageName, (SelfDescribingContext) null);
    }

    /**
     * pageName must be non-null, because its screenName is read first. The event is built and
     * logged locally even when tracker is null; only the final track call is skipped.
     */
    public void trackPageViewWithContexts(PageName pageName, SelfDescribingContext... contexts)
    {
        //-- Create the event to submit
        ScreenView.Builder<?> screenViewBuilder =
                ScreenView.builder().name(pageName.screenName);

        //-- Let's see the data locally
        if (shouldLogLocally())
        {
            String message = "Page View: " + pageName.screenName;
            Log.w("SnowplowTracker", message);
        }

        //-- Attach any provided contexts
        ArrayList<SelfDescribingJson> selfDescribingContexts = buildContexts(contexts);
        if (!CollectionUtils.isListEmpty(selfDescribingContexts))
            screenViewBuilder.customContext(selfDescribingContexts);

        //-- Submit
        if (tracker == null)
            return;

        ScreenView view = screenViewBuilder.build();
        tracker.track(view);
    }

    //--------------------------------------------------------------------------
    //-- Track Structured / Unstructured
    //--------------------------------------------------------------------------
    public void trackStructured(ConversationAction action)
    {
        // As in trackPageView, the cast produces a one-element array holding null, which
        // buildContexts skips.
        trackStructuredWithContexts(action, (SelfDescribingContext) null);
    }

    public void trackStructuredWithContexts(ConversationAction action, SelfDescribingContext... contexts)
    {
        trackEvent(action, contexts);
    }

    public void trackUnstructured(ActionName actionName)
    {
        trackUnstructuredWithContexts(actionName, (SelfDescribingContext) null);
    }

    public void trackUnstructuredWithContexts(ActionName actionName, SelfDescribingContext... contexts)
    {
        // Unstructured actions take the same trackEvent path, so they are also sent as Structured
        // events with a category, action and label.
        trackEvent(actionName, contexts);
    }

    //--------------------------------------------------------------------------
    //-- Events
    //--------------------------------------------------------------------------

    private void trackActionWithContextsInternal(TrackingEvent trackingEvent,
                                                 NetworkRequestContext requestContext,
                                                 SelfDescribingContext[] contexts
    )
    {
        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
        // request context can be added. A null contexts array would throw a NullPointerException
        // here.
        ArrayList<SelfDescribingContext> combinedSelfDescribingContexts = new ArrayList<>(Arrays.asList(contexts));
        combinedSelfDescribingContexts.add(requestContext);
        // Passing a zero-length array lets toArray allocate a correctly sized
        // SelfDescribingContext array.
        SelfDescribingContext[] allContexts = combinedSelfDescribingContexts.toArray(new SelfDescribingContext[0]);
        trackEvent(trackingEvent, allContexts);
    }

    /**
     * The action, structured and unstructured methods all end here. Category, action and label all
     * come from the LabeledActionEvent, and debug builds also print them with Log.w before
     * submitting.
     */
    private void trackEvent(LabeledActionEvent labeledEvent,
                            SelfDescribingContext... contexts
    )
    {
        //-- Build the event objects to submit
        Structured.Builder<?> eventBuilder = Structured
                .builder()
                .category(labeledEvent.getCategory())
                .action(labeledEvent.getAction())
                .label(labeledEvent.getLabel());

        //-- Let's see the data locally
        if (shouldLogLocally())
        {
            String message = "action: " + labeledEvent.getAction() + "\n" +
                    "category: " + labeledEvent.getCategory() + "\n" +
                    "label: " + labeledEvent.getLabel();
            Log.w("SnowplowTracker", message);
        }

        //-- Attach any provided contexts
        ArrayList<SelfDescribingJson> selfDescribingContexts = buildContexts(contexts);
        if (!CollectionUtils.isListEmpty(selfDescribingContexts))
            eventBuilder.customContext(selfDescribingContexts);

        //-- Submit
        if (tracker == null)
            return;

        // The event is built only once a tracker exists.
        Structured event = eventBuilder.build();
        tracker.track(event);
    }

    /**
     * The PII, geo-data and anonymous-mode flags start false and return whatever the matching
     * setter last stored.
     */
    public boolean isSendPii()
    {
        return sendPii;
    }

    public boolean isSendGeoData()
    {
        return sendGeoData;
    }

    public boolean isAnonymousMode()
    {
        return anonymousMode;
    }


}
