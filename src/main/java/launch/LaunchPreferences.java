package launch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the "LAUNCH" preferences file that LaunchState keeps at start-up.
 */
public final class LaunchPreferences {
    /**
     * Null until init runs, so init must run before LaunchState is used.
     */
    private static SharedPreferences prefs;

    private LaunchPreferences() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("LAUNCH", Context.MODE_PRIVATE);
    }

    static SharedPreferences get() {
        return prefs;
    }
}
