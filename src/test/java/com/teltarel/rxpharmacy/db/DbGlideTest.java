package com.teltarel.rxpharmacy.db;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbGlideTest {

    @Test
    public void glideHandsOutTheAppRequestManagerAndBuilders() {
        DbRequestManager manager = DbGlide.getDbRequestManager(RuntimeEnvironment.getApplication());

        assertTrue(manager.load("http://localhost/logo.png") instanceof DbRequestBuilder);
    }
}
