/*
 * Runs one fired local-notification alarm through LocalNotificationService. It schedules id 7
 * twice and builds the service from the intent held by the alarm. Two start commands are sent,
 * with the AsyncTask work run inline and the main looper idled. The test then checks that one
 * notification with the second message was posted, that the stored entry was removed, that the
 * service stopped itself and that no wake lock stays held.
 */
package com.selvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationServiceTest {
    @Test
    public void firedAlarmPostsTheNotificationRemovesTheEntryAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        LocalNotificationService.scheduleNotification(app, 7, "Your energy is half full", "u7", System.currentTimeMillis() + 30000);
        // Scheduling the same id again leaves one stored entry under "7"; the later message is the
        // one posted.
        LocalNotificationService.scheduleNotification(app, 7, "Your energy is full", "u7", System.currentTimeMillis() + 60000);
        assertTrue(app.getSharedPreferences("schedule", Context.MODE_PRIVATE).contains("7"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();

        // The inline executor runs AsyncTask background work on the calling thread, so only the
        // main-thread part waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ServiceController<LocalNotificationService> service =
                Robolectric.buildService(LocalNotificationService.class, fired).create().startCommand(0, 1);
        // The first start's wake lock is kept, because the second start may take a new one and
        // become the latest.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the entry's own id, 7.
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Next", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(app.getSharedPreferences("schedule", Context.MODE_PRIVATE).contains("7"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Both locks are checked, so neither start leaves one held after destroy.
        assertFalse(first.isHeld() || ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
