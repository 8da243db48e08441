/*
 * Covers the typed-address path of ConnectionFirstStepActivity. setUp grants permissions, starts a
 * local server whose /rest/ping answers "pong", clears the configured IP and builds the screen.
 * typeAndTest switches to manual entry, fills in the IP and the current value of port, and presses
 * test. waitFor then polls until the success or the error panel shows. The error test points port
 * at a closed port before typing, so the same helper reaches a server that does not answer.
 */
package com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionSecondStepActivity;
import com.smartpanics.android.MakroAPP2.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import prefs.ServerPrefs;

/** The typed-address path against a local stand-in that answers the connection test. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFirstStepActivityTest {
    private HttpServer server;
    /**
     * typeAndTest reads this when it is called, so a test can overwrite it before typing.
     */
    private int port;
    private ConnectionFirstStepActivity screen;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the activity is built, so permission checks made
        // during setup already pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, "android.permission.POST_NOTIFICATIONS");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/ping", exchange -> {
            byte[] body = "pong".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
        // Clearing the IP first lets the error test show that a failed check saves nothing.
        RenvaTroApplication.getServerConfig().setIp(null);
        screen = Robolectric.buildActivity(ConnectionFirstStepActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls up to 100 times every 50 ms while idling the main looper, then asserts once more, so a
     * timeout fails with the condition still false.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean shown(int id) {
        // Only the view's own flag is checked, not whether its parents are visible.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void typeAndTest(String ip) {
        // Manual entry is switched on before the address and port fields are filled.
        screen.findViewById(R.id.btn_manual).performClick();
        ((EditText) screen.findViewById(R.id.inputIp)).setText(ip);
        ((EditText) screen.findViewById(R.id.inputPuerto)).setText(String.valueOf(port));
        screen.findViewById(R.id.buttonTest).performClick();
    }

    @Test
    public void typedAddressIsTestedThenLeadsToTheSecondStep() throws InterruptedException {
        typeAndTest("127.0.0.1");
        waitFor(() -> shown(R.id.ll_conn_success));

        // ServerPrefs keeps the host as typed, while the server config holds it with the scheme
        // prefixed.
        assertEquals("127.0.0.1", ServerPrefs.getIp());
        assertEquals("http://127.0.0.1", RenvaTroApplication.getServerConfig().getIp());
        assertEquals(String.valueOf(port), RenvaTroApplication.getServerConfig().getPort());

        // After a successful check the same test button moves on to the second step.
        screen.findViewById(R.id.buttonTest).performClick();
        assertEquals(ConnectionSecondStepActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverThatDoesNotAnswerShowsTheError() throws Exception {
        // Binding port 0 and then closing the socket yields a port that was free and now has
        // nothing listening, so the check is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        typeAndTest("127.0.0.1");
        waitFor(() -> shown(R.id.ll_conn_error));
        // Still null from setUp, which shows a failed check stores no address.
        assertEquals(null, RenvaTroApplication.getServerConfig().getIp());
    }
}
