package common;

/**
 * Told when the images of a download have been fetched.
 */
public interface ImageDownloadListener {
    /**
     * Called on the main thread after the images are reloaded, even when downloads failed.
     */
    void onDownloadComplete();
}
