/*
 * Runs the login chain of the settings self-test against a local server that answers from the
 * accounts file, and reports success or error. setUp points the server config at a freshly started
 * server and resets the API and group clients. run starts the chain and polls until the listener
 * answers. A known name and phone must pass and leave account 101 in the login data; an unknown
 * pair must fail, and so must a known one once the server is stopped.
 */
package com.renvatro.android.smartpanicsNG.features.settings.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import api.ApiClient;
import api.GroupApi;
import login.LoginCredentials;

/** The settings self-test chain against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTestRunnerTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = (HttpServer) Class.forName("Server").getMethod("start", int.class, Path.class)
                .invoke(null, 0, Paths.get("stubs/server/accounts.json"));
        RenvaTroApplication.getServerConfig().setIp("http://127.0.0.1");
        RenvaTroApplication.getServerConfig().setPort(String.valueOf(server.getAddress().getPort()));
        ApiClient.reset();
        GroupApi.reset();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The listener may be called on the main looper, so each round both sleeps and drains it.
     * There are at most 1500 rounds of 10 ms, about 15 seconds. If neither callback fires, null is
     * returned and the assertion fails.
     */
    private static String run(String name, String phone) throws InterruptedException {
        AtomicReference<String> outcome = new AtomicReference<>();
        new SettingsTestRunner().login(new SettingsTestRunner.TestListener() {
            @Override
            public void onSuccess() {
                outcome.set("success");
            }

            @Override
            public void onError() {
                outcome.set("error");
            }
        }, new LoginCredentials(name, phone));
        for (int i = 0; i < 1500 && outcome.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome.get();
    }

    @Test
    public void registeredDevicePassesEveryStep() throws Exception {
        assertEquals("success", run("Ana Ruiz", "5550101"));
        assertEquals(101, RenvaTroApplication.getLoginData().getAccount().getAccountId());
    }

    @Test
    public void refusedLoginOrUnreachableServerFails() throws Exception {
        assertEquals("error", run("Nobody", "5559999"));
        // With the server stopped, the same known login that passes elsewhere must now fail.
        server.stop(0);
        assertEquals("error", run("Ana Ruiz", "5550101"));
    }
}
