/*
 * Keeps the accepted licence text in the private LICENSE preferences file, which it reaches
 * through the application object.
 */
package license;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** The licence (terms) text the user accepted; "" until one is accepted. */
public class LicenseUtils {
    /**
     * The file is opened anew on each call, so no init step has to run first.
     */
    private static SharedPreferences prefs() {
        return RenvaTroApplication.getInstance().getSharedPreferences("LICENSE", Context.MODE_PRIVATE);
    }

    public static void setAcceptedLicense(String license) {
        prefs().edit().putString("accepted", license).apply();
    }

    public static String getAcceptedLicense() {
        return prefs().getString("accepted", "");
    }

    /**
     * Removes every key, so getAcceptedLicense falls back to its default.
     */
    public static void clear() {
        prefs().edit().clear().apply();
    }
}
