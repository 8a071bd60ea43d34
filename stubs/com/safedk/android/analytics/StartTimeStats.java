// Stand-in for SafeDK's start-time statistics, which are not served: times each measured call and
// logs how long it took.
package com.safedk.android.analytics;

import com.safedk.android.utils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StartTimeStats {
    public enum LaunchStatus { Application, LauncherActivity }

    private static final StartTimeStats instance = new StartTimeStats();
    private final Map<String, Long> startTimes = new ConcurrentHashMap<>();

    public static StartTimeStats getInstance() {
        return instance;
    }

    public void startMeasure(String sdk, String method) {
        startTimes.put(method, System.nanoTime());
    }

    public void stopMeasure(String method) {
        Long start = startTimes.remove(method);
        if (start != null) {
            Logger.d("SafeDK: " + method + " took " + (System.nanoTime() - start) / 1000 + " us");
        }
    }

    public void setLaunching(boolean launching, LaunchStatus status) {
        Logger.d("SafeDK: " + status + " launching " + launching);
    }
}
