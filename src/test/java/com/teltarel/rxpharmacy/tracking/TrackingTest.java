package com.teltarel.rxpharmacy.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.snowplowanalytics.snowplow.tracker.Emitter;
import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.emitter.EmitterEvent;
import com.snowplowanalytics.snowplow.tracker.payload.Payload;
import com.snowplowanalytics.snowplow.tracker.storage.EventStore;
import com.teltarel.rxpharmacy.common.BuildUtils;
import com.teltarel.rxpharmacy.common.DeviceInfo;
import com.teltarel.rxpharmacy.network.LogRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;
import com.teltarel.rxpharmacy.tracking.events.InboxPushContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.sentry.Sentry;
import io.sentry.event.Event;
import io.sentry.event.helper.ShouldSendEventCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Keeps what the emitter is given instead of storing and sending it. */
    private static class CapturingStore implements EventStore {
        final List<Map> payloads = new CopyOnWriteArrayList<>();

        public void add(Payload payload) { payloads.add(payload.getMap()); }
        public boolean removeEvent(long id) { return true; }
        public boolean removeEvents(List<Long> ids) { return true; }
        public boolean removeAllEvents() { return true; }
        public long getSize() { return 0; }
        public List<EmitterEvent> getEmittableEvents(int limit) { return new ArrayList<>(); }
    }

    @Test
    public void trackedActionReachesSnowplowWithItsContexts() throws Exception {
        // Snowplow keeps the first tracker of the process; close it so init registers a new one
        Tracker.close();
        DeviceInfo.getInstance().init(app);
        SnowplowAnalyticsTracker.getInstance().init(app);
        CapturingStore store = new CapturingStore();
        Tracker.instance().setEmitter(new Emitter.EmitterBuilder("127.0.0.1:18080", app).eventStore(store).build());
        // Robolectric's network has no type name, which Snowplow's mobile context reads
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ReflectionHelpers.setField(connectivity.getActiveNetworkInfo(), "mTypeName", "MOBILE");

        SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(TrackingEvent.REFILL, new InboxPushContext());

        for (int i = 0; i < 100 && store.payloads.isEmpty(); i++) {
            Thread.sleep(50);
        }
        Map event = store.payloads.get(0);
        assertEquals("Action", event.get("se_ca"));
        assertEquals("Refill", event.get("se_ac"));
        String contexts = new String(Base64.decode((String) event.get("cx"), Base64.URL_SAFE)).replace("\\/", "/");
        assertTrue(contexts.contains("iglu:com.teltarel/mobile_inbox_message_push/jsonschema/1-0-0"));
        assertTrue(contexts.contains("iglu:com.teltarel/network_request/jsonschema/"));
        assertTrue(contexts.contains("iglu:com.teltarel/site/jsonschema/"));
    }

    @Test
    public void handledExceptionIsReportedUnlessReportingIsSwitchedOff() throws Exception {
        final List<Event> sent = new ArrayList<>();
        CrashReporter.getInstance().init(app);
        Sentry.getStoredClient().addShouldSendEventCallback(new ShouldSendEventCallback() {
            @Override
            public boolean shouldSend(Event event) {
                sent.add(event);
                return false;
            }
        });

        CrashReporter.getInstance().reportException(new IllegalStateException("boom"));
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getMessage().contains("boom"));

        Field reportingDisabled = BuildUtils.class.getDeclaredField("flagOne");
        reportingDisabled.setAccessible(true);
        reportingDisabled.set(null, true);
        try {
            CrashReporter.getInstance().reportException(new IllegalStateException("hidden"));
        } finally {
            reportingDisabled.set(null, false);
        }
        assertEquals(1, sent.size());
    }

    @Test
    public void remoteLogIsQueuedAsLogRequestWithItsLevel() throws Exception {
        final List<Request<?>> queued = new ArrayList<>();
        RxRequestQueue.getInstance().getRequestQueue(app).addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    queued.add(request);
                }
            }
        });
        RemoteLogger.getInstance().attach(app);

        RemoteLogger.getInstance().logWarning("Tag", "low stock");

        assertEquals(1, queued.size());
        assertTrue(queued.get(0) instanceof LogRequest);
        String body = new String(queued.get(0).getBody(), "UTF-8");
        assertTrue(body.contains("\"logLevel\":\"Warn\""));
        assertTrue(body.contains("Tag: low stock"));
    }
}
