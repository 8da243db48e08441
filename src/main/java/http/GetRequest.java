package http;

import network.RequestMode;

/** A GET on the one client, with or without an access token. */
public class GetRequest extends HttpRequest {
    public GetRequest(String url, RequestCallback callback, RequestMode mode) {
        super(url, callback, mode);
    }

    public GetRequest(String url, String token, RequestCallback callback) {
        // Always NETWORK, so there is no cached fallback. A null or empty token sends no
        // Authorization header.
        super("GET", url, null, null, token, callback, RequestMode.NETWORK);
    }
}
