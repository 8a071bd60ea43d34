/*
 * Feeds data messages to NextFirebaseMessagingService and checks what is posted. A Leanplum
 * message is posted with the app's icons. A "service" message gets the app's own notification on
 * channel "com.selvador", opening GPActivity. A message with a helpshift origin is handed on with
 * all its keys, and anything else posts nothing. receive() turns key/value pairs into a Bundle,
 * wraps it in a RemoteMessage and delivers it to a created service.
 */
package com.selvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NextFirebaseMessagingServiceTest {
    /**
     * Robolectric resets notifications between tests, so each test starts with none active.
     */
    private final NotificationManager notifications = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void leanplumPushIsPostedWithTheAppsIcons() {
        receive("lp_message", "Your reward is ready");
        Notification posted = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("Your reward is ready", posted.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is the notification_icon drawable, and a large icon is set as well.
        assertEquals(R.drawable.notification_icon, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
    }

    @Test
    public void serviceMessagePostsTheAppsOwnNotificationOpeningTheGame() {
        receive("service", "news", "origin", "Next", "alert", "New season");
        // A service message is posted under id 0; its channel is created if it is missing, and
        // tapping it opens GPActivity.
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("Next", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New season", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.selvador", posted.getChannelId());
        assertNotNull(notifications.getNotificationChannel("com.selvador"));
        assertEquals(GPActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutANotificationIconTheAppIconIsTheSmallIcon() {
        // The override wraps the resources so that looking up "notification_icon" by name gives 0
        // while every other name resolves as usual; the test relies on the service looking its
        // icon up this way through the application context.
        NextFirebaseMessagingService service = new NextFirebaseMessagingService() {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(super.getApplicationContext()) {
                    @Override
                    public Resources getResources() {
                        Resources real = super.getResources();
                        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                            @Override
                            public int getIdentifier(String name, String type, String pkg) {
                                return name.equals("notification_icon") ? 0 : super.getIdentifier(name, type, pkg);
                            }
                        };
                    }
                };
            }
        };
        // ServiceController.of wraps the existing instance, and create() attaches it like any
        // built service.
        receive(ServiceController.of(service, null).create().get(), "service", "news");
        Notification posted = shadowOf(notifications).getNotification(0);
        // When the lookup gives 0, the app icon becomes the small icon.
        assertEquals(R.drawable.app_icon, posted.getSmallIcon().getResId());
    }

    @Test
    public void helpshiftPushIsHandedOnWithAllItsData() {
        receive("origin", "helpshift", "issue_id", "42");
        String handed = ShadowLog.getLogsForTag("HelpshiftUnity").get(0).msg;
        // The logged text must contain every key=value pair, and no notification is posted for it.
        assertTrue(handed, handed.contains("origin=helpshift") && handed.contains("issue_id=42"));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void messageWithNeitherPostsNothing() {
        // A message with only "alert", and with no lp_message, service or helpshift origin, is
        // ignored.
        receive("alert", "hello");
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    private static void receive(String... keysAndValues) {
        // Each call builds and creates a new service.
        receive(Robolectric.buildService(NextFirebaseMessagingService.class).create().get(), keysAndValues);
    }

    private static void receive(NextFirebaseMessagingService service, String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments are read in key/value pairs; an odd count makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }
}
