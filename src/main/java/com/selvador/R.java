package com.selvador;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0f001f;
        public static final int gamehelper_app_misconfigured = 0x7f0f0037;
        public static final int gamehelper_license_failed = 0x7f0f0038;
        public static final int gamehelper_sign_in_failed = 0x7f0f0039;
        public static final int gamehelper_unknown_error = 0x7f0f003a;

    }

    public static final class drawable {
        public static final int ic_stat_ic_notification = 0x7f0700b0;
        public static final int notification_icon = 0x7f0700ba;

    }
}
