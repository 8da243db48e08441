/*
 * Starts a local HTTP server whose /rest/ping answers 200 with no body. It then opens the
 * show-data screen with connection extras pointing at that server, taps connect and polls until
 * the screen starts another activity. The splash screen must follow, and the scheme-prefixed
 * address, the port, the name and the phone must be saved in the server config and in LoginStore.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.smartpanics.android.MakroAPP2.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

import login.LoginStore;

/** A scanned code is tested against a local stand-in, then stored as this device's server and login. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFirstStepShowDataActivityTest {

    @Test
    public void scannedServerIsTestedThenStored() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/ping", exchange -> {
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The port goes around as a String because both the extras and the server config hold
            // it as text.
            String port = String.valueOf(server.getAddress().getPort());
            Intent data = new Intent(RuntimeEnvironment.getApplication(), ConnectionFirstStepShowDataActivity.class)
                    .putExtra("protocol", "http").putExtra("ip", "127.0.0.1").putExtra("port", port)
                    .putExtra("name", "Ana").putExtra("phone", "600123456").putExtra("from_activity", "act_first_step");
            ConnectionFirstStepShowDataActivity screen =
                    Robolectric.buildActivity(ConnectionFirstStepShowDataActivity.class, data).setup().get();
            screen.findViewById(R.id.buttonConnect).performClick();

            // Up to 100 rounds of 50 ms, about five seconds. Sleeping gives the background ping
            // time to finish, idling the main looper runs the callbacks it posted, and the loop
            // stops as soon as a started intent appears.
            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(screen).getNextStartedActivity();
            }
            // A null here means no screen was started within the five seconds.
            assertNotNull(next);
            assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("http://127.0.0.1", RenvaTroApplication.getServerConfig().getIp());
            assertEquals(port, RenvaTroApplication.getServerConfig().getPort());
            assertEquals("Ana", LoginStore.getName());
            assertEquals("600123456", LoginStore.getPhone());
        } finally {
            server.stop(0);
        }
    }
}
