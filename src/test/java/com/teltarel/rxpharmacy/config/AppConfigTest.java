/*
 * Checks that finished setup is kept outside the AppConfig singleton: needsSetup is true at first,
 * and completeSetup records a pharmacy and a location. After the cached instance is cleared, a new
 * instance must still report that no setup is needed.
 */
package com.teltarel.rxpharmacy.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void setupStateSurvivesRestart() throws Exception {
        assertTrue(AppConfig.getInstance().needsSetup(context));
        AppConfig.getInstance().completeSetup(context, "pharmacy-1", "location-1");

        // A new process starts with a new instance
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object passed is null.
        instance.set(null, null);

        assertFalse(AppConfig.getInstance().needsSetup(context));
    }
}
