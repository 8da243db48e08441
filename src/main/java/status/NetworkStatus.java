package status;

/** Whether an alarm is active with the server (sent and not yet cancelled or closed). */
public class NetworkStatus {
    /**
     * Volatile so a change made on one thread is seen by readers on others.
     */
    private static volatile boolean active;

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean isActive) {
        active = isActive;
    }
}
