package update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Compares the installed version with the one that ran last: UPDATED on the first start after an
 * update, otherwise the status the caller expects (LATEST).
 */
public class UpdateChecker {

    public enum Status {
        LATEST,
        UPDATED
    }

    public static void check(Context context, Status current, UpdateListener listener) {
        long version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package counts as version 0.
            version = 0;
        }
        SharedPreferences prefs = context.getSharedPreferences("UPDATE", 0);
        // On the first run nothing is stored, so last equals version and the caller's status is
        // returned.
        long last = prefs.getLong("VERSION_CODE", version);
        // Stored before telling the listener, so 41 stored and 42 installed gives UPDATED once,
        // then current.
        prefs.edit().putLong("VERSION_CODE", version).apply();
        listener.onUpdateStatus(version > last ? Status.UPDATED : current);
    }
}
