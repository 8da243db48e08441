package startup;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * Runs once per process start: counts the start in the SECURITY counters.
 */
public final class StartupInitializer {

    private StartupInitializer() {
    }

    public static void init(RenvaTroApplication app) {
        // Only the app-start count goes up; the other three counters are written back unchanged.
        app.saveSecurityCounters(app.getAppStarts() + 1, app.getAlarmStarts(),
                app.getAlarmRestoration(), app.getConfigurationCount());
    }
}
