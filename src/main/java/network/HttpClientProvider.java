package network;

import api.ConnectionClient;
import okhttp3.OkHttpClient;

/** The image loaders' name for the app's one OkHttp client (api.ConnectionClient). */
public class HttpClientProvider {

    /**
     * No client is built here; callers get ConnectionClient's own.
     */
    public static OkHttpClient getClient() {
        return ConnectionClient.get();
    }
}
