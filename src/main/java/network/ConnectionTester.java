/*
 * Checks that a server answers by sending GET to the given base address plus "/rest/ping" through
 * the shared OkHttp client, and reports the reply body or the failure to an RxJava observer. test
 * wraps ping in a Single that runs on the io scheduler and delivers on the Android main thread, so
 * the observer's callbacks can touch views.
 */
package network;

import java.io.IOException;

import api.ConnectionClient;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;

/** Tests that a monitoring server answers at "protocol://host:port" (GET /rest/ping, 2xx). */
public final class ConnectionTester {
    private ConnectionTester() {
    }

    public static void test(String server, DisposableSingleObserver<String> observer) {
        // create defers the network call until subscribe, so nothing is sent before the subscribe
        // call below runs.
        Single<String> answer = Single.create(emitter -> {
            try {
                emitter.onSuccess(ping(server));
            } catch (IOException | RuntimeException e) {
                emitter.tryOnError(e); // dropped once the screen has gone
            }
        });
        answer.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    static String ping(String server) throws IOException {
        Request request = new Request.Builder().url(server + "/rest/ping").build();
        try (Response response = ConnectionClient.get().newCall(request).execute()) {
            // A non-2xx reply such as 404 becomes an IOException "HTTP 404", which reaches onError
            // just like a network failure.
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            // A reply without a body still counts as success, with an empty string.
            return response.body() == null ? "" : response.body().string();
        }
    }
}
