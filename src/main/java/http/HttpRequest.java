/*
 * Describes a single HTTP call and runs it either directly through run or in the background
 * through execute. execute runs on a shared cached thread pool and posts the outcome to the main
 * looper. cancel sets a flag that is checked before and after that post, and it disconnects any
 * open connection. In HYBRID mode GET responses are cached in memory per URL, and a failed GET
 * falls back to the last good body.
 */
package http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import network.RequestMode;

/**
 * The app's HTTP client: one request, run off the main thread, answered on the main thread.
 * GetRequest, PostRequest, PutRequest and JsonUpload are its other forms.
 */
public class HttpRequest {
    /**
     * Shared by every request; a cached pool starts threads as needed, so calls do not wait on
     * each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Holds the last successful body per URL for HYBRID GETs and is shared by all requests for the
     * life of the process.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    protected final String method;
    protected final String url;
    protected final String contentType;
    protected final String body;
    protected final String token;
    private final HttpCallback callback;
    private final RequestMode mode;
    /**
     * Volatile because cancel runs on a different thread from the worker that reads these.
     */
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public HttpRequest(String url, HttpCallback callback, RequestMode mode) {
        this("GET", url, null, null, null, callback, mode);
    }

    protected HttpRequest(String method, String url, String contentType, String body, String token,
                          HttpCallback callback, RequestMode mode) {
        this.method = method;
        this.url = url;
        this.contentType = contentType;
        this.body = body;
        this.token = token;
        this.callback = callback;
        // A null mode means NETWORK, which never reads or writes the cache.
        this.mode = mode == null ? RequestMode.NETWORK : mode;
    }

    public void execute() {
        EXECUTOR.execute(() -> {
            String[] result = new String[1];
            boolean ok = run(result);
            if (!cancelled && callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The flag is checked again on the main thread, so a cancel that lands after
                    // posting still stops delivery.
                    if (!cancelled) {
                        callback.onResult(ok, result[0]);
                    }
                });
            }
        });
    }

    public void cancel() {
        // The flag alone keeps the callback from being called; disconnecting also ends a transfer
        // still in progress.
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    /** Runs the request on the calling thread; the body (or error text) goes into out[0]. */
    public boolean run(String[] out) {
        boolean ok;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            // Adds a Bearer header only when the token is non-empty.
            if (token != null && !token.isEmpty()) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                c.setDoOutput(true);
                // A request without a body sends no Content-Type; a body without a given type is
                // sent as text/plain, encoded as UTF-8.
                c.setRequestProperty("Content-Type", contentType != null ? contentType : "text/plain");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Any 2xx status counts as success; a 404 or 500 returns false with the error body as
            // the text.
            ok = code >= 200 && code < 300;
            out[0] = read(ok ? c.getInputStream() : c.getErrorStream());
            c.disconnect();
        } catch (Exception e) {
            ok = false;
            // A network failure or timeout gives false and the exception message, or the text
            // "null" when the exception has no message.
            out[0] = String.valueOf(e.getMessage());
        }
        // Applied after either outcome: a good GET refreshes the cache, and a failed GET with a
        // cached body becomes a success with that body, e.g. when offline after one good fetch.
        if (mode == RequestMode.HYBRID && "GET".equals(method)) {
            if (ok) {
                CACHE.put(url, out[0]);
            } else if (CACHE.containsKey(url)) {
                out[0] = CACHE.get(url);
                ok = true;
            }
        }
        return ok;
    }

    static String read(InputStream in) throws java.io.IOException {
        // getErrorStream may be null, for example when the server sent no body, and that case
        // reads as "".
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The loop stops when read returns -1 at the end of the stream; try-with-resources
            // closes the stream and the bytes are decoded as UTF-8.
            while ((n = is.read(buf)) > 0) {
                bo.write(buf, 0, n);
            }
            return bo.toString("UTF-8");
        }
    }
}
