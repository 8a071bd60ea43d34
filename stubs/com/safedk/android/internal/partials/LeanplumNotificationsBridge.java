// Stand-in for SafeDK's notifications bridge, which is not served: posts the notification.
package com.safedk.android.internal.partials;

import android.app.Notification;
import android.app.NotificationManager;

public class LeanplumNotificationsBridge {
    public static void notificationManagerNotify(NotificationManager manager, int id, Notification notification) {
        manager.notify(id, notification);
    }
}
