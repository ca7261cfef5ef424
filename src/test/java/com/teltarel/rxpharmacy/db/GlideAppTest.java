/*
 * Checks that GlideApp.with hands back the app's GlideRequests, whose load returns a GlideRequest
 * builder; no image is fetched because the request is never started.
 */
package com.teltarel.rxpharmacy.db;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideAppTest {

    @Test
    public void glideHandsOutTheAppRequestManagerAndBuilders() {
        GlideRequests manager = GlideApp.with(RuntimeEnvironment.getApplication());

        assertTrue(manager.load("http://localhost/logo.png") instanceof GlideRequest);
    }
}
