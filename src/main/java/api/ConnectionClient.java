package api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** The HTTP client of the connection test; reset() drops it and its open connections. */
public final class ConnectionClient {
    private static OkHttpClient client;

    private ConnectionClient() {
    }

    public static synchronized OkHttpClient get() {
        if (client == null) {
            // Connecting and reading each give up after 10 seconds.
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public static synchronized void reset() {
        if (client != null) {
            // Idle pooled connections are closed, so the next client built starts without them.
            client.connectionPool().evictAll();
            client = null;
        }
    }
}
