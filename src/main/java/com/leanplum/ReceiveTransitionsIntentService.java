/*
 * Handles geofence transition intents on the IntentService worker thread. onHandleIntent checks
 * that the SDK is enabled, records location access and times the inner handler. The inner handler
 * parses a GeofencingEvent and passes enter or exit transitions, with their triggering geofences,
 * to the location manager. Each call into GeofencingEvent goes through a static wrapper that logs
 * it and returns a neutral value when the location SDK is disabled. Otherwise the wrapper times
 * the real call between startMeasure and stopMeasure under the same signature string. Any
 * throwable from parsing or dispatch is handed to Util.handleException, so it does not leave the
 * worker thread.
 */
package com.leanplum;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.leanplum.internal.ActionManager;
import com.leanplum.internal.Log;
import com.leanplum.internal.Util;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.internal.partials.LocationBridge;
import com.safedk.android.utils.Logger;

import java.util.List;

public class ReceiveTransitionsIntentService extends IntentService
{
    /**
     * The StartTimeStats argument is not used. It exists so the public constructor can call
     * loggedStartTimeStats before super runs, because the arguments of this(...) are evaluated
     * first.
     */
    private ReceiveTransitionsIntentService(StartTimeStats startTimeStats) {
        super(measuredServiceName());
    }
    /**
     * Order of steps: loggedStartTimeStats logs, measuredServiceName logs again and starts the
     * measurement, the superclass is built with the worker name, then stopMeasure closes the
     * measurement.
     */
    public ReceiveTransitionsIntentService() {
        this(loggedStartTimeStats());
        StartTimeStats.getInstance().stopMeasure("Lcom/leanplum/ReceiveTransitionsIntentService;-><init>()V");
    }

