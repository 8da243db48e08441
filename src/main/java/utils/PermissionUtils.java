/*
 * Checks and requests the notification, location and battery-optimisation permissions; the request
 * methods only start system dialogs or screens, and their results come back to the activity under
 * the request codes below. The notification permission exists only from API 33, so older versions
 * count as granted and no request is made there.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** The runtime permissions the home screen asks for: notifications, location, battery optimisation. */
public class PermissionUtils {
    /**
     * These are the request codes the activity matches in its permission-result callback.
     */
    public static final int REQUEST_LOCATION = 1001;
    public static final int REQUEST_NOTIFICATIONS = 1002;
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    public static int getNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT < 33) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS);
    }

    public static boolean isBatteryOptimized(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True means the app is still subject to optimisation, that is, not on the system's ignore
        // list; a missing power service reads as not optimised.
        return pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean hasLocationPermission(Context context) {
        // Either precise or approximate location is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
    }

    public static void requestBatteryOptimization(Activity activity) {
        // Opens the system dialog that asks to exempt this package, which the package: URI
        // identifies.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /** requestCode null uses REQUEST_NOTIFICATIONS. */
    public static void requestNotificationPermission(Activity activity, Integer requestCode) {
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(activity, new String[]{POST_NOTIFICATIONS},
                    requestCode != null ? requestCode : REQUEST_NOTIFICATIONS);
        }
    }
}
