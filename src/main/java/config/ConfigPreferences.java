/*
 * Keeps one process-wide handle to the private "CONFIG" preferences; init must run before it is
 * used, and calling it again replaces the handle.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the "CONFIG" preferences file at start-up.
 */
public final class ConfigPreferences {
    private static SharedPreferences prefs;

    private ConfigPreferences() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
    }
}
