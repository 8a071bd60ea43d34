/*
 * Hosts the Unity player as the app's activity and adds public helper methods for device and
 * locale info, advertising and push identifiers, Wi-Fi state, license checks and local
 * notifications. Immersive fullscreen is reapplied on resume, focus change, configuration change,
 * any system UI change that drops fullscreen, and 500 ms after a volume key. Storage permissions
 * are checked from onCreate, and denied results lead back into rationale dialogs until both are
 * granted or the user quits. Local notifications are kept in the "schedule" preferences and an
 * in-memory queue: onStart moves stored entries into the queue and cancels their alarms, and
 * onStop hands the entries still in the future to LocalNotificationService.
 */
package com.selvador;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permissions callback so that results of the ActivityCompat.requestPermissions
 * calls made in the rationale dialogs arrive in onRequestPermissionsResult.
 */
public class GPActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    static final String TAG = "Next/GPActivity";
    /**
     * Static handle to the running instance, assigned at the start of onCreate before
     * super.onCreate, so static code can reach this activity.
     */
    public static Object currentActivity = null;
    /**
     * True between onResume and onPause, false otherwise.
     */
    public static boolean activityVisible;
    /**
     * Request code passed to both requestPermissions calls; onRequestPermissionsResult ignores
     * results carrying any other code.
     */
    private final int PERMISSION_REQUEST = 20277299;
    /**
     * Set to true only on API 23 and above, once both storage permissions are known to be granted;
     * checkPermissions does not read it on older APIs.
     */
    private boolean permissionsOK = false;

    // Placeholder salt for the license policy obfuscator
    static byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Captured once in onCreate by checkAudioState and returned by the matching getter.
     */
    private boolean wasMusicPlayingBeforeUnityStart = false;
    /**
     * Receives the launch intent from onCreate and any later intent from onNewIntent.
     */
    private UnityDeepLinkHandler deepLinkHandler = new UnityDeepLinkHandler();

    /**
     * Key in the default SharedPreferences that both saveFcmToken and getFcmToken use.
     */
    private static final String FCM_TOKEN = "fcm_token";

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setImmersiveMode()
    {
        // The immersive sticky flag exists only from API 19, so older devices keep the default
        // system UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Immersive sticky fullscreen with hidden navigation and status bars
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void setUIChangeListener()
    {
        // The system can bring the bars back, for example on a swipe. This listener puts immersive
        // mode back whenever the reported visibility lacks SYSTEM_UI_FLAG_FULLSCREEN.
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                    setImmersiveMode();
                }
            }
        });
    }

    /**
     * Static, so it can be called with any Context and without an activity instance; apply()
     * writes to disk asynchronously.
     */
    public static void saveFcmToken(Context context, String token) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(FCM_TOKEN, token).apply();
    }

    public static String getFcmToken(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no token has been saved yet; getPushToken turns that null into an
        // empty string.
        return prefs.getString(FCM_TOKEN, null);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showMessageOKCancel(final String message, final String ok, final String cancel, final boolean cancelable, final DialogInterface.OnClickListener listener) {
        final Activity activity = this;
        // getIdentifier returns 0 when the package has no style named AlertDialog, and
        // AlertDialog.Builder then uses the default alert dialog theme.
        final int resId = this.getResources().getIdentifier("AlertDialog", "style", this.getPackageName());

        // runOnUiThread runs the block at once when already on the UI thread and otherwise posts
        // it there, so callers on any thread can show the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, resId)
                        .setMessage(message)
                        .setPositiveButton(ok, listener);

                // Without cancelable only the positive button appears; together with
                // setCancelable(false) and no outside-touch cancel, the dialog closes only through
                // its buttons.
                if (cancelable) {
                    builder.setNegativeButton(cancel, listener);
                }

                builder.setCancelable(false);
                AlertDialog d = builder.create();
                d.setCanceledOnTouchOutside(false);
                d.show();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents delivered to the already-running instance are handled here; the launch intent is
        // handled in onCreate.
        deepLinkHandler.handleIntent(intent);
    }

    public String getDeviceId_2() {
        return Build.DEVICE;
    }

    private int licenseValidationStatus = 0;
    private static final int LICENSE_STATUS_UNKNOWN = 0;
    private static final int LICENSE_STATUS_ALLOWED = 1;
    private static final int LICENSE_STATUS_UNALLOWED = 2;
    private static final int LICENSE_STATUS_ERROR = -1;
    private static final int LICENSE_STATUS_WAITING_FOR_RESPONSE = 3;

    public int getLicenseValidationStatus() {
        return licenseValidationStatus;
    }

    /**
     * Asynchronous: the status stays WAITING_FOR_RESPONSE (3) until one of the callbacks sets it,
     * so callers poll getLicenseValidationStatus.
     */
    public void validateLicense(String base64PublicKey) {
        Log.e(TAG, "LicenseChecker validating license...");
        licenseValidationStatus = LICENSE_STATUS_WAITING_FOR_RESPONSE;
        Context context = this.getBaseContext();
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        APKExpansionPolicy aep = new APKExpansionPolicy(context, new AESObfuscator(SALT, context.getPackageName(), deviceId));
        // Clears the policy's previously stored state so each validation starts fresh.
        aep.resetPolicy();
        LicenseChecker checker = new LicenseChecker(context, aep, base64PublicKey);
        checker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                Log.e(TAG, "LicenseChecker ALLOW, reason " + reason);
                licenseValidationStatus = LICENSE_STATUS_ALLOWED;
            }

            @Override
            public void dontAllow(int reason) {
                Log.e(TAG, "LicenseChecker DON'T ALLOW, reason " + reason);

                // Only reason 561 maps to UNALLOWED (2); every other reason sets UNKNOWN (0), the
                // same value as before any check was made.
                if (reason == 561) {
                    licenseValidationStatus = LICENSE_STATUS_UNALLOWED;
                } else {
                    licenseValidationStatus = LICENSE_STATUS_UNKNOWN;
                }
            }

            @Override
            public void applicationError(int errorCode) {
                Log.e(TAG, "LicenseChecker APPLICATION ERROR error code " + errorCode);
                licenseValidationStatus = LICENSE_STATUS_ERROR;
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop, handing the queued notifications to the service as the activity
        // leaves the foreground.
        processNotificationQueue();
    }

    public void onResume()
    {
        // Reapplied before super.onResume, because returning to the activity can bring the system
        // bars back.
        setImmersiveMode();
        super.onResume();
        activityVisible = true;
    }

    public void onPause() {
        super.onPause();
        activityVisible = false;
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        setImmersiveMode();
        super.onWindowFocusChanged(hasFocus);
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        setImmersiveMode();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Posts setImmersiveMode n milliseconds later on the main looper, so it may be called from any
     * thread.
     */
    public void setImmersiveModeDelayed(int n)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable()
        {
            public void run()
            {
                setImmersiveMode();
            }
        };
        handler.postDelayed(r, n);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Volume keys get a delayed reapply of 500 ms instead of an immediate one; the key event
        // is still passed to super.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
        {
            setImmersiveModeDelayed(500);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns the value of the APP_ID meta-data entry, or null when the entry is missing; when the
     * app has no meta-data at all, ai.metaData is null, the NullPointerException is caught and ""
     * is returned.
     */
    public String getGCMId()
    {
        Bundle metaData = null;
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            metaData = ai.metaData;

            return metaData.getString("com.google.android.gms.games.APP_ID");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        catch (NullPointerException e)
        {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return "";
    }

    public String getPushToken() {
        String token = getFcmToken(this);
        // Maps a missing token to "", so callers always get a non-null String.
        if (null == token) token = "";
        return token;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public String getAndroidId()
    {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getCountryCode() {
        // From API 24 it picks the first configured locale that matches a locale the app's assets
        // provide; older APIs use the single configured locale. The result is "" when the chosen
        // locale carries no country.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().getFirstMatch(getResources().getAssets().getLocales()).getCountry();
        } else {
            return getResources().getConfiguration().locale.getCountry();
        }
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // For example, manufacturer "xyz" and model "xyz Phone 3" give "Xyz Phone 3", while
        // manufacturer "xyz" and model "P3" give "Xyz P3".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character changes, for example "abc" becomes "Abc"; null or empty input
     * yields "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private void checkAudioState() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Records whether any app was playing music audio at the time of the call.
        wasMusicPlayingBeforeUnityStart = audioManager.isMusicActive();
    }

    public void cancelLocalNotification(int id) {
        // Keys are the decimal id, for example "42", matching what setLocalNotification writes;
        // removing the key keeps enqueuePendingNotifications from restoring it.
        getSharedPreferences("schedule", Context.MODE_PRIVATE).edit().remove("" + id).apply();

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent(this, LocalNotificationService.class);
        // FLAG_NO_CREATE returns null when no PendingIntent with this request code and service
        // intent exists, so nothing is created just to be cancelled.
        PendingIntent pi = PendingIntent.getService(this, id, notificationIntent, PendingIntent.FLAG_NO_CREATE);
        if (null != pi) {
            am.cancel(pi);
        }

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);

        // Decrementing i after a removal rechecks the element that shifted into that index, so
        // every queued entry with this id is removed.
        for (int i = 0; i < notificationQueue.size(); ++i) {
            if (notificationQueue.get(i).id == id) {
                notificationQueue.remove(i);
                i--;
            }
        }
    }

    public void cancelAllLocalNotifications() {
        SharedPreferences schedule = getSharedPreferences("schedule", Context.MODE_PRIVATE);
        // The keys are read before the clear, because they are still needed to cancel each alarm
        // below.
        Set<String> keys = schedule.getAll().keySet();
        schedule.edit().clear().apply();

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(this, LocalNotificationService.class);
        for (String key : keys) {
            // Integer.decode turns the stored key back into the id, for example "-7" into -7.
            int id = Integer.decode(key);
            PendingIntent pi = PendingIntent.getService(this, id, notificationIntent, PendingIntent.FLAG_NO_CREATE);
            if (null != pi) {
                am.cancel(pi);
            }
        }

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app is showing, not only those scheduled
        // through this class.
        nm.cancelAll();

        notificationQueue.clear();
    }

    public void setLocalNotification(int delay, int id, String msg, String userData) {
        try {
            // The delay is in milliseconds, for example 60000 at time T gives stime T + 60000 as
            // an absolute epoch time.
            long stime = System.currentTimeMillis() + delay;

            JSONObject jso = new JSONObject();
            jso.put("message", msg);
            jso.put("userData", userData);
            jso.put("stime", stime);
            jso.put("id", id);

            // Stored as JSON so enqueuePendingNotifications can rebuild the entry; a reused id
            // overwrites its preferences entry, while the queue gains another entry for it.
            getSharedPreferences("schedule", Context.MODE_PRIVATE).edit().putString("" + id, jso.toString()).apply();

            // Before adding, queued entries whose time has already passed are dropped, with the
            // same i-- rescan as in cancelLocalNotification.
            for (int i = 0; i < notificationQueue.size(); ++i) {
                if (notificationQueue.get(i).stime < System.currentTimeMillis()) {
                    notificationQueue.remove(i);
                    i--;
                }
            }

            // Added even if stime is already past; processNotificationQueue skips such entries
            // when it runs.
            notificationQueue.add(new NotificationData(id, msg, userData, stime));

        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
    }

    /**
     * Filled by setLocalNotification and enqueuePendingNotifications, pruned by
     * cancelLocalNotification, and emptied by processNotificationQueue and
     * cancelAllLocalNotifications.
     */
    List<NotificationData> notificationQueue = new ArrayList<>();

    /**
     * One pending notification; stime is an absolute epoch time in milliseconds.
     */
    private class NotificationData {
        public int id;
        public String msg;
        public String userData;
        public long stime;

        public NotificationData(int id, String msg, String userData, long stime) {
            this.id = id;
            this.msg = msg;
            this.userData = userData;
            this.stime = stime;
        }
    }

    /**
     * Only entries strictly in the future are scheduled; the clear afterwards discards past ones
     * as well.
     */
    private void processNotificationQueue() {
        for (NotificationData data : notificationQueue) {
            if (data.stime > System.currentTimeMillis()) {
                LocalNotificationService.scheduleNotification(this, data.id, data.msg, data.userData, data.stime);
            }
        }

        notificationQueue.clear();
    }

    /**
     * Called from onStart to move every stored notification into the in-memory queue and stop its
     * alarm, so nothing fires while the activity is in the foreground; onStop later reschedules
     * them.
     */
    private void enqueuePendingNotifications() {
        SharedPreferences schedule = getSharedPreferences("schedule", Context.MODE_PRIVATE);
        Set<String> keys = schedule.getAll().keySet();

        Set<String> pending = new HashSet<>();
        // Values go into a Set, so two identical JSON strings collapse into a single queue entry.
        for (Object value : schedule.getAll().values().toArray()) {
            pending.add(value.toString());
        }
        // The preferences are cleared before parsing, so an entry that fails to parse is logged
        // below and then lost.
        schedule.edit().clear().apply();

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(this, LocalNotificationService.class);

        int enqueuedCount = 0;
        // A malformed string or a missing field throws inside the try; that entry is skipped and
        // the rest are still parsed.
        for (String value : pending) {
            try {
                JSONObject notificationData = new JSONObject(value);
                notificationQueue.add(new NotificationData(notificationData.getInt("id"),
                        notificationData.getString("message"), notificationData.getString("userData"), notificationData.getLong("stime")));
                enqueuedCount++;
            } catch (Exception ex) {
                Log.e(TAG, "Could not deserialize " + value + " because " + ex.getMessage());
            }
        }

        // Cancels the alarm for every stored id, matching request code and service intent the same
        // way cancelLocalNotification does.
        for (String key : keys) {
            int id = Integer.decode(key);
            PendingIntent pi = PendingIntent.getService(this, id, notificationIntent, PendingIntent.FLAG_NO_CREATE);
            if (null != pi) {
                am.cancel(pi);
            }
        }

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    public boolean checkPermissions() {
        // Below API 23 permissions are granted at install time, so this returns true there
        // regardless of the flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? permissionsOK : true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showRationale(final boolean cancelable) {
        final Activity activity = this;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ActivityCompat.requestPermissions(activity, new String[]
                            {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, PERMISSION_REQUEST);
                }
                else {
                    (new Handler()).post(new Runnable() {
                        @Override public void run() {
                            activity.finish();
                            System.exit(0);
                        }
                    });
                }
            }
        };
        // With cancelable false the user sees only OK, so the first prompt cannot be declined.
        showMessageOKCancel("The game needs access to storage to save its data.", "OK", "Quit", cancelable, onClickListener);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showRationaleWithGoToSettings() {
        final Activity activity = this;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ActivityCompat.requestPermissions(activity, new String[]
                            {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, PERMISSION_REQUEST);
                }
                else {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        };
        // Always cancelable, so both the request button and the settings button appear.
        showMessageOKCancel("Storage access was denied. You can allow it in the app's settings.", "OK", "Settings", true, onClickListener);
    }

    private void askPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both storage permissions must be granted to set the flag; if either is missing the
            // non-cancelable rationale is shown.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permissions already granted.");
                permissionsOK = true;
            }
            else {
                showRationale(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {


        Log.e("OnReuetPermisionResult","start of the function");
        boolean readPermissionOK = false;
        boolean writePermissionOK = false;

        // Results for any other request code are ignored and change no state.
        if (requestCode == PERMISSION_REQUEST ) {
            if (permissions != null && grantResults != null) {
                // The loop stops at the shorter of the two arrays, so mismatched lengths cannot
                // index past either one.
                for (int i = 0; i < permissions.length && i < grantResults.length; ++i) {
                    if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        readPermissionOK = true;
                    }
                    else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        writePermissionOK = true;
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (readPermissionOK && writePermissionOK) {
                    Log.i(TAG, "Permissions granted.");
                    permissionsOK = true;
                }
                else {
                    // A denied permission without rationale means the user chose not to be asked again
                    boolean showGoToSettings = (!readPermissionOK && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) ||
                            (!writePermissionOK && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE));

                    // For example, read granted but write denied with no rationale available leads
                    // to the settings dialog; a plain denial with rationale available leads to the
                    // cancelable dialog.
                    if (showGoToSettings) {
                        showRationaleWithGoToSettings();
                    }
                    else {
                        showRationale(true);
                    }
                }
            }
        }
    }

    /**
     * Returns "" when limit-ad-tracking is on or when any step throws, including the exception the
     * identifier client throws when called on the main thread.
     */
    public String getAdvertisingID() {
        String adId = "";
        try {
            AdvertisingIdClient.Info adInfo = getAdvertisingIdInfo(this);
            boolean isLAT = isLimitAdTrackingEnabled(adInfo);
            if (!isLAT) {
                adId = getAdvertisingIdOf(adInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
            Log.i(TAG, "Leanplum error fetching Advertising ID");
            adId = "";
        }
        return adId;
    }

    /**
     * Each of these three wrappers logs the call, returns a fallback when DexBridge reports the
     * "com.google.ads" SDK disabled, and otherwise brackets the real call with StartTimeStats
     * start and stop measurements.
     */
    public static String getAdvertisingIdOf(AdvertisingIdClient.Info adInfo) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Call> Lcom/google/android/gms/ads/identifier/AdvertisingIdClient$Info;->getId()Ljava/lang/String;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.google.ads",
                "Lcom/google/android/gms/ads/identifier/AdvertisingIdClient$Info;->getId()Ljava/lang/String;");
        String id = adInfo.getId();
        stats.stopMeasure("Lcom/google/android/gms/ads/identifier/AdvertisingIdClient$Info;->getId()Ljava/lang/String;");
        return id;
    }

    public static boolean isLimitAdTrackingEnabled(AdvertisingIdClient.Info adInfo) {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Call> Lcom/google/android/gms/ads/identifier/AdvertisingIdClient$Info;->isLimitAdTrackingEnabled()Z");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            return false;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.google.ads",
                "Lcom/google/android/gms/ads/identifier/AdvertisingIdClient$Info;->isLimitAdTrackingEnabled()Z");
        boolean limitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
        stats.stopMeasure("Lcom/google/android/gms/ads/identifier/AdvertisingIdClient$Info;->isLimitAdTrackingEnabled()Z");
        return limitAdTrackingEnabled;
    }

    public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) throws Exception {
        Logger.d("GoogleMobileAdsAdMob|SafeDK: Call> Lcom/google/android/gms/ads/identifier/AdvertisingIdClient;->getAdvertisingIdInfo(Landroid/content/Context;)Lcom/google/android/gms/ads/identifier/AdvertisingIdClient$Info;");
        if (!DexBridge.isSDKEnabled("com.google.ads")) {
            // With the SDK disabled this returns null; getAdvertisingID still works because the
            // other two wrappers hit the same disabled check before touching adInfo.
            return null;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.google.ads",
                "Lcom/google/android/gms/ads/identifier/AdvertisingIdClient;->getAdvertisingIdInfo(Landroid/content/Context;)Lcom/google/android/gms/ads/identifier/AdvertisingIdClient$Info;");
        AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        stats.stopMeasure("Lcom/google/android/gms/ads/identifier/AdvertisingIdClient;->getAdvertisingIdInfo(Landroid/content/Context;)Lcom/google/android/gms/ads/identifier/AdvertisingIdClient$Info;");
        return advertisingIdInfo;
    }


    public String getInstallerPackageName() {
        String  installerName;

        PackageManager manager = getPackageManager();

        try {
            ApplicationInfo ai = manager.getApplicationInfo(getPackageName(), 0);
            String installer = manager.getInstallerPackageName(ai.packageName);
            // A null installer becomes "unknown" while a failure becomes "", so callers can tell
            // the two cases apart.
            installerName = installer == null ? "unknown" : installer;

            } catch (Exception e) {
                Log.e(TAG, e.toString());
                installerName = "";
            }

        return installerName;
    }

    public boolean wasMusicPlayingBeforeUnityStart() {
        return wasMusicPlayingBeforeUnityStart;
    }

    public boolean isOnWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 21 every network is scanned and any connected Wi-Fi one returns true; older
        // APIs query the Wi-Fi type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network []nets = connectivityManager.getAllNetworks();

            for(Network network : nets) {
                NetworkInfo ni = connectivityManager.getNetworkInfo(network);
                if((ni!=null && ni.isConnected()) && (ni.getType() == ConnectivityManager.TYPE_WIFI)) {
                    return true;
                }
            }
            return false;
        }
        else {
            NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return ni != null && ni.isConnected();
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.d("SafeDK|SafeDK: Launcher> Lcom/selvador/GPActivity;->onCreate(Landroid/os/Bundle;)V");
        // Marks launch as in progress; onStart and onDestroy set it back to false.
        StartTimeStats.getInstance().setLaunching(true, StartTimeStats.LaunchStatus.LauncherActivity);
        currentActivity = this;
        super.onCreate(savedInstanceState);

		Log.i(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
		Log.i(TAG, "Build.BOARD:           " + Build.BOARD);
		Log.i(TAG, "Build.BRAND:           " + Build.BRAND);
		Log.i(TAG, "Build.DEVICE:          " + Build.DEVICE);
		Log.i(TAG, "Build.HARDWARE:        " + Build.HARDWARE);
		Log.i(TAG, "Build.ID:              " + Build.ID);
		Log.i(TAG, "Build.MANUFACTURER:    " + Build.MANUFACTURER);
		Log.i(TAG, "Build.MODEL:           " + Build.MODEL);
		Log.i(TAG, "Build.PRODUCT:         " + Build.PRODUCT);

        // Runs after super.onCreate, so it reflects the audio state at that moment.
        checkAudioState();

		try
		{

		getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);

		}
		catch (PackageManager.NameNotFoundException e)
		{
		Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		}
		catch (NullPointerException e)
		{
		Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}

        setUIChangeListener();
        // The launch intent is handled here; later intents go through onNewIntent.
        deepLinkHandler.handleIntent(getIntent());
        // Runs last in onCreate and may show the non-cancelable storage dialog on API 23 and
        // above.
        askPermissions();
	}

    @Override
    public void onDestroy() {
        Logger.d("SafeDK|SafeDK: Launcher> Lcom/selvador/GPActivity;->onDestroy()V");
        super.onDestroy();
        StartTimeStats.getInstance().setLaunching(false, StartTimeStats.LaunchStatus.LauncherActivity);
    }

    @Override
    protected void onStart() {
        Logger.d("SafeDK|SafeDK: Launcher> Lcom/selvador/GPActivity;->onStart()V");
        super.onStart();
        // Runs after super.onStart, pulling stored notifications into the queue that onStop later
        // schedules.
        enqueuePendingNotifications();
        StartTimeStats.getInstance().setLaunching(false, StartTimeStats.LaunchStatus.LauncherActivity);
    }
}
