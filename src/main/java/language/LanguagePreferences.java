package language;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the "LANGUAGE" preferences file that LanguageStore keeps at start-up.
 */
public final class LanguagePreferences {
    /**
     * Null until init runs, so init must run before LanguageStore is used.
     */
    private static SharedPreferences prefs;

    private LanguagePreferences() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("LANGUAGE", Context.MODE_PRIVATE);
    }

    static SharedPreferences get() {
        return prefs;
    }
}
