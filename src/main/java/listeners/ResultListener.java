package listeners;

/** Answer of a background load. */
public interface ResultListener {
    /**
     * result is untyped; the receiver casts it to what its load produces.
     */
    void onResult(Object result);

    void onFailure();
}
