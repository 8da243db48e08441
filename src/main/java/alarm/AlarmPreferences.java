package alarm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the "ALARM" preferences file that AlarmState keeps at start-up.
 */
public final class AlarmPreferences {
    private static SharedPreferences prefs;

    private AlarmPreferences() {
    }

    /**
     * Must run before AlarmState is used; until then get() returns null.
     */
    public static void init(Context context) {
        prefs = context.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
    }

    static SharedPreferences get() {
        return prefs;
    }
}
