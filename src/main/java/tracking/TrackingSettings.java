package tracking;

/**
 * The tracking settings from the server (mode 2 = background tracking on, interval, minimum
 * distance, priority, battery tracking) and the user's hide mode.
 */
public final class TrackingSettings {

    private TrackingSettings() {
    }

    /**
     * Needs TrackingPreferences.init first; apply writes in the background, but a read right after
     * sees the new value.
     */
    private static void put(String key, int value) {
        TrackingPreferences.get().edit().putInt(key, value).apply();
    }

    /**
     * A setting never written reads as 0, so the mode is not 2 and battery tracking is off.
     */
    private static int get(String key) {
        return TrackingPreferences.get().getInt(key, 0);
    }

    /**
     * Stored under "mode", the key getState reads.
     */
    public static void setTrackingMode(int mode) { put("mode", mode); }
    /** The tracking mode: 2 while background tracking is on. */
    public static int getState() { return get("mode"); }
    public static void setTrackingInterval(int interval) { put("interval", interval); }
    public static int getTrackingInterval() { return get("interval"); }
    public static void setTrackingMinDistance(int distance) { put("minDistance", distance); }
    /** The minimum distance in metres between two tracked positions. */
    public static int getDistance() { return get("minDistance"); }
    public static void setTrackingPriority(int priority) { put("priority", priority); }
    public static void setBatteryTracking(int batteryTracking) { put("battery", batteryTracking); }

    /** The battery service runs while battery tracking is 1. */
    public static boolean isBatteryServiceEnabled() { return get("battery") == 1; }

    /**
     * Hide mode is false until it is set.
     */
    public static boolean isHideMode() { return TrackingPreferences.get().getBoolean("hideMode", false); }
    public static void setHideMode(boolean hide) { TrackingPreferences.get().edit().putBoolean("hideMode", hide).apply(); }
}
