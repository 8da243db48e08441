/*
 * Checks which screen the splash activity opens as the stored server address and phone change. The
 * launch helper creates a splash activity, requires it to finish itself and returns the class name
 * of the activity it started. The single test changes the shared server config and the phone store
 * between launches, and nothing is reset in between, so each step depends on the state the
 * previous one left.
 */
package com.renvatro.android.smartpanicsNG.features.flowinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionSecondStepActivity;
import com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep.ConnectionFirstStepActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import login.LoginStore;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Only create is driven, so the splash screen must choose and start its next activity within
     * onCreate. getNextStartedActivity removes the intent it returns, so each call reads only its
     * own launch.
     */
    private static String launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newInstallGoesToTheConnectionScreenAServerWithoutPhoneToTheSecondStepAConnectedDeviceHome() {
        RenvaTroApplication.getServerConfig().setIp(null);
        assertEquals(ConnectionFirstStepActivity.class.getName(), launch());

        // An empty address is handled like a null one: it leads to the first connection step.
        RenvaTroApplication.getServerConfig().setIp("");
        assertEquals(ConnectionFirstStepActivity.class.getName(), launch());

        // With an address but no phone stored, the flow must stop at the second connection step.
        RenvaTroApplication.getServerConfig().setIp("http://127.0.0.1");
        assertEquals(ConnectionSecondStepActivity.class.getName(), launch());

        // The address set above is still in the config, so this launch has both an address and a
        // phone and must reach home.
        LoginStore.setPhone("5550101");
        assertEquals(HomeActivity.class.getName(), launch());
    }
}
