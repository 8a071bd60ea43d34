// Stand-in for Leanplum's push customizer: the served 5.4.0 takes androidx's builder, not the
// support library's that the app passes.
package com.leanplum;

import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public interface LeanplumPushNotificationCustomizer {
    void customize(NotificationCompat.Builder builder, Bundle notificationPayload);
}
