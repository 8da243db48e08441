package sync;

import android.util.Log;

import executor.JobExecutor;
import thread.UiThread;

/**
 * A sync with the server: fetch runs on the job executor, apply gets its result on the UI thread.
 * A failed fetch is logged and applies nothing.
 */
public abstract class SyncTask<R> {

    /**
     * params are ignored.
     */
    public void execute(Void... params) {
        JobExecutor.getInstance().execute(() -> {
            try {
                final R result = fetch();
                // The result is handed over, so apply and failed only ever run on the UI thread.
                UiThread.getInstance().execute(() -> apply(result));
            } catch (Exception e) {
                // Only Exception is caught; an Error thrown by fetch leaves the job without
                // calling failed.
                Log.w(getClass().getSimpleName(), e.toString());
                UiThread.getInstance().execute(() -> failed(e));
            }
        });
    }

    protected abstract R fetch() throws Exception;

    protected void apply(R result) {
    }

    /** The fetch failed (on the UI thread). */
    protected void failed(Exception e) {
    }
}
