package helpers;

import android.content.Context;

import common.Constants;

/**
 * Used when the server no longer knows this device: forgets what clearApplicationData keeps (the
 * stored login server and credentials, the user id and token, event and notification flags, the
 * SMS backup setting), so the app starts over from the connection screens.
 */
public class AppResetter {
    /**
     * The preference files to clear. Any file not listed here survives the reset.
     */
    private static final String[] PREFS = {"LOGIN", "AWCC", "EVENTS", "PARAMETER_NOTIFICATIONS",
            Constants.SMS_BACKUP_PREFS, "ALARM", "LAUNCH"};
    private final Context context;

    public AppResetter(Context context) {
        this.context = context;
    }

    public void reset() {
        for (String name : PREFS) {
            // commit() writes synchronously, so every file is empty on disk before reset returns.
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }
}
