/*
 * Posts runnables to the main thread's queue through one lazily created shared instance; execute
 * returns at once, and the runnable runs later on the main looper.
 */
package thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs the use cases' results on the main thread.
 */
public class UiThread implements Executor {

    private static UiThread instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized UiThread getInstance() {
        if (instance == null) {
            instance = new UiThread();
        }
        return instance;
    }

    @Override
    public void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
