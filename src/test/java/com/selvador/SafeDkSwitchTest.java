/*
 * Switches the Leanplum, Google ads and Firebase messaging SDKs off through DexBridge and checks
 * the app's reaction. Leanplum exceptions carry the SafeDK message, and initLeanplum leaves the
 * device-ID mode unset. The advertising ID reads as "" even off the main thread, and an incoming
 * push posts nothing. The switches are static, so the @After method turns all three back on and
 * clears the advertising info.
 */
package com.selvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumException;
import com.safedk.android.internal.DexBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** With SDKs switched off by SafeDK, their wrappers answer neutral values and the app still runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SafeDkSwitchTest {
    /**
     * The SDK package names that are switched off and, after the test, back on.
     */
    private static final String[] SDKS = {"com.leanplum", "com.google.ads", "com.google.firebase.messaging"};

    @After
    public void switchBackOn() {
        for (String sdk : SDKS) {
            DexBridge.setSDKEnabled(sdk, true);
        }
        AdvertisingIdClient.setAdvertisingIdInfo(null);
    }

    @Test
    public void disabledSdksAreSkippedAndTheAppStillRuns() throws Exception {
        for (String sdk : SDKS) {
            DexBridge.setSDKEnabled(sdk, false);
        }
        Application context = RuntimeEnvironment.getApplication();
        // With Leanplum off, any LeanplumException message is replaced by the SafeDK notice,
        // whatever text was passed.
        assertEquals("SafeDK: SDK com.leanplum has been disabled", new LeanplumException("boom").getMessage());

        ReflectionHelpers.setStaticField(Leanplum.class, "deviceIdMode", null);
        NextApplicationClass app = new NextApplicationClass();
        app.attachBaseContext(context.getBaseContext());
        app.initLeanplum();
        // deviceIdMode stays null, so initLeanplum did not choose a device ID while Leanplum was
        // off.
        assertNull(ReflectionHelpers.getStaticField(Leanplum.class, "deviceIdMode"));

        AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info("ad-1", false));
        GPActivity activity = Robolectric.buildActivity(GPActivity.class).setup().get();
        // Info is available and not limited, yet the off-thread read still gives "" because the
        // ads SDK is off.
        assertEquals("", GPActivityTest.offMainThread(activity));

        Bundle data = new Bundle();
        data.putString("service", "news");
        // The message carries both the service and lp_message keys, which would each post
        // something when the SDKs are on; here no notification is posted.
        data.putString("lp_message", "hi");
        Robolectric.buildService(NextFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
