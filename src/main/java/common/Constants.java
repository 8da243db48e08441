package common;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.File;

/**
 * Fixed names: the downloaded image files (in the app's files folder) and their paths under the
 * server's images URL, preference file names, and the default URL scheme.
 */
public final class Constants {
    /**
     * The scheme used when none is given.
     */
    public static final String PROTOCOL = "http";
    /**
     * Resolved when the class first loads, so the application instance must already exist.
     */
    public static final String LOGO_FILE = file("logo.png");
    public static final String BACKGROUND_FILE = file("background.png");
    public static final String MARKER_FILE = file("marker.png");
    /**
     * Paths appended to the server's images URL.
     */
    public static final String LOGO_URL = "/logo.png";
    public static final String BACKGROUND_URL = "/background.png";
    public static final String MARKER_URL = "/marker.png";
    public static final String SEQUENCE_PREFS = "SEQUENCE";
    public static final String SMS_BACKUP_PREFS = "SMS_BACKUP";

    private Constants() {
    }

    private static String file(String name) {
        return new File(RenvaTroApplication.getInstance().getFilesDir(), name).getAbsolutePath();
    }
}
