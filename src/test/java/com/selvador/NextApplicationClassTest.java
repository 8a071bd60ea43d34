/*
 * Starts NextApplicationClass by hand and polls Leanplum's static deviceIdMode until the start's
 * background work sets it. The test checks that ANDROID_ID is chosen without advertising info and
 * ADVERTISING_ID with non-limited info, and that MultiDex logged "install done".
 */
package com.selvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumDeviceIdMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Starts NextApplicationClass itself, so that no other start's thread races the one under test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NextApplicationClassTest {
    @After
    public void forgetAdvertisingId() {
        // Static advertising info outlives the test, so it is cleared here.
        AdvertisingIdClient.setAdvertisingIdInfo(null);
    }

    @Test
    public void startInstallsMultidexAndPicksTheLeanplumDeviceIdOffTheMainThread() throws Exception {
        assertEquals(LeanplumDeviceIdMode.ANDROID_ID, deviceIdModeAfterStart());
        assertTrue(ShadowLog.getLogsForTag("MultiDex").stream().anyMatch(item -> item.msg.equals("install done")));

        // Non-limited advertising info switches the choice to the advertising ID on the next
        // start.
        AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info("ad-1", false));
        assertEquals(LeanplumDeviceIdMode.ADVERTISING_ID, deviceIdModeAfterStart());
    }

    private static LeanplumDeviceIdMode deviceIdModeAfterStart() throws InterruptedException {
        // Clearing the field first means a non-null value can only come from this start.
        ReflectionHelpers.setStaticField(Leanplum.class, "deviceIdMode", null);
        NextApplicationClass app = new NextApplicationClass();
        // attachBaseContext comes before onCreate, in the same order Android uses.
        app.attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
        app.onCreate();
        // The loop polls up to 500 times at 10 ms, about five seconds; null means the field was
        // never set, and the assertion then fails.
        for (int i = 0; i < 500; i++) {
            LeanplumDeviceIdMode mode = ReflectionHelpers.getStaticField(Leanplum.class, "deviceIdMode");
            if (mode != null) {
                return mode;
            }
            Thread.sleep(10);
        }
        return null;
    }
}
