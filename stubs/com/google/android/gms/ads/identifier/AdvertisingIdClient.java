// Stand-in for the advertising id service: the served client reads the id from Google Play
// services after checking that app's signature, which no machine here has. On the main thread it
// throws IllegalStateException; elsewhere IOException (no provider) until setAdvertisingIdInfo
// gives it an id.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;

public class AdvertisingIdClient {
    private static volatile Info provided;

    public static void setAdvertisingIdInfo(Info info) {
        provided = info;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        if (provided == null) {
            throw new IOException("No advertising id provider");
        }
        return provided;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
