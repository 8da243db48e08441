/*
 * Keeps the push token in the private "NOTIFICATIONS" preferences file, under key "PUSH_TOKEN".
 */
package notifications;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the "NOTIFICATIONS" preferences file (it keeps the push token) at start-up.
 */
public final class NotificationPreferences {
    /**
     * Set only by init, so init must run before either accessor; until then prefs is null.
     */
    private static SharedPreferences prefs;

    private NotificationPreferences() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE);
    }

    public static String getPushToken() {
        // Returns an empty string until a token has been saved.
        return prefs.getString("PUSH_TOKEN", "");
    }

    public static void setPushToken(String token) {
        // apply writes to disk in the background, but the new value reads back at once.
        prefs.edit().putString("PUSH_TOKEN", token).apply();
    }
}
