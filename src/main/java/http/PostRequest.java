package http;

import network.RequestMode;

/** A POST of a body on the one client. */
public class PostRequest extends HttpRequest {
    public PostRequest(String url, String contentType, String body, String token, RequestCallback callback) {
        // NETWORK mode. The HYBRID cache only covers GET anyway.
        super("POST", url, contentType, body, token, callback, RequestMode.NETWORK);
    }
}
