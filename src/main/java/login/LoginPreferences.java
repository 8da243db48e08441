package login;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the "LOGIN" preferences file that LoginStore keeps at start-up.
 */
public final class LoginPreferences {
    /**
     * Null until init runs, so init must run before LoginStore is used.
     */
    private static SharedPreferences prefs;

    private LoginPreferences() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
    }

    static SharedPreferences get() {
        return prefs;
    }
}
