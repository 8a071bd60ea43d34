// Stand-in for Helpshift's Unity plugin (not served): logs the push it is handed.
package com.helpshift;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HelpshiftUnity {
    public static void handlePush(Context context, Intent intent) {
        Log.i("HelpshiftUnity", "handlePush " + intent.getExtras());
    }
}
