package language;

/**
 * The code of the language the app shows (e.g. "es").
 */
public final class LanguageStore {

    private LanguageStore() {
    }

    public static void setCode(String code) {
        // apply() writes to disk in the background; later reads see the value at once.
        LanguagePreferences.get().edit().putString("code", code).apply();
    }

    public static String getCode() {
        // Returns "" while no code has been stored.
        return LanguagePreferences.get().getString("code", "");
    }
}
