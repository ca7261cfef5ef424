/*
 * Launches the app as a device would and saves a picture of where it ends up. A PharmacyServer is
 * started first. Then the launcher intent's activity is built, given about two seconds of
 * main-looper idling, and replaced by whatever activity it started, until one starts none. That
 * last screen's decor view is drawn into target/start-screen.png. Before the server stops, the
 * test waits for the Snowplow event store to empty.
 */
package com.teltarel.rxpharmacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.storage.EventStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pharmacyserver.PharmacyServer;

/**
 * The start command (README): starts the stand-in pharmacy server, launches the manifest's launcher
 * activity under Robolectric, follows the screens it opens, and saves the last one to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Screens.NamedNetworkInfo.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PharmacyServer server = new PharmacyServer();
        // Started directly, with no retry while the port is busy; the finally block stops it even
        // when a step fails.
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity screen = null;
            while (intent != null) {
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                // Forty rounds of idling with a 50 ms sleep give background threads about 2 s to
                // post results for the next idle to deliver.
                for (int i = 0; i < 40; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                // Takes only the first activity this screen started; any others it started are not
                // followed.
                intent = shadowOf(screen).getNextStartedActivity();
            }
            View view = screen.getWindow().getDecorView();
            // The @Config qualifiers set a 360x640 dp screen at xhdpi, i.e. 720x1280 pixels, and
            // the bitmap takes the decor view's measured size.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File("target/start-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + screen.getClass().getSimpleName() + ": " + file);
            // the launch's analytics events, which the emitter sends on its own clock, reach the stand-in before it stops
            EventStore events = Tracker.instance().getEmitter().getEventStore();
            // Waits at most 400 × 50 ms = 20 s, stopping early once the store holds no events.
            for (int i = 0; i < 400 && events.getSize() > 0; i++) {
                Thread.sleep(50);
            }
        } finally {
            server.stop();
        }
    }
}
