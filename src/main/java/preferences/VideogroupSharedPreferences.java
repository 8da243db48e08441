/*
 * Stores the list of video groups as one JSON array string under key "groups" in the
 * "VIDEO_GROUPS" preferences file; each read parses the whole array and each save replaces it.
 */
package preferences;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;

import java.util.ArrayList;
import java.util.List;

/** The saved video groups, kept as one JSON list in the app's shared preferences. */
public class VideogroupSharedPreferences {

    private static final String PREFS = "VIDEO_GROUPS", KEY = "groups";

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RenvaTroApplication.getInstance().getSharedPreferences(PREFS, 0);
    }

    public static List<VideoGroup> getVideoGroups() {
        // With nothing saved, the default "[]" parses to an empty list.
        List<VideoGroup> groups = new Gson().fromJson(prefs().getString(KEY, "[]"),
                new TypeToken<ArrayList<VideoGroup>>() {}.getType());
        // A stored JSON "null" parses to null, so callers still get an empty, modifiable list.
        return groups != null ? groups : new ArrayList<>();
    }

    public static void saveVideoGroups(List<VideoGroup> groups) {
        prefs().edit().putString(KEY, new Gson().toJson(groups)).apply();
    }
}
