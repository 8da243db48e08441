package usecase;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import observer.DefaultObserver;

/** Runs a use case and the main looper until its observer has heard the result: the value, or the error. */
public final class UseCaseResults {

    private UseCaseResults() {
    }

    @SuppressWarnings("unchecked")
    public static Object await(UseCase<?, ?> useCase) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        ((UseCase<?, Object>) useCase).execute(new DefaultObserver<Object>() {
            @Override
            public void onNext(Object value) {
                result.set(value);
            }

            @Override
            public void onError(Throwable error) {
                result.set(error);
            }
        });
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
