/*
 * Queues deep-link URLs from VIEW intents and delivers them to a Unity GameObject method once a
 * receiver is known. handleIntent stores each link and tries to dispatch. setDeepLinkReceiver,
 * reached statically through the last constructed instance, sets or clears the receiver; when it
 * sets one, it flushes the queue in arrival order.
 */
package com.selvador;

import android.content.Intent;
import android.util.Log;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.List;

public class UnityDeepLinkHandler {
    static final String TAG = "Next/UnityDeepLinkHandler";
    private String receiverGameObject;
    private String receiverMethod;
    private List<String> storedDeepLinks = new LinkedList<>();

    /**
     * Each constructor call overwrites this field, so the static setter targets the most recently
     * created handler; before any handler is constructed, setDeepLinkReceiver does nothing.
     */
    private static UnityDeepLinkHandler instance = null;

    public UnityDeepLinkHandler () {
        instance = this;
    }

    static public void setDeepLinkReceiver(String recvGameObject, String recvMethod) {
        if (instance != null) {
            instance.setDeepLinkReceiverInternal(recvGameObject, recvMethod);
        }
    }

    public void handleIntent(Intent intent) {
        // Intent.ACTION_VIEW.equals returns false for a null action, so such intents are ignored.
        if (Intent.ACTION_VIEW.equals(safedk_Intent_getAction_830d35ee9f1cbab50142a5e61188aff0(intent))) {
            String deepLink = safedk_Intent_getDataString_f7811ea32686c657fbd734c9fe48590d(intent);
            if (deepLink != null) {
                Log.i(TAG, "Store " + deepLink);
                storedDeepLinks.add(deepLink);
                dispatchDeeplinks();
            }
        }
    }

    private void setDeepLinkReceiverInternal (String recvGameObject, String recvMethod) {
        // Passing null for either argument clears both, and links arriving afterwards are kept
        // until a new receiver is set.
        if ((recvGameObject == null) || (recvMethod == null)) {
            receiverGameObject = null;
            receiverMethod = null;
            Log.i(TAG, "Clear receiver");
        } else {
            receiverGameObject = recvGameObject;
            receiverMethod = recvMethod;
            Log.i(TAG, "Set receiver " + receiverGameObject + " method " + receiverMethod);
            dispatchDeeplinks();
        }
    }

    private void dispatchDeeplinks() {
        if ((receiverGameObject != null) && (receiverMethod != null)) {
            for (String deepLink : storedDeepLinks) {
                Log.i(TAG, "Dispatch " + deepLink);
                UnityPlayer.UnitySendMessage(receiverGameObject, receiverMethod, deepLink);
            }
            // Example: two links stored before setDeepLinkReceiver with Obj and OnLink are sent to
            // OnLink on Obj in arrival order. The queue is then emptied, so neither link is sent
            // again.
            storedDeepLinks.clear();
        }
    }

    /**
     * With a null intent, both getters return DexBridge.generateEmptyObject's result instead of
     * reading the intent.
     */
    public static String safedk_Intent_getAction_830d35ee9f1cbab50142a5e61188aff0(Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getAction()Ljava/lang/String;");
        if (intent == null) {
            return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
        }
        return intent.getAction();
    }

    public static String safedk_Intent_getDataString_f7811ea32686c657fbd734c9fe48590d(Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Intent;->getDataString()Ljava/lang/String;");
        if (intent == null) {
            return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
        }
        return intent.getDataString();
    }
}
