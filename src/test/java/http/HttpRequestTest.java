/*
 * run issues a GetRequest in the given mode and waits, idling the main looper, until the callback
 * stores "ok body" as one string. The test serves a fixed JSON body, fetches it once in HYBRID
 * mode, stops the server, and then fetches again in both modes. Order matters: the successful
 * HYBRID fetch must come first so that there is a stored body to answer with later.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import network.RequestMode;

/** HYBRID answers the last good body of a URL when the server can't be reached; NETWORK reports the failure. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private static String run(String url, RequestMode mode) throws InterruptedException {
        AtomicReference<String> answer = new AtomicReference<>();
        // The cast picks RequestCallback as the lambda's target type; the callback's flag and body
        // are joined with one space, such as "true {...}".
        new GetRequest(url, (RequestCallback) (ok, body) -> answer.set(ok + " " + body), mode).execute();
        // Up to 500 rounds of 10 ms, about 5 s; null is returned if no callback arrives in that
        // time.
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.get();
    }

    @Test
    public void hybridFallsBackToTheLastGoodAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rows", ex -> {
            byte[] body = "{\"rows\":[1]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rows";
        assertEquals("true {\"rows\":[1]}", run(url, RequestMode.HYBRID));
        // stop(0) closes the listener at once, so the next request to this port cannot connect.
        server.stop(0);
        assertEquals("true {\"rows\":[1]}", run(url, RequestMode.HYBRID));
        // Only the first token is checked, since no failure body is fixed here.
        assertEquals("false", run(url, RequestMode.NETWORK).split(" ")[0]);
    }
}
