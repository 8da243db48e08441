package http;

import network.RequestMode;

/** A PUT of a body on the one client. */
public class PutRequest extends HttpRequest {
    public PutRequest(String url, String contentType, String body, String token, RequestCallback callback) {
        // Unlike JsonUpload, this one can send an access token.
        super("PUT", url, contentType, body, token, callback, RequestMode.NETWORK);
    }
}
