package com.renvatro.android.smartpanicsNG.application;

import android.os.Build;

/**
 * Build-time facts about what the app may do on this device.
 */
public final class AppConfig {

    /** Activities and services may be started from the background only before Android 10. */
    public static final boolean allowBackgroundStart = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

    /**
     * Holds constants only. allowBackgroundStart is fixed when the class loads, from the device's
     * SDK level.
     */
    private AppConfig() {
    }
}
