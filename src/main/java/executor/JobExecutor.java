/*
 * Hands each runnable to one shared thread pool, created lazily on the first getInstance call.
 */
package executor;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background executor on which the use cases run their server calls.
 */
public class JobExecutor implements Executor {

    private static JobExecutor instance;
    /**
     * With an unbounded queue the pool never grows past its three core threads, so further jobs
     * wait in order, and the ten-second keep-alive applies only to threads above the core.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 5, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    public static synchronized JobExecutor getInstance() {
        if (instance == null) {
            instance = new JobExecutor();
        }
        return instance;
    }

    @Override
    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
