/*
 * Runs ConnectionFirstStepActivity as a provider build through ProviderBuild, against a server
 * that UserJourney starts on the fixed port 8080, so that port must be free. The journey waits for
 * the country list, opens the form, goes back, opens it again and picks the third country. It
 * waits for loading to end, moves to step three, picks the first provider through
 * SelectProviderActivity and tests the connection. The splash screen, the second step and the
 * login then follow. The error test stops the server only after a provider is picked, so that only
 * the final connection check fails. tap asserts that a view is shown before clicking it, so a
 * hidden button fails the test instead of being clicked silently.
 */
package com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.UserJourney.waitFor;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionSecondStepActivity;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.smartpanics.android.MakroAPP2.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import start.UserJourney;

/**
 * The first connection screen of a provider build (id_provider 1) against the stand-in server, which serves the
 * provider catalogue at the address of R.string.providers_url (port 8080) and is the providers' server too; the
 * launcher then asks for the name and phone, and home opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderModeTest {
    private HttpServer server;
    private ConnectionFirstStepActivity screen;

    /** The screen as a provider build has it: id_provider 1 instead of 0, read before the views are set up. */
    public static class ProviderBuild extends ConnectionFirstStepActivity {
        /**
         * initViews is overridden because providerId has to be set before the base class builds
         * its views.
         */
        @Override
        protected void initViews() {
            providerId = 1;
            super.initViews();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = UserJourney.startServer(8080);
        RenvaTroApplication.getServerConfig().setIp(null);
        RenvaTroApplication.userId = null;
        screen = Robolectric.buildActivity(ProviderBuild.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private boolean shown(int id) {
        // isShown is false when any ancestor is hidden, so a button inside a hidden step panel
        // counts as not shown.
        return screen.findViewById(id).isShown();
    }

    private void tap(int id) {
        assertTrue(shown(id));
        screen.findViewById(id).performClick();
    }

    private Activity pickFirstProvider() {
        tap(R.id.btnProvider);
        // The picker is built from the very intent the screen started for a result, so it gets the
        // same extras.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(SelectProviderActivity.class, pick.intent).setup().get();
        ((ListView) picker.findViewById(R.id.lvProviders)).performItemClick(null, 0, 0);
        // The picker's result is handed back to the screen by hand, because the two activities
        // were built separately.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return picker;
    }

    @Test
    public void userTapsThroughCountryAndProviderToHome() throws Exception {
        Spinner countries = screen.findViewById(R.id.spnCountry);
        // The country spinner gets its adapter only once the provider catalogue has loaded.
        waitFor(() -> countries.getAdapter() != null);
        // The test button stays hidden until the form is opened, and going back hides it again
        // along with llBotones and the back button.
        assertFalse(shown(R.id.buttonTest));
        tap(R.id.btnForm);
        assertTrue(shown(R.id.llStep2) && shown(R.id.buttonTest) && shown(R.id.btn_volver));
        tap(R.id.btn_volver);
        assertTrue(shown(R.id.btnForm));
        assertFalse(shown(R.id.llBotones) || shown(R.id.buttonTest) || shown(R.id.btn_volver));

        tap(R.id.btnForm);
        // Index 2 must be Mexico. Selecting it loads that country's data, which is why the test
        // waits for buttonTest to be enabled and the loader to be gone.
        assertEquals("Mexico", countries.getAdapter().getItem(2).toString());
        countries.setSelection(2);
        waitFor(() -> screen.findViewById(R.id.buttonTest).isEnabled() && !shown(R.id.view_loading));
        tap(R.id.buttonTest);
        // Testing from step two moves to step three, and back returns to step two; both panels are
        // never shown at once.
        assertTrue(shown(R.id.llStep3) && !shown(R.id.llStep2));
        tap(R.id.btn_volver);
        assertTrue(shown(R.id.llStep2) && !shown(R.id.llStep3));
        tap(R.id.buttonTest);

        ListView providers = pickFirstProvider().findViewById(R.id.lvProviders);
        assertEquals("Central Monitoring MX", providers.getAdapter().getItem(0));
        tap(R.id.buttonTest);
        // The screen finishes only after the provider's server answered the connection check.
        waitFor(screen::isFinishing);

        Activity launcher = UserJourney.next(screen);
        assertEquals(SplashActivity.class, launcher.getClass());
        assertEquals("http://127.0.0.1", RenvaTroApplication.getServerConfig().getIp());
        // The port is saved as the string "8080", the fixed port the server listens on.
        assertEquals("8080", RenvaTroApplication.getServerConfig().getPort());
        Activity second = UserJourney.next(launcher);
        assertEquals(ConnectionSecondStepActivity.class, second.getClass());
        // enterNameAndPhone returns the home screen, and that home must keep the logged-in user
        // U5001.
        UserJourney.assertStaysLoggedIn(UserJourney.enterNameAndPhone(second, "Ana Ruiz", "5550101"), "U5001");
    }

    @Test
    public void unreachableProviderServerShowsTheError() throws Exception {
        Spinner countries = screen.findViewById(R.id.spnCountry);
        waitFor(() -> countries.getAdapter() != null);
        tap(R.id.btnForm);
        countries.setSelection(2);
        waitFor(() -> screen.findViewById(R.id.buttonTest).isEnabled() && !shown(R.id.view_loading));
        tap(R.id.buttonTest);
        pickFirstProvider();
        // The catalogue has already loaded, so stopping the server now makes only the connection
        // check fail.
        server.stop(0);
        tap(R.id.buttonTest);
        waitFor(() -> shown(R.id.ll_conn_error));
    }
}
