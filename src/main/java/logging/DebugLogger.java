package logging;

import android.util.Log;

import alarmlog.AlarmLogEntry;
import repository.AlarmLogRepository;

/**
 * The app's log: messages go to the Android log; events (what the user or the app did, with date
 * and time) are also kept in the alarm log that the connection screen can send by e-mail.
 */
public class DebugLogger {
    private static final String TAG = "SmartPanics";
    /**
     * Static, so all instances share it: a setting logged by one logger is not logged again by
     * another.
     */
    private static String logConfig = "";

    public void i(String message) { Log.i(TAG, message); }
    public void logInfo(String message) { Log.i(TAG, message); }
    public void logDebug(String message) { Log.d(TAG, message); }
    public void logError(String message) { Log.e(TAG, message); }
    public void logTagged(String tag, String message) { Log.d(tag, message); }
    public void log(String tag, String message) { Log.i(tag, message); }

    /** The server's log setting for this device, written to the log when it changes. */
    public void setLogConfig(String config) {
        // null is ignored and the previous setting is kept.
        if (config != null && !config.equals(logConfig)) {
            logConfig = config;
            Log.i(TAG, "Log config: " + config);
        }
    }

    /**
     * Records an event. date is yyyyMMdd and time HHmmss; device is this device's description
     * (its DeviceInfo, or "").
     */
    public void logEvent(String event, String date, String time, String detail, Object device, String extra) {
        Log.i(TAG, date + " " + time + " " + event + " " + detail);
        // A null device is stored as "null" by String.valueOf; the last field is always "".
        new AlarmLogRepository().add(new AlarmLogEntry(date, time, event, detail, String.valueOf(device), extra, ""));
    }
}
