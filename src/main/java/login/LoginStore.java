package login;

/**
 * The server address and port typed or scanned at connection, and the name and phone the app logs
 * in with. Getters return "" rather than null.
 */
public final class LoginStore {

    private LoginStore() {
    }

    public static void setServerUrl(String url) {
        // Saved with apply(): written to disk later, but visible to reads at once.
        LoginPreferences.get().edit().putString("serverUrl", url).apply();
    }

    public static String getServerUrl() {
        return LoginPreferences.get().getString("serverUrl", "");
    }

    public static void setServerPort(String port) {
        LoginPreferences.get().edit().putString("serverPort", port).apply();
    }

    public static void setName(String name) {
        LoginPreferences.get().edit().putString("name", name).apply();
    }

    public static void setPhone(String phone) {
        LoginPreferences.get().edit().putString("phone", phone).apply();
    }

    public static String getName() {
        return LoginPreferences.get().getString("name", "");
    }

    public static String getPhone() {
        return LoginPreferences.get().getString("phone", "");
    }

    /**
     * Keeps the credentials of a successful login: user and password, and the account's name and e-mail. They have
     * keys of their own: the name and phone given at connection stay what login() uses.
     */
    public static void saveCredentials(String user, String password, String name, String email) {
        // All four keys go in one editor, so they are applied together.
        LoginPreferences.get().edit().putString("user", user).putString("password", password)
                .putString("userName", name).putString("userEmail", email).apply();
    }

    public static void clearCredentials() {
        // Removes only these four keys; the server address, port, name and phone stay.
        LoginPreferences.get().edit().remove("user").remove("password").remove("userName").remove("userEmail").apply();
    }
}
