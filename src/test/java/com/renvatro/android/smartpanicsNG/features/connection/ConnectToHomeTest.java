/*
 * Drives a fresh install through the connection screens to home with UserJourney, against a local
 * HTTP server, and checks what the app keeps afterwards and where a refused login leads. setUp
 * starts a server on a free port and clears the static userId, so no earlier login carries into
 * the test. tearDown stops whichever server the field holds when the test ends, so a test that
 * replaces the server must store the new one in the field.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.UserJourney.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep.ConnectionFirstStepActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.smartpanics.android.MakroAPP2.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import start.UserJourney;
import titles.TitleFormatter;

/** A new install connected through the connection screens, as a user does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectToHomeTest {
    /**
     * Tests that restart the server reassign this field, because tearDown stops only the server
     * held here.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; tests read the real port back through
        // getAddress.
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
        UserJourney.assertStaysLoggedIn(home, "U5001");
        // The phone typed on the second step must be saved under "phone" in the private "LOGIN"
        // preferences. The empty default turns a missing entry into a plain mismatch.
        assertEquals("5550101", home.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getString("phone", ""));
        // The saved server address carries the http scheme in front of the loopback host, not just
        // the bare host.
        assertEquals("http://127.0.0.1", RenvaTroApplication.getServerConfig().getIp());
        // Launching the app again goes straight to home, which shows the login was persisted and
        // did not only live in the open activity.
        assertEquals(HomeActivity.class, UserJourney.launch().getClass());
    }

    @Test
    public void anExtraMenuEntryWhoseFunctionIsNotConfiguredShowsItsDefaultTitle() throws Exception {
        // The account's configuration names only the alarms function, and its extra menu entry is the vehicles one.
        Path accounts = Files.createTempFile("accounts", ".json");
        // The localized vehicles title is read from resources, so the expected text follows the
        // device's language.
        String vehicles = RuntimeEnvironment.getApplication().getString(R.string.my_vehicles);
        // The packaged accounts file is copied with a mainFunctions list and a menuItems list
        // inserted before the first "sosAlarmCode" key. The menu title is the upper-cased vehicles
        // string, which is why the check below compares against the formatted title.
        Files.write(accounts, new String(Files.readAllBytes(Paths.get("stubs/server/accounts.json")), StandardCharsets.UTF_8)
                .replaceFirst("\"sosAlarmCode\"", "\"mainFunctions\": [{\"key\": \"FuncMisAlarmas\", \"name\": \"Alarms\"}], \"menuItems\": [{\"title\": \""
                        + vehicles.toUpperCase() + "\", \"menuIcon\": 0, \"enabled\": true}], \"sosAlarmCode\"").getBytes(StandardCharsets.UTF_8));
        // The server from setUp is stopped and replaced by one that serves the edited copy;
        // reassigning the field keeps tearDown stopping the right server.
        server.stop(0);
        server = UserJourney.serve(0, accounts);
        HomeActivity home = UserJourney.connect(server.getAddress().getPort(), "Ana Ruiz", "5550101");
        assertEquals(TitleFormatter.format(vehicles), ((TextView) home.findViewById(R.id.tvAditionalMainFunction)).getText().toString());
    }

    @Test
    public void aPhoneTheServerRefusesOnceHomeIsOpenLeadsToTheConnectionScreens() throws Exception {
        // The port is kept so the restarted server listens where the typed setup points.
        int port = server.getAddress().getPort();
        Activity second = UserJourney.typeServer(port);
        // The server can't be reached as the phone is given: the setup is kept and home opens, and its own login is refused.
        server.stop(0);
        UserJourney.submitNameAndPhone(second, "Nobody", "5559999");
        // The server is back on the same port before home opens, so home's own login reaches it
        // and is answered with a refusal.
        server = UserJourney.serve(port, Paths.get("stubs/server/accounts.json"));
        // Two screens after the second step is home.
        HomeActivity home = (HomeActivity) UserJourney.next(UserJourney.next(second));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.nak_message), shadowOf(refused).getMessage().toString());
        // Exactly one showing alert may carry the refusal message, so a refusal shown twice fails
        // here.
        assertEquals("the refusal is shown once", 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()
                && home.getString(R.string.nak_message).equals(shadowOf((AlertDialog) d).getMessage().toString())).count());
        // Confirming the refusal must finish home, and two started activities later the first
        // connection step opens again.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(home::isFinishing);
        assertEquals(ConnectionFirstStepActivity.class, UserJourney.next(UserJourney.next(home)).getClass());
    }
}
