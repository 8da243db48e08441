package tracking;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the "TRACKING" preferences file that TrackingSettings keeps at start-up.
 */
public final class TrackingPreferences {
    private static SharedPreferences prefs;

    private TrackingPreferences() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("TRACKING", Context.MODE_PRIVATE);
    }

    /**
     * Returns null until init has run, so init must come before any setting is used.
     */
    static SharedPreferences get() {
        return prefs;
    }
}
