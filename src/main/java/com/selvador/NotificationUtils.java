package com.selvador;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

/**
 * Holds the app's single notification channel. Its id is the package name and its name is the app
 * label.
 */
public class NotificationUtils extends ContextWrapper {
    /**
     * Field initializers run after super(base) has set the base context, so getPackageName works
     * here and the fields are set before createChannels runs.
     */
    public final String NOTIFICATION_CHANNEL_ID = getPackageName();
    public final String NOTIFICATION_CHANNEL_NAME = getApplicationInfo().loadLabel(getPackageManager()).toString();
    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);

        createChannels();
    }


    // create app notification channel in android oreo
    @TargetApi(Build.VERSION_CODES.O)
    public void createChannels() {
        // @TargetApi only silences lint; this check is what keeps NotificationChannel from being
        // used below API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create android channel
            NotificationChannel androidChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            // Sets whether notifications posted to this channel should display notification lights
            androidChannel.enableLights(true);
            // Sets whether notification posted to this channel should display notification badge
            androidChannel.setShowBadge(true);
            // Sets whether notifications posted to this channel appear on the lock screen or not
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Repeated calls with the same id are allowed and do not create a second channel.
            manager.createNotificationChannel(androidChannel);
        }
    }
}
