package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** Bluetooth and network state, and the last action a Bluetooth panic button reported. */
public class ConnectivityUtils {
    /**
     * Volatile because the button services write it and other code reads it, possibly on other
     * threads. It is never null.
     */
    private static volatile String lastAction = "";

    public static String getLastAction() {
        return lastAction;
    }

    /** Set by the Bluetooth button services (AlarmType.BUTTON_PRIMARY, ...) before they open the home screen. */
    public static void setLastAction(String action) {
        // A null action is stored as an empty string.
        lastAction = action == null ? "" : action;
    }

    public static boolean isEnabled() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false; // Android 12+ without the Bluetooth permission: state unknown, shown as off
        }
    }

    public static boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) RenvaTroApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as offline.
        return info != null && info.isConnected();
    }
}
