package http;

import network.RequestMode;

/** Sends a JSON record to the resource at url (PUT, the REST update). */
public class JsonUpload extends HttpRequest {
    public JsonUpload(String url, String contentType, String json, HttpCallback callback, RequestMode mode) {
        // There is no token, so no Authorization header is sent.
        super("PUT", url, contentType, json, null, callback, mode);
    }
}
