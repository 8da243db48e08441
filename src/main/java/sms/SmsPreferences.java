package sms;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the "SMS" preferences file that SmsSettings keeps at start-up.
 */
public final class SmsPreferences {
    private static SharedPreferences prefs;

    private SmsPreferences() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("SMS", Context.MODE_PRIVATE);
    }

    /**
     * This is null until init runs, and the same instance is returned after that.
     */
    static SharedPreferences get() {
        return prefs;
    }
}
