package com.renvatro.android.smartpanicsNG.features.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static start.UserJourney.waitFor;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.UserJourney;

/** A new install connected through the connection screens, as a user does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectToHomeTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = UserJourney.startServer(0);
        RenvaTroApplication.userId = null;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void homeOpenedFromTheConnectionScreensKeepsTheDeviceLoggedIn() throws Exception {
        HomeActivity home = UserJourney.connect(server.getAddress().getPort(), "Ana Ruiz", "5550101");
        // The user's row is found as home opens: the login had answered before.
        waitFor(() -> "U5001".equals(RenvaTroApplication.userId));
        // Home's own logins: the session reload, the user's login, then the application's login with the stored setup.
        SharedPreferences login = home.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        waitFor(() -> !login.getString("user", "").isEmpty());
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > until);

        assertFalse(home.isFinishing());
        assertEquals("5550101", login.getString("phone", ""));
        assertEquals("http://127.0.0.1", RenvaTroApplication.getServerConfig().getIp());
        assertEquals(HomeActivity.class, UserJourney.launch().getClass());
    }
}
