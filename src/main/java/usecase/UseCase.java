package usecase;

import java.io.IOException;
import java.util.concurrent.Executor;

import observer.DefaultObserver;
import retrofit2.Call;
import retrofit2.Response;

/**
 * A server call run on the job executor whose result reaches the observer on the UI thread:
 * onNext then onComplete, or onError.
 */
public abstract class UseCase<P, R> {

    private final Executor jobExecutor;
    private final Executor uiThread;
    protected P params;

    public UseCase(Executor jobExecutor, Executor uiThread) {
        this.jobExecutor = jobExecutor;
        this.uiThread = uiThread;
    }

    public void setParams(P params) {
        this.params = params;
    }

    protected abstract R run(P params) throws Exception;

    public void execute(final DefaultObserver<R> observer) {
        // Params are read now, so a later setParams does not change a call already queued.
        final P current = params;
        jobExecutor.execute(() -> {
            try {
                final R result = run(current);
                // onNext and onComplete run in the same UI-thread task, one after the other.
                uiThread.execute(() -> {
                    observer.onNext(result);
                    observer.onComplete();
                });
            } catch (final Throwable t) {
                uiThread.execute(() -> observer.onError(t));
            }
        });
    }

    /** The body of a successful answer; any other answer is an error. */
    public static <T> T body(Call<T> call) throws IOException {
        Response<T> response = call.execute();
        // A 2xx answer with an empty body is treated as a failure too.
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("HTTP " + response.code() + " " + call.request().url());
        }
        return response.body();
    }
}
