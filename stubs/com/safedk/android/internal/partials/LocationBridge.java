// Stand-in for SafeDK's location bridge, which is not served: logs each location access.
package com.safedk.android.internal.partials;

import android.content.Intent;

import com.safedk.android.utils.Logger;

public class LocationBridge {
    public static void monitorLocationAccess(String sdk, Intent intent, String method) {
        Logger.d("SafeDK: " + sdk + " reads location in " + method);
    }
}
