package session;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** Brings the application's session in line with the credentials just stored: a new login. */
public class SessionManager {
    public static void sync() {
        // A new login starts on every call; nothing is checked first.
        RenvaTroApplication.getInstance().login();
    }
}
