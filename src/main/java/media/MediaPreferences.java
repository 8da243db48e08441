/*
 * Keeps the private MEDIA preferences file in a static field once init has been called with a
 * context.
 */
package media;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the "MEDIA" preferences file at start-up.
 */
public final class MediaPreferences {
    private static SharedPreferences prefs;

    private MediaPreferences() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("MEDIA", Context.MODE_PRIVATE);
    }
}
