// Stand-in for Leanplum's push service (served only at 5.4.0, see LeanplumPushNotificationCustomizer):
// keeps the customizer that LeanplumPushFirebaseMessagingService applies.
package com.leanplum;

public class LeanplumPushService {
    static LeanplumPushNotificationCustomizer customizer;

    public static void setCustomizer(LeanplumPushNotificationCustomizer customizer) {
        LeanplumPushService.customizer = customizer;
    }
}
