/*
 * Sets up the application process: it installs MultiDex, starts Leanplum device-id selection on a
 * background thread, and registers a Leanplum push customizer that adds icons. Each call into
 * Leanplum or Google Play services goes through a static wrapper. The wrapper logs the call, skips
 * it when DexBridge reports that SDK as disabled, and otherwise times it between
 * StartTimeStats.startMeasure and stopMeasure. initLeanplum chooses the device-id mode by whether
 * fetching advertising id info throws. sneakyThrow lets that fetch's wrapper rethrow any Throwable
 * without declaring it.
 */
package com.selvador;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumDeviceIdMode;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class NextApplicationClass extends MultiDexApplication {

    private final static String TAG = "ApplicationClass";

    // Prefers the advertising id as Leanplum device id, falls back to the Android id
    final void initLeanplum () {
        try {
            // The returned info is discarded, because only whether this call throws decides the
            // mode. When com.google.ads is disabled, its wrapper returns null without throwing, so
            // ADVERTISING_ID is still chosen.
            safedk_AdvertisingIdClient_getAdvertisingIdInfo_a25a8bf8fb49c143963fe20acf62f4eb(this);
            safedk_Leanplum_setDeviceIdMode_21a7c19fab5e6588c38d9bb80bed8f06(safedk_getSField_LeanplumDeviceIdMode_ADVERTISING_ID_85d4259694cea2035b37967f456961be());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
            Log.i(TAG, "Leanplum error fetching Advertising ID" );
            // Reached when the advertising id fetch or the ADVERTISING_ID mode setting throws an
            // Exception; the Android id mode is then set through the same Leanplum wrapper.
            safedk_Leanplum_setDeviceIdMode_21a7c19fab5e6588c38d9bb80bed8f06(safedk_getSField_LeanplumDeviceIdMode_ANDROID_ID_d68907158633dd361f08c5f31fe40bf5());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex in attachBaseContext makes classes held in secondary dex files
        // loadable before onCreate or any component code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        /** DO NOT TOUCH SAFE DK INSTRUMENTATION */
        Logger.d("SafeDK|SafeDK: App> Lcom/selvador/NextApplicationClass;->onCreate()V");
        // Runs before super.onCreate so the DexBridge hook sees the application ahead of any other
        // start-up work; setLaunching(false, ...) at the end of onCreate pairs with it.
        DexBridge.appClassOnCreateBefore(this);
        /** END OF TOUCH PROTECTION  */

        super.onCreate();

        // Leanplum is initialised on a separate thread
        Thread leanplum = new Thread(new Runnable() { @Override public void run() { initLeanplum(); } });
        // initLeanplum runs off the main thread because AdvertisingIdClient.getAdvertisingIdInfo
        // blocks and is not allowed on the main thread. onCreate does not wait for it, so the
        // device-id mode may be set after the customizer below is registered.
        leanplum.start();

        // Custom Push notification setup
        safedk_LeanplumPushService_setCustomizer_ce7c313d2e7c640c0b526496f4dadbc5(new LeanplumPushNotificationCustomizer() { @Override public void customize(NotificationCompat.Builder builder, Bundle notificationPayload) {

                // Get the notification icon resource id.
                Context context = getBaseContext();
                // Icons are looked up by name at run time; getIdentifier returns 0 when there is
                // no drawable named notification_icon, and that value is passed to setSmallIcon as
                // is.
                int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());

                // Set the notification details.
                builder.setSmallIcon(iconId);

                // The large icon is decoded again from the mipmap named ic_launcher each time
                // Leanplum invokes this customizer.
                Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                        context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName()));

                builder.setLargeIcon(icon);
            }
        });

        /** DO NOT TOUCH SAFE DK INSTRUMENTATION */
        StartTimeStats.getInstance().setLaunching(false, StartTimeStats.LaunchStatus.Application);
        /** END OF TOUCH PROTECTION **/
    }

    /**
     * Returns null without calling Google Play services when com.google.ads is disabled. Otherwise
     * it returns the fetched info, and any Throwable raised along the way is rethrown unchanged
     * through sneakyThrow.
     */
    public static AdvertisingIdClient.Info safedk_AdvertisingIdClient_getAdvertisingIdInfo_a25a8bf8fb49c143963fe20acf62f4eb(Context context) {
        try {
            Logger.d("GoogleMobileAdsAdMob|SafeDK: Call> Lcom/google/android/gms/ads/identifier/AdvertisingIdClient;->getAdvertisingIdInfo(Landroid/content/Context;)Lcom/google/android/gms/ads/identifier/AdvertisingIdClient$Info;");
            if (!DexBridge.isSDKEnabled("com.google.ads")) {
                return null;
            }
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.google.ads",
                    "Lcom/google/android/gms/ads/identifier/AdvertisingIdClient;->getAdvertisingIdInfo(Landroid/content/Context;)Lcom/google/android/gms/ads/identifier/AdvertisingIdClient$Info;");
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            instance.stopMeasure("Lcom/google/android/gms/ads/identifier/AdvertisingIdClient;->getAdvertisingIdInfo(Landroid/content/Context;)Lcom/google/android/gms/ads/identifier/AdvertisingIdClient$Info;");
            return advertisingIdInfo;
        } catch (Throwable thrown) {
            // sneakyThrow never returns; writing throw before it only tells the compiler this path
            // ends, while the original Throwable, checked or not, is what propagates.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * When com.leanplum is disabled the customizer is never registered.
     */
    public static void safedk_LeanplumPushService_setCustomizer_ce7c313d2e7c640c0b526496f4dadbc5(LeanplumPushNotificationCustomizer customizer) {
        Logger.d("Leanplum|SafeDK: Call> Lcom/leanplum/LeanplumPushService;->setCustomizer(Lcom/leanplum/LeanplumPushNotificationCustomizer;)V");
        if (!DexBridge.isSDKEnabled("com.leanplum")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.leanplum",
                "Lcom/leanplum/LeanplumPushService;->setCustomizer(Lcom/leanplum/LeanplumPushNotificationCustomizer;)V");
        LeanplumPushService.setCustomizer(customizer);
        instance.stopMeasure("Lcom/leanplum/LeanplumPushService;->setCustomizer(Lcom/leanplum/LeanplumPushNotificationCustomizer;)V");
    }

    /**
     * Keyed on com.leanplum like the getters below, so when that SDK is disabled the mode argument
     * is ignored. This includes any substitute value those getters produced.
     */
    public static void safedk_Leanplum_setDeviceIdMode_21a7c19fab5e6588c38d9bb80bed8f06(LeanplumDeviceIdMode mode) {
        Logger.d("Leanplum|SafeDK: Call> Lcom/leanplum/Leanplum;->setDeviceIdMode(Lcom/leanplum/LeanplumDeviceIdMode;)V");
        if (!DexBridge.isSDKEnabled("com.leanplum")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.leanplum",
                "Lcom/leanplum/Leanplum;->setDeviceIdMode(Lcom/leanplum/LeanplumDeviceIdMode;)V");
        Leanplum.setDeviceIdMode(mode);
        instance.stopMeasure("Lcom/leanplum/Leanplum;->setDeviceIdMode(Lcom/leanplum/LeanplumDeviceIdMode;)V");
    }

    /**
     * When com.leanplum is disabled, this returns whatever DexBridge.generateEmptyObject builds
     * for the enum type. setDeviceIdMode's wrapper then drops that value, since it checks the same
     * SDK key.
     */
    public static LeanplumDeviceIdMode safedk_getSField_LeanplumDeviceIdMode_ADVERTISING_ID_85d4259694cea2035b37967f456961be() {
        Logger.d("Leanplum|SafeDK: SField> Lcom/leanplum/LeanplumDeviceIdMode;->ADVERTISING_ID:Lcom/leanplum/LeanplumDeviceIdMode;");
        if (!DexBridge.isSDKEnabled("com.leanplum")) {
            return (LeanplumDeviceIdMode) DexBridge.generateEmptyObject("Lcom/leanplum/LeanplumDeviceIdMode;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.leanplum",
                "Lcom/leanplum/LeanplumDeviceIdMode;->ADVERTISING_ID:Lcom/leanplum/LeanplumDeviceIdMode;");
        LeanplumDeviceIdMode mode = LeanplumDeviceIdMode.ADVERTISING_ID;
        instance.stopMeasure("Lcom/leanplum/LeanplumDeviceIdMode;->ADVERTISING_ID:Lcom/leanplum/LeanplumDeviceIdMode;");
        return mode;
    }

    /**
     * Mirror of the ADVERTISING_ID getter, used only on the fallback path of initLeanplum.
     */
    public static LeanplumDeviceIdMode safedk_getSField_LeanplumDeviceIdMode_ANDROID_ID_d68907158633dd361f08c5f31fe40bf5() {
        Logger.d("Leanplum|SafeDK: SField> Lcom/leanplum/LeanplumDeviceIdMode;->ANDROID_ID:Lcom/leanplum/LeanplumDeviceIdMode;");
        if (!DexBridge.isSDKEnabled("com.leanplum")) {
            return (LeanplumDeviceIdMode) DexBridge.generateEmptyObject("Lcom/leanplum/LeanplumDeviceIdMode;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.leanplum",
                "Lcom/leanplum/LeanplumDeviceIdMode;->ANDROID_ID:Lcom/leanplum/LeanplumDeviceIdMode;");
        LeanplumDeviceIdMode mode = LeanplumDeviceIdMode.ANDROID_ID;
        instance.stopMeasure("Lcom/leanplum/LeanplumDeviceIdMode;->ANDROID_ID:Lcom/leanplum/LeanplumDeviceIdMode;");
        return mode;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so no cast actually happens. At the
        // call site T is inferred as RuntimeException, which is why that caller needs no throws
        // clause.
        throw (T) thrown;
    }
}
