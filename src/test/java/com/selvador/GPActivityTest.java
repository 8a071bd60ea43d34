package com.selvador;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GPActivityTest {
    @Test
    public void appLaunchesFromItsManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NextApplicationClass);
        ActivityController<GPActivity> controller = Robolectric.buildActivity(GPActivity.class).setup();
        assertSame(controller.get(), GPActivity.currentActivity);
        assertTrue(GPActivity.activityVisible);
    }
}
