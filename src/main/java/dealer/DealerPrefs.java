package dealer;

import prefs.PrefsManager;

/** Whether the server was chosen from the provider catalogue, and that provider's dealer. */
public final class DealerPrefs {
    private DealerPrefs() {
    }

    public static void setProviderMode(boolean providerMode) {
        // apply() saves in the background, and reads through the same preferences see the new
        // value at once.
        PrefsManager.get().edit().putBoolean("PROVIDER_MODE", providerMode).apply();
    }

    public static void setDealer(String dealer) {
        PrefsManager.get().edit().putString("DEALER", dealer).apply();
    }
}
