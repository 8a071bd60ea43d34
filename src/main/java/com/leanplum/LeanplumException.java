/*
 * An unchecked exception with a message. Each public construction logs the call and brackets it in
 * a start-time measurement. When the SDK is disabled, a fixed message replaces the given one.
 */
package com.leanplum;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class LeanplumException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private LeanplumException(final String message, StartTimeStats startTimeStats) {
        super(measuredMessage(message));
    }
    /**
     * Order of steps: loggedStartTimeStats logs, measuredMessage logs again and starts the
     * measurement inside super, and the stopMeasure after this(...) closes it once the object is
     * built.
     */
    public LeanplumException(final String message) {
        this(message, loggedStartTimeStats());
        StartTimeStats.getInstance().stopMeasure("Lcom/leanplum/LeanplumException;-><init>(Ljava/lang/String;)V");
    }

    // Logs the call, starts the measurement and falls back to a fixed message when the SDK is disabled.
    private static String measuredMessage(final String message) {
        Logger.d("Leanplum|SafeDK: Execution> Lcom/leanplum/LeanplumException;-><init>(Ljava/lang/String;)V");
        return DexBridge.startMeasureIfSDKEnabled("com.leanplum|Lcom/leanplum/LeanplumException;-><init>(Ljava/lang/String;)V") ? message : "SafeDK: SDK com.leanplum has been disabled";
    }

    private static StartTimeStats loggedStartTimeStats() {
        Logger.d("Leanplum|SafeDK: Execution> Lcom/leanplum/LeanplumException;-><init>(Ljava/lang/String;)V");
        return StartTimeStats.getInstance();
    }
}
