package common;

/**
 * URL helpers for the image downloads.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** Adds the time as a query parameter, so a changed image is not served from a cache. */
    public static String appendQuery(String url) {
        // For example, ".../logo.png" becomes ".../logo.png?t=<millis>"; a URL that already has a
        // query gets "&t=" instead.
        return url + (url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
    }
}
