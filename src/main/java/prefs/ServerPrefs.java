package prefs;

/** The server address and port last typed on the connection screen (never null). */
public final class ServerPrefs {
    private ServerPrefs() {
    }

    /**
     * Unset values read as "", never null. The port is kept as typed text, not as a number.
     */
    public static String getIp() {
        return PrefsManager.get().getString("SERVER_IP", "");
    }

    public static void setIp(String ip) {
        PrefsManager.get().edit().putString("SERVER_IP", ip).apply();
    }

    public static String getPort() {
        return PrefsManager.get().getString("SERVER_PORT", "");
    }

    public static void setPort(String port) {
        PrefsManager.get().edit().putString("SERVER_PORT", port).apply();
    }
}