    // The service name is the same either way; the check only starts the measurement when the SDK is enabled.
    private static String measuredServiceName() {
        Logger.d("Leanplum|SafeDK: Execution> Lcom/leanplum/ReceiveTransitionsIntentService;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("com.leanplum|Lcom/leanplum/ReceiveTransitionsIntentService;-><init>()V");
        return "ReceiveTransitionsIntentService";
    }

    private static StartTimeStats loggedStartTimeStats() {
        Logger.d("Leanplum|SafeDK: Execution> Lcom/leanplum/ReceiveTransitionsIntentService;-><init>()V");
        return StartTimeStats.getInstance();
    }

    /**
     * Runs on the worker thread once per queued intent. When the SDK is disabled, stopSelf is
     * called and the intent is not processed. Otherwise the inner handler runs between
     * startMeasure and stopMeasure under the same signature string.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Logger.d("Leanplum|SafeDK: Execution> Lcom/leanplum/ReceiveTransitionsIntentService;->onHandleIntent(Landroid/content/Intent;)V");
        if (!DexBridge.isSDKEnabled("com.leanplum")) {
            stopSelf();
            return;
        }

        LocationBridge.monitorLocationAccess("com.leanplum", intent, "onHandleIntent");
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.leanplum","Lcom/leanplum/ReceiveTransitionsIntentService;->onHandleIntent(Landroid/content/Intent;)V");
        safedk_ReceiveTransitionsIntentService_onHandleIntent_08cbff40c9345e95a1aa2a7acb8969ce(intent);
        startTimeStats.stopMeasure("Lcom/leanplum/ReceiveTransitionsIntentService;->onHandleIntent(Landroid/content/Intent;)V");
    }

    /**
     * An event that reports an error is only logged with its code. Any transition other than enter
     * or exit is ignored. Enter and exit reach updateStatusForGeofences only when ActionManager
     * has a location manager.
     */
    protected void safedk_ReceiveTransitionsIntentService_onHandleIntent_08cbff40c9345e95a1aa2a7acb8969ce(Intent intent)
    {
        try
        {
            // First check for errors
            GeofencingEvent geofencingEvent = safedk_GeofencingEvent_fromIntent_bbc7c83108b464d9fe29b1397ae1f527(intent);
            // If the location SDK is disabled, fromIntent gives null and hasError gives false, so
            // the else branch runs. There the getters return 0 and an empty list without touching
            // the event, and 0 matches neither enter nor exit, so nothing is dispatched.
            if (safedk_GeofencingEvent_hasError_f377072c91ea3cbb981865021ac52974(geofencingEvent))
            {
                Log.d("Location Client Error with code: " + safedk_GeofencingEvent_getErrorCode_c9b64e1905fadd63861afaee8f501bff(geofencingEvent));
            }
            else
            {
                // Get the transition type.
                int geofenceTransition = safedk_GeofencingEvent_getGeofenceTransition_59e1e4dc93c021ed77b3820c288dcdca(geofencingEvent);
                List<Geofence> triggeredGeofences = safedk_GeofencingEvent_getTriggeringGeofences_11a16801f85d7b45f73666bad6bec885(geofencingEvent);

                // Test that the reported transition was of interest
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
                {
                    // The cast expects a LocationManagerImplementation. Any other type throws
                    // ClassCastException, which the catch below hands to Util.handleException.
                    LocationManagerImplementation locationManager =
                      (LocationManagerImplementation) ActionManager.getLocationManager();
                    if (locationManager != null)
                    {
                        locationManager.updateStatusForGeofences(
                          triggeredGeofences, geofenceTransition);
                    }
                }
            }
        }
        catch (Throwable t)
        {
          // Catching Throwable keeps any failure, including errors from the location library, from
          // escaping onHandleIntent.
          Util.handleException(t);
        }
    }

    /**
     * Returns null instead of parsing when the location SDK is disabled, so callers must accept a
     * null event.
     */
    public static GeofencingEvent safedk_GeofencingEvent_fromIntent_bbc7c83108b464d9fe29b1397ae1f527(Intent intent) {
        Logger.d("GoogleLocation|SafeDK: Call> Lcom/google/android/gms/location/GeofencingEvent;->fromIntent(Landroid/content/Intent;)Lcom/google/android/gms/location/GeofencingEvent;");
        if (!DexBridge.isSDKEnabled("com.google.android.gms.location")) {
            return null;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.android.gms.location", "Lcom/google/android/gms/location/GeofencingEvent;->fromIntent(Landroid/content/Intent;)Lcom/google/android/gms/location/GeofencingEvent;");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        startTimeStats.stopMeasure("Lcom/google/android/gms/location/GeofencingEvent;->fromIntent(Landroid/content/Intent;)Lcom/google/android/gms/location/GeofencingEvent;");
        return geofencingEvent;
    }

    /**
     * Returns 0 when the location SDK is disabled; otherwise it returns the event's error code,
     * timed.
     */
    public static int safedk_GeofencingEvent_getErrorCode_c9b64e1905fadd63861afaee8f501bff(GeofencingEvent geofencingEvent) {
        Logger.d("GoogleLocation|SafeDK: Call> Lcom/google/android/gms/location/GeofencingEvent;->getErrorCode()I");
        if (!DexBridge.isSDKEnabled("com.google.android.gms.location")) {
            return 0;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.android.gms.location", "Lcom/google/android/gms/location/GeofencingEvent;->getErrorCode()I");
        int errorCode = geofencingEvent.getErrorCode();
        startTimeStats.stopMeasure("Lcom/google/android/gms/location/GeofencingEvent;->getErrorCode()I");
        return errorCode;
    }

    /**
     * Returns 0 when disabled. That value equals neither GEOFENCE_TRANSITION_ENTER nor
     * GEOFENCE_TRANSITION_EXIT, so the handler takes no action.
     */
    public static int safedk_GeofencingEvent_getGeofenceTransition_59e1e4dc93c021ed77b3820c288dcdca(GeofencingEvent geofencingEvent) {
        Logger.d("GoogleLocation|SafeDK: Call> Lcom/google/android/gms/location/GeofencingEvent;->getGeofenceTransition()I");
        if (!DexBridge.isSDKEnabled("com.google.android.gms.location")) {
            return 0;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.android.gms.location", "Lcom/google/android/gms/location/GeofencingEvent;->getGeofenceTransition()I");
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        startTimeStats.stopMeasure("Lcom/google/android/gms/location/GeofencingEvent;->getGeofenceTransition()I");
        return geofenceTransition;
    }

    /**
     * When disabled, returns an empty List generated by DexBridge rather than null. The raw List
     * type is what the caller assigns to List<Geofence>.
     */
    public static List safedk_GeofencingEvent_getTriggeringGeofences_11a16801f85d7b45f73666bad6bec885(GeofencingEvent geofencingEvent) {
        Logger.d("GoogleLocation|SafeDK: Call> Lcom/google/android/gms/location/GeofencingEvent;->getTriggeringGeofences()Ljava/util/List;");
        if (!DexBridge.isSDKEnabled("com.google.android.gms.location")) {
            return (List) DexBridge.generateEmptyObject("Ljava/util/List;");
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.android.gms.location", "Lcom/google/android/gms/location/GeofencingEvent;->getTriggeringGeofences()Ljava/util/List;");
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        startTimeStats.stopMeasure("Lcom/google/android/gms/location/GeofencingEvent;->getTriggeringGeofences()Ljava/util/List;");
        return triggeringGeofences;
    }

    /**
     * Returns false when disabled, so the handler goes to the else branch instead of logging an
     * error code.
     */
    public static boolean safedk_GeofencingEvent_hasError_f377072c91ea3cbb981865021ac52974(GeofencingEvent geofencingEvent) {
        Logger.d("GoogleLocation|SafeDK: Call> Lcom/google/android/gms/location/GeofencingEvent;->hasError()Z");
        if (!DexBridge.isSDKEnabled("com.google.android.gms.location")) {
            return false;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.google.android.gms.location", "Lcom/google/android/gms/location/GeofencingEvent;->hasError()Z");
        boolean hasError = geofencingEvent.hasError();
        startTimeStats.stopMeasure("Lcom/google/android/gms/location/GeofencingEvent;->hasError()Z");
        return hasError;
    }
}
