package map;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The map settings: the preferences they are kept in and the user agent map tiles are requested
 * with.
 */
public final class MapConfig {
    private static final MapConfig INSTANCE = new MapConfig();
    private SharedPreferences prefs;

    private MapConfig() {
    }

    public static MapConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before setUserAgent; prefs is null until then.
     */
    public void load(Context context, SharedPreferences preferences) {
        prefs = preferences;
    }

    public void setUserAgent(String userAgent) {
        // Saved with apply(), so the disk write happens in the background.
        prefs.edit().putString("map_user_agent", userAgent).apply();
    }
}
