/*
 * Drives PowerButtonReceiver with SCREEN_OFF intents and watches which services the application
 * starts. setUp installs an empty session and the SOS and cancel codes, then drains services
 * already queued so each test sees only what the receiver starts. One test expects the alarm
 * service on the fourth press carrying those codes and nothing on a fifth; the other expects
 * nothing when the setting is 0.
 */
package app.powerbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import common.AlarmType;
import model.Session;
import state.AppState;

/** Power-button presses counted in a 5 s window: the 4th starts the SOS alarm service. */
@RunWith(RobolectricTestRunner.class)
public class PowerButtonReceiverTest {
    private RenvaTroApplication app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RenvaTroApplication.getInstance();
        shadowApp = shadowOf(app);
        AppState.setLoginResponse(new Session());
        RenvaTroApplication.getReaderConfig().setSosAlarmCode("E120");
        RenvaTroApplication.getReaderConfig().setSosCancelAlarmCode("R120");
        // getNextStartedService pops one queued intent per call, so this empty loop runs until the
        // queue is empty.
        while (shadowApp.getNextStartedService() != null) {
            // drop the services the application started by itself
        }
    }

    private void press(PowerButtonReceiver receiver, int times) {
        for (int i = 0; i < times; i++) {
            // Each onReceive call counts as one press; they are sent back to back, so all of them
            // fall inside the same window.
            receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        }
    }

    @Test
    public void fourthPressInWindowStartsSosAlarmOnce() {
        RenvaTroApplication.getConfigStore().setSosOnPowerButton(1);
        PowerButtonReceiver receiver = new PowerButtonReceiver();
        press(receiver, 3);
        // Three presses are one short of the trigger, so no service may have started yet.
        assertNull(shadowApp.getNextStartedService());

        press(receiver, 1);
        Intent started = shadowApp.getNextStartedService();
        assertEquals(AlarmBackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(AlarmType.PANIC, started.getStringExtra("ALARM"));
        assertEquals("E120", started.getStringExtra("CODE"));
        assertEquals("R120", started.getStringExtra("CANCEL_CODE"));

        // A fifth press inside the same window starts nothing more, so one burst of presses sends
        // the alarm once.
        press(receiver, 1);
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void pressesAreIgnoredWhenPowerButtonSosIsOff() {
        RenvaTroApplication.getConfigStore().setSosOnPowerButton(0);
        press(new PowerButtonReceiver(), 5);
        assertNull(shadowApp.getNextStartedService());
    }
}
