package update;

/**
 * Told the result of UpdateChecker.check.
 */
public interface UpdateListener {
    /**
     * Called synchronously on the thread that called UpdateChecker.check.
     */
    void onUpdateStatus(UpdateChecker.Status status);
}
