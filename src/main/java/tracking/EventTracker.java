package tracking;

import executor.JobExecutor;
import thread.UiThread;

/**
 * The home screen's tracker of app events, run on the job executor and answered on the UI thread.
 * The screen only creates and disposes it; dispose() drops its executors.
 */
public class EventTracker {
    private JobExecutor executor;
    private UiThread uiThread;

    public EventTracker(JobExecutor executor, UiThread uiThread) {
        this.executor = executor;
        this.uiThread = uiThread;
    }

    /**
     * Drops both references so a disposed tracker keeps no executor or UI thread alive.
     */
    public void dispose() {
        executor = null;
        uiThread = null;
    }
}
