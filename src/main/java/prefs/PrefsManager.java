/*
 * Holds the shared "CONNECTION" preferences file, opened through the application context.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** The "CONNECTION" preference file behind ServerPrefs and dealer.DealerPrefs. */
public final class PrefsManager {
    private static SharedPreferences preferences;

    private PrefsManager() {
    }

    public static void init(Context context) {
        // Using the application context means the static field keeps no activity alive.
        preferences = context.getApplicationContext().getSharedPreferences("CONNECTION", Context.MODE_PRIVATE);
    }

    public static SharedPreferences get() {
        // Opens the file on first use if init has not run yet, so callers need no set-up order.
        if (preferences == null) init(RenvaTroApplication.getInstance());
        return preferences;
    }
}
