// Stand-in for Leanplum's FCM service (served only at 5.4.0, see LeanplumPushNotificationCustomizer):
// posts a Leanplum push, one whose data holds Leanplum's message text, through the stored
// customizer, and leaves other messages alone.
package com.leanplum;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.internal.Constants;

import java.util.Map;

public class LeanplumPushFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String text = data.get(Constants.Keys.PUSH_MESSAGE_TEXT);
        if (text == null) {
            return;
        }
        Bundle payload = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            payload.putString(entry.getKey(), entry.getValue());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setAutoCancel(true);
        LeanplumPushNotificationCustomizer customizer = LeanplumPushService.customizer;
        if (customizer != null) {
            customizer.customize(builder, payload);
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(text.hashCode(), builder.build());
    }
}
