// Stand-in for SafeDK's DexBridge, which is not served. SafeDK's remote switch is not rebuilt: every
// SDK is enabled until a call to setSDKEnabled turns one off.
package com.safedk.android.internal;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DexBridge {
    private static final Set<String> disabledSdks = ConcurrentHashMap.newKeySet();

    public static void setSDKEnabled(String sdkPackage, boolean enabled) {
        if (enabled) {
            disabledSdks.remove(sdkPackage);
        } else {
            disabledSdks.add(sdkPackage);
        }
    }

    public static boolean isSDKEnabled(String sdkPackage) {
        return !disabledSdks.contains(sdkPackage);
    }

    // sdkAndMethod is "sdk package|method signature"
    public static boolean startMeasureIfSDKEnabled(String sdkAndMethod) {
        String[] parts = sdkAndMethod.split("\\|", 2);
        if (!isSDKEnabled(parts[0])) {
            return false;
        }
        StartTimeStats.getInstance().startMeasure(parts[0], parts[1]);
        return true;
    }

    // An empty instance of the type named by a JVM descriptor, or null where none can be made
    public static Object generateEmptyObject(String descriptor) {
        switch (descriptor) {
            case "Ljava/lang/String;": return "";
            case "Ljava/util/List;": return new ArrayList<>();
            case "Ljava/util/Map;": return new HashMap<>();
            case "Landroid/content/Intent;": return new Intent();
            case "Landroid/os/Bundle;": return new Bundle();
            case "Landroid/net/Uri;": return Uri.EMPTY;
            default: return null;
        }
    }

    public static void appClassOnCreateBefore(Application application) {
        Logger.d("SafeDK: application " + application.getPackageName() + " starting");
    }
}
