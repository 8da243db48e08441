package loaders;

/** Told when a loader has loaded its item (1 modules, 2 e-mails, 3 geofences) or failed. */
public interface LoadListener {
    void onLoaded(int item);

    /**
     * No detail is passed; ServerLoader only prints its exception.
     */
    void onError();
}
