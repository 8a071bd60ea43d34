/*
 * Checks that ReceiveTransitionsIntentService writes one Leanplum log line for each geofence in an
 * enter or exit intent, and none for a dwell transition or an error intent. transition() builds
 * intents the way Play services location delivers them, with each geofence serialized to bytes.
 * handle() runs each intent through a newly created service. The test then reads the "Leanplum"
 * log tag in order. Leanplum's application context and an installed Play services package are set
 * up before any intent is handled.
 */
package com.leanplum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTransitionsIntentServiceTest {
    @Test
    public void enterAndExitReachTheLocationManagerWhileOtherTransitionsAndErrorsDoNot() {
        // The host's part: Leanplum's context and an installed Google Play services package.
        Application app = RuntimeEnvironment.getApplication();
        Leanplum.setApplicationContext(app);
        // Registers a package under the Play services name with the shadow package manager, so
        // code that looks that package up finds it installed.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.versionCode = 12451000;
        shadowOf(app.getPackageManager()).installPackage(playServices);

        handle(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "home", "gym"));
        handle(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "shop"));
        handle(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "park"));
        // An error intent carries an error code and no transition extra; it must add nothing to
        // the log.
        handle(new Intent().putExtra("gms_error_code", 1000));

        List<String> updates = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Leanplum")) {
            updates.add(item.msg);
        }
        // Order follows handling order, then request-id order within one intent: home and gym from
        // the first intent, then shop; dwell and error add none.
        assertEquals(Arrays.asList("Geofence home enter", "Geofence gym enter", "Geofence shop exit"), updates);
    }

    private static void handle(Intent intent) {
        // A fresh service per intent; calling onHandleIntent directly runs the work synchronously
        // on the test thread.
        Robolectric.buildService(ReceiveTransitionsIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private static Intent transition(int transition, String... requestIds) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : requestIds) {
            // The cast is needed because build() returns the Geofence interface while the
            // serializer takes a SafeParcelable; the list extra holds these byte arrays.
            geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) new Geofence.Builder()
                    .setRequestId(id).setCircularRegion(51.5, -0.12, 100).setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transition).setLoiteringDelay(1000).build()));
        }
        // These are the transition and geofence-list keys that Play services location intents
        // carry.
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }
}
