package observer;

/**
 * Receives a use case's result: onNext with the value, then onComplete; or onError.
 */
public abstract class DefaultObserver<T> {

    /**
     * Every callback does nothing by default, so subclasses override only the ones they need.
     */
    public void onNext(T value) {
    }

    public void onError(Throwable error) {
    }

    public void onComplete() {
    }
}
