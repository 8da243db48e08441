package http;

/** Answer of an {@link HttpRequest}: success is a 2xx status, body is the response text. */
public interface HttpCallback {
    /**
     * On failure, body is the error body or the exception message, which may be the text "null".
     */
    void onResult(boolean success, String body);
}
