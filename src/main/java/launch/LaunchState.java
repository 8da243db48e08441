package launch;

/**
 * What the launch flow has stored, including whether the background services stay off.
 */
public final class LaunchState {

    private LaunchState() {
    }

    public static boolean isServicesDisabled() {
        return LaunchPreferences.get().getBoolean("servicesDisabled", false);
    }

    public static void clear() {
        // commit() writes synchronously, so the cleared state is on disk before clear() returns.
        LaunchPreferences.get().edit().clear().commit();
    }
}
