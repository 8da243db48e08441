package state;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the "APP_STATE" preferences file that AppState keeps at start-up.
 */
public final class AppStatePreferences {
    private static SharedPreferences prefs;

    private AppStatePreferences() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("APP_STATE", Context.MODE_PRIVATE);
    }

    /**
     * Returns null until init has run, so init must come before any read or write.
     */
    static SharedPreferences get() {
        return prefs;
    }
}
