package upload;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * A body sent (POST) to the URL of a queued server request. prepare() builds the body; the request
 * queue calls send() off the main thread; the listener hears the outcome on the main thread:
 * success with the server's answer as category, or failure (after the events left to send later).
 */
public abstract class UploadTask {
    protected final UploadListener listener;
    /**
     * Creation time in milliseconds, passed unchanged to both onSuccess and onFailure.
     */
    protected final long toastId = System.currentTimeMillis();
    private byte[] body;
    /**
     * Volatile because cancel may be called on another thread than the one running send.
     */
    private volatile boolean cancelled;

    protected UploadTask(UploadListener listener) {
        this.listener = listener;
    }

    protected abstract byte[] buildBody() throws java.io.IOException;

    protected abstract String contentType();

    /** The event lines to keep for a later try when sending fails. */
    protected List<String> pendingEvents() {
        return Collections.emptyList();
    }

    /**
     * A failed build leaves body null; send then builds once more and reports failure if that also
     * fails.
     */
    public void prepare() {
        try {
            body = buildBody();
        } catch (java.io.IOException e) {
            body = null;
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Blocks on network I/O, so it must not run on the main thread; returns whether the server
     * answered 2xx.
     */
    public boolean send(String url, String id) {
        if (body == null) {
            prepare();
        }
        String answer = null;
        boolean ok = false;
        if (body != null) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType());
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body);
                }
                // Any 2xx counts as success, e.g. 204; 3xx, 4xx and 5xx answers fail.
                ok = c.getResponseCode() / 100 == 2;
                // getErrorStream can be null on a failed answer, hence the null check in the loop.
                try (InputStream in = ok ? c.getInputStream() : c.getErrorStream()) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while (in != null && (n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    answer = bo.toString("UTF-8").trim();
                }
                c.disconnect();
            } catch (Exception e) {
                // Any exception, timeouts included, counts as failure with no answer text.
                ok = false;
            }
        }
        final boolean success = ok;
        final String category = answer;
        // Checked here and again on the main thread, since cancel may arrive between the two; a
        // null listener still gets the return value.
        if (!cancelled && listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (cancelled) return;
                if (success) {
                    listener.onSuccess(id, toastId, category);
                } else {
                    // pendingEvents is called twice, so an override must return the same list each
                    // time.
                    if (!pendingEvents().isEmpty()) listener.onPendingEvents(pendingEvents(), id);
                    listener.onFailure(id, toastId);
                }
            });
        }
        return success;
    }
}
