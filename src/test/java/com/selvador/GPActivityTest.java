/*
 * Drives GPActivity, the Unity proxy activity and their helpers through Robolectric. The tests
 * cover launch and visibility state, the storage-permission dialogs, deep links queued until the
 * game names a receiver, and local notifications. Notifications are stored in the "schedule"
 * preferences, turned into alarms on stop and withdrawn on start. Further tests cover licence
 * status, device and push queries, the advertising ID and immersive mode. The helpers read shared
 * Robolectric state such as the latest dialog, log tags, scheduled alarms and active
 * notifications. They rely on Robolectric resetting that state between tests; static
 * advertising-ID info is the one thing cleared by hand after each test.
 */
package com.selvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPActivityTest {
    /**
     * Robolectric builds the application class the manifest names; the helpers below get
     * preferences and system services from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetAdvertisingId() {
        // Advertising-ID info is static and outlives a test, so it is cleared here so that the
        // next test starts without any.
        AdvertisingIdClient.setAdvertisingIdInfo(null);
    }

    @Test
    public void appLaunchesFromItsManifest() {
        assertTrue(app instanceof NextApplicationClass);
        ActivityController<GPActivity> controller = Robolectric.buildActivity(GPActivity.class).setup();
        assertSame(controller.get(), GPActivity.currentActivity);
        // setup() runs through resume, so the static flag is true here; pause() alone is enough to
        // clear it.
        assertTrue(GPActivity.activityVisible);
        controller.pause();
        assertFalse(GPActivity.activityVisible);
    }

    @Test
    public void proxyStartsTheEngineActivityWithTheLaunchExtras() {
        Intent launch = new Intent().putExtra("unity", "-batch");
        com.selvador.bladerunner.rpg.UnityPlayerProxyActivity proxy = Robolectric.buildActivity(
                com.selvador.bladerunner.rpg.UnityPlayerProxyActivity.class, launch).setup().get();
        Intent started = shadowOf(proxy).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("-batch", started.getStringExtra("unity"));
        // Masking checks only that the no-animation bit is set; other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void freshStartAsksForStorageUntilBothAreGranted() {
        GPActivity activity = Robolectric.buildActivity(GPActivity.class).setup().get();
        assertFalse(activity.checkPermissions());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());
        // The negative button is hidden on a first ask, so the only way forward is the positive
        // button, which makes the request.
        assertEquals(View.GONE, rationale.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));

        // The test calls the result directly with both granted; the shadow app holds neither
        // permission, so the result alone must make checkPermissions pass.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.checkPermissions());
    }

    @Test
    public void grantedStorageNeedsNoDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GPActivity activity = Robolectric.buildActivity(GPActivity.class).setup().get();
        assertTrue(activity.checkPermissions());
        // Robolectric clears the latest dialog between tests, so null means this activity showed
        // none.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusalThatMayNotBeAskedAgainOffersTheAppSettings() {
        GPActivity activity = Robolectric.buildActivity(GPActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = requestFromRationale(activity);
        // Write is denied, and shouldShowRequestPermissionRationale keeps its default of false, so
        // the refusal counts as one that may not be asked again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(activity.checkPermissions());

        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package, given as a package-scheme URI.
        assertEquals(Uri.fromParts("package", "com.selvador", null), settings.getData());
    }

    @Test
    public void refusalThatMayBeAskedAgainShowsTheRationaleWithQuit() {
        GPActivity activity = Robolectric.buildActivity(GPActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = requestFromRationale(activity);
        // The rationale flag is set only after the request, for the write permission alone, so the
        // activity sees a refusal that may be asked again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Quit", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void deepLinksReachTheGameInArrivalOrderOnceItSetsAReceiver() {
        ActivityController<GPActivity> game = Robolectric.buildActivity(GPActivity.class, view("com.selvador://a")).setup();
        // The launch link a and the new-intent link b are both held: no Unity message is sent
        // before a receiver is named.
        game.newIntent(view("com.selvador://b"));
        assertEquals(0, unityMessages().size());

        // Naming a receiver flushes the held links in arrival order, one object.method(link)
        // message each.
        UnityDeepLinkHandler.setDeepLinkReceiver("Links", "OnLink");
        assertEquals(Arrays.asList("UnitySendMessage Links.OnLink(com.selvador://a)",
                "UnitySendMessage Links.OnLink(com.selvador://b)"), unityMessages());

        UnityDeepLinkHandler.setDeepLinkReceiver(null, "OnLink");
        game.newIntent(view("com.selvador://c"));
        // With a null object name, link c is held again; an intent with no data adds nothing, so
        // the count stays at two.
        game.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(2, unityMessages().size());
        // Renaming the receiver sends only c; a and b were already delivered and are not resent.
        UnityDeepLinkHandler.setDeepLinkReceiver("Links", "OnLink");
        assertEquals(Arrays.asList("UnitySendMessage Links.OnLink(com.selvador://a)",
                "UnitySendMessage Links.OnLink(com.selvador://b)",
                "UnitySendMessage Links.OnLink(com.selvador://c)"), unityMessages());
    }

    @Test
    public void localNotificationsAreScheduledWhenTheGameStopsAndPulledBackWhenItStarts() throws Exception {
        ActivityController<GPActivity> game = Robolectric.buildActivity(GPActivity.class).setup();
        // A 60-second delay is stored at once under the key "7" as JSON.
        game.get().setLocalNotification(60000, 7, "Come back", "u7");
        // A negative delay lies in the past; at stop only one alarm results, so this entry never
        // gets one.
        game.get().setLocalNotification(-1000, 8, "Too late", "u8");
        assertEquals("Come back", new JSONObject(schedule().getString("7", null)).getString("message"));

        game.pause().stop();
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        JSONObject stored = new JSONObject(schedule().getString("7", null));
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        // The alarm fires at the stored "stime" exactly, and its PendingIntent carries the entry's
        // id.
        assertEquals(stored.getLong("stime"), alarms.get(0).triggerAtTime);
        assertEquals(7, shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra("id", 0));

        LocalNotificationService.postNotification(app, "Next", "shown", 7);
        // Starting again cancels every alarm, empties the stored schedule and removes
        // notifications already shown.
        game.restart();
        assertEquals(0, alarms().size());
        assertEquals(0, schedule().getAll().size());
        assertEquals(0, notifications().getActiveNotifications().length);

        game.stop();
        // The stored schedule was empty after the start, yet the next stop sets one alarm again.
        assertEquals(1, alarms().size());
    }

    @Test
    public void cancellingRemovesEntriesAlarmsAndShownNotifications() {
        ActivityController<GPActivity> game = Robolectric.buildActivity(GPActivity.class).setup();
        game.get().setLocalNotification(60000, 7, "a", "u");
        game.get().setLocalNotification(60000, 9, "b", "u");
        game.pause().stop();
        LocalNotificationService.postNotification(app, "Next", "a", 7);
        LocalNotificationService.postNotification(app, "Next", "b", 9);

        // Cancelling id 7 removes its alarm, its stored entry and its shown notification, and
        // leaves id 9 untouched.
        game.get().cancelLocalNotification(7);
        assertEquals(1, alarms().size());
        assertFalse(schedule().contains("7"));
        assertEquals(9, notifications().getActiveNotifications()[0].getId());
        assertEquals(1, notifications().getActiveNotifications().length);

        game.get().cancelAllLocalNotifications();
        assertEquals(0, alarms().size());
        assertEquals(0, schedule().getAll().size());
        assertEquals(0, notifications().getActiveNotifications().length);

        // Entries set and cancelled while the game runs never reach an alarm, whether cancelled
        // one by one or all at once.
        game.get().setLocalNotification(60000, 5, "queued", "u");
        game.get().cancelLocalNotification(5);
        game.get().setLocalNotification(60000, 6, "queued", "u");
        game.get().cancelAllLocalNotifications();
        game.restart().stop();
        assertEquals(0, alarms().size());
    }

    @Test
    public void storedEntryThatDoesNotParseIsSkipped() throws Exception {
        long stime = System.currentTimeMillis() + 60000;
        // The entry "5" is not JSON and "6" is a full entry due a minute ahead; stopping must skip
        // the first without failing and schedule the second.
        schedule().edit().putString("5", "not json")
                .putString("6", new JSONObject().put("id", 6).put("message", "m").put("userData", "u").put("stime", stime).toString())
                .commit();
        Robolectric.buildActivity(GPActivity.class).setup().pause().stop();
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        assertEquals(stime, alarms.get(0).triggerAtTime);
    }

    @Test
    public void licenceServerRefusalMakesTheStatusUnallowed() {
        GPActivity activity = Robolectric.buildActivity(GPActivity.class).setup().get();
        activity.validateLicense("public-key");
        // Right after the call the status reads 3; it becomes 2 only once the main looper runs
        // queued work, so the answer arrives through the main thread.
        assertEquals(3, activity.getLicenseValidationStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.getLicenseValidationStatus());
    }

    @Test
    public void answersWhatTheGameAsks() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        shadowOf((android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        GPActivity activity = Robolectric.buildActivity(GPActivity.class).setup().get();

        // With Robolectric's defaults, the country comes out as "US", no installer is recorded
        // ("unknown") and the device is not on Wi-Fi.
        assertEquals("robolectric", activity.getDeviceId_2());
        assertEquals("a1b2", activity.getAndroidId());
        assertEquals("US", activity.getCountryCode());
        assertEquals("unknown", activity.getInstallerPackageName());
        assertTrue(activity.wasMusicPlayingBeforeUnityStart());
        assertFalse(activity.isOnWifi());
        assertEquals(app.getString(R.string.games_app_id), activity.getGCMId());

        // The push token is empty until one is saved; the static getter and the instance getter
        // both read the saved value.
        assertEquals("", activity.getPushToken());
        GPActivity.saveFcmToken(app, "token-1");
        assertEquals("token-1", GPActivity.getFcmToken(app));
        assertEquals("token-1", activity.getPushToken());
    }

    @Test
    public void deviceNameCapitalisesTheMakerUnlessTheModelStartsWithIt() {
        // No lifecycle call is made; getDeviceName only reads Build fields, so a bare instance is
        // enough.
        GPActivity activity = Robolectric.buildActivity(GPActivity.class).get();
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        // "acme" with "X1": the model does not start with the maker, so the maker is capitalised
        // and joined with a space.
        assertEquals("Acme X1", activity.getDeviceName());
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("acmePhone");
        // The model "acmePhone" starts with "acme", so the model alone is returned with its first
        // letter capitalised.
        assertEquals("AcmePhone", activity.getDeviceName());
        ShadowBuild.setManufacturer("Acme");
        // The comparison is case-sensitive: "acmePhone" does not start with "Acme", so both parts
        // are kept.
        assertEquals("Acme acmePhone", activity.getDeviceName());
    }

    @Test
    public void advertisingIdIsReadOffTheMainThreadUnlessTrackingIsLimited() throws Exception {
        GPActivity activity = Robolectric.buildActivity(GPActivity.class).setup().get();
        AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info("ad-1", false));
        // On the main thread the ID is not read and "" comes back even though info is set.
        assertEquals("", activity.getAdvertisingID());
        assertEquals("ad-1", offMainThread(activity));
        AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info("ad-1", true));
        // With limited ad tracking, and with no info at all, the off-thread read also gives "".
        assertEquals("", offMainThread(activity));
        AdvertisingIdClient.setAdvertisingIdInfo(null);
        assertEquals("", offMainThread(activity));
    }

    @Test
    public void immersiveModeComesBackAfterVolumeKeysAndWhenTheBarsShow() {
        GPActivity activity = Robolectric.buildActivity(GPActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // 5894 is the visibility value the activity sets once started.
        assertEquals(5894, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // After a volume key the value is reapplied with a 500 ms delay: unchanged at 499 ms,
        // restored at 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(5894, decor.getSystemUiVisibility());

        View.OnSystemUiVisibilityChangeListener listener = shadowOf(decor).getOnSystemUiVisibilityChangeListener();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // A reported visibility that still has the fullscreen flag is left alone; a report of 0,
        // with the bars shown, makes the activity reapply 5894.
        listener.onSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        listener.onSystemUiVisibilityChange(0);
        assertEquals(5894, decor.getSystemUiVisibility());
    }

    /**
     * Package-private so that SafeDkSwitchTest can reuse it; join() makes the worker's write to
     * the array visible before it is read.
     */
    static String offMainThread(GPActivity activity) throws InterruptedException {
        String[] id = new String[1];
        Thread thread = new Thread(() -> id[0] = activity.getAdvertisingID());
        thread.start();
        thread.join();
        return id[0];
    }

    private static ShadowActivity.PermissionsRequest requestFromRationale(GPActivity activity) {
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        return shadowOf(activity).getLastRequestedPermission();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click handler posted, such as the permission
        // request or the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /**
     * Unity messages are read back from the "Unity" log tag in the order they were written.
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private SharedPreferences schedule() {
        return app.getSharedPreferences("schedule", Context.MODE_PRIVATE);
    }

    private List<ScheduledAlarm> alarms() {
        // Cancelled alarms drop out of this list, so its size is the number of alarms still
        // pending.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
