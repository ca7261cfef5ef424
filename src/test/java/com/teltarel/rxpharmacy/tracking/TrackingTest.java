package com.teltarel.rxpharmacy.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.common.BuildUtils;
import com.teltarel.rxpharmacy.network.LogRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;
import com.teltarel.rxpharmacy.tracking.events.InboxPushContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.sentry.Sentry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pharmacyserver.PharmacyServer;

/**
 * The shadow class from Screens replaces Robolectric's network-info shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.NamedNetworkInfo.class)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource standIn = Screens.app(server);

    @Test
    public void trackedActionReachesSnowplowWithItsContexts() throws Exception {
        // The REFILL event is sent together with an InboxPushContext, so the contexts checked
        // below must include that context's schema.
        SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(TrackingEvent.REFILL, new InboxPushContext());

        // Sending is asynchronous, so the test polls the collector's posts until an event with
        // action "Refill" appears.
        Screens.until(() -> collected("Refill") != null);
        JSONObject event = collected("Refill");
        // In the Snowplow tracker protocol se_ca is the structured event's category, se_ac its
        // action and cx the base64 URL-safe encoding of its context JSON.
        assertEquals("Action", event.get("se_ca"));
        // The encoded JSON may write slashes as \/, so they are unescaped before matching the iglu
        // schema URIs.
        String contexts = new String(Base64.decode(event.getString("cx"), Base64.URL_SAFE)).replace("\\/", "/");
        // The inbox push schema is matched with its exact version, but the other two only by
        // prefix, so their versions may change.
        assertTrue(contexts.contains("iglu:com.teltarel/mobile_inbox_message_push/jsonschema/1-0-0"));
        assertTrue(contexts.contains("iglu:com.teltarel/network_request/jsonschema/"));
        assertTrue(contexts.contains("iglu:com.teltarel/site/jsonschema/"));
    }

    /** The event with this action among those the stand-in's collector was posted, or null. */
    private JSONObject collected(String action) throws Exception {
        // Each post is a batch: its "data" array holds several events, and every batch is scanned
        // in the order it was received.
        for (String post : server.received("snowplow")) {
            JSONArray events = new JSONObject(post).getJSONArray("data");
            for (int i = 0; i < events.length(); i++) {
                // optString gives "" for an event without se_ac, so such events never match.
                if (action.equals(events.getJSONObject(i).optString("se_ac"))) {
                    return events.getJSONObject(i);
                }
            }
        }
        // A null return makes the until above keep polling.
        return null;
    }

    @Test
    public void handledExceptionIsReportedUnlessReportingIsSwitchedOff() throws Exception {
        CrashReporter.getInstance().reportException(new IllegalStateException("boom"));
        Screens.until(() -> server.received("sentry").toString().contains("boom"));
        UUID reported = Sentry.getContext().getLastEventId();

        // The flag is a private static field, so it is opened by reflection and set with a null
        // target.
        Field reportingDisabled = BuildUtils.class.getDeclaredField("reportingDisabled");
        reportingDisabled.setAccessible(true);
        reportingDisabled.set(null, true);
        try {
            CrashReporter.getInstance().reportException(new IllegalStateException("hidden"));
        } finally {
            // Restored in finally so later tests report normally even if the call above throws.
            reportingDisabled.set(null, false);
        }
        // Sentry keeps the id of each event it is handed at once; its sending runs later, on its own threads
        assertEquals(reported, Sentry.getContext().getLastEventId());
    }

    @Test
    public void remoteLogIsQueuedAsLogRequestWithItsLevel() throws Exception {
        final List<Request<?>> queued = new ArrayList<>();
        // Volley announces REQUEST_QUEUED from inside RequestQueue.add, so the list fills on the
        // calling thread.
        RxRequestQueue.getInstance().getRequestQueue(app).addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    queued.add(request);
                }
            }
        });
        // The logger needs the app attached before it can queue requests.
        RemoteLogger.getInstance().attach(app);

        RemoteLogger.getInstance().logWarning("Tag", "low stock");

        // Asserted with no wait, so logWarning must add its request before it returns, and only
        // one request may be queued.
        assertEquals(1, queued.size());
        assertTrue(queued.get(0) instanceof LogRequest);
        // getBody is read as UTF-8, and the JSON must carry the level name "Warn" and the tag and
        // message joined as "Tag: low stock".
        String body = new String(queued.get(0).getBody(), "UTF-8");
        assertTrue(body.contains("\"logLevel\":\"Warn\""));
        assertTrue(body.contains("Tag: low stock"));
    }
}
