/*
 * Starts the tracking service with the power-button start action and checks, through Robolectric's
 * list of registered receivers, that a screen-off receiver is added and that the stop broadcast
 * removes it and makes the service stop itself; destroying the service then clears the
 * application's background-running flag.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The tracking service listens to the power button while asked to, and stops when no job is left. */
@RunWith(RobolectricTestRunner.class)
public class TrackingNewServiceTest {

    /**
     * Any registered receiver whose filter includes ACTION_SCREEN_OFF counts, since screen-off is
     * the event the power button produces.
     */
    private boolean listensToScreenOff(RenvaTroApplication app) {
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void powerButtonListenerStartsAndStopsByBroadcast() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // Set to true first so that the final assertion shows destroy cleared it, rather than it
        // having been false all along.
        app.setBackgroundServiceRunning(true);
        ServiceController<TrackingNewService> controller = Robolectric.buildService(TrackingNewService.class,
                new Intent(TrackingNewService.START_POWERBTN_SERVICE)).create().startCommand(0, 1);
        assertTrue(listensToScreenOff(app));

        app.sendBroadcast(new Intent(TrackingNewService.STOP_POWERBTN_SERVICE));
        // Delivers the stop broadcast, which is queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(listensToScreenOff(app));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertFalse(app.isBackgroundServiceRunning());
    }
}
