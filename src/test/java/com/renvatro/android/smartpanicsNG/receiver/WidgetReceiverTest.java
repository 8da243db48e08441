/*
 * Checks how WidgetReceiver routes the fire button's action depending on the static
 * HomeActivity.active flag. With home inactive, it must start HomeActivity with the SECONDARY
 * alarm type in alarm_to_send. With home active, it must send WIDGET_ALARM_BROADCAST carrying the
 * same extra instead.
 */
package com.renvatro.android.smartpanicsNG.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import common.AlarmType;

/** A widget button tap opens the home screen with that button's alarm, or hands it over by broadcast when it is open. */
@RunWith(RobolectricTestRunner.class)
public class WidgetReceiverTest {
    /**
     * The action sent by the widget's fire button.
     */
    private static final String FIRE = "com.smartpanics.android.MakroAPP2.action.SmartPanicsFireIntent";

    @Test
    public void fireTapStartsHomeWithFireAlarm() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        HomeActivity.active = false;
        new WidgetReceiver().onReceive(app, new Intent(FIRE));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(AlarmType.SECONDARY, home.getStringExtra("alarm_to_send"));
    }

    @Test
    public void fireTapWhileHomeIsOpenIsBroadcast() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        HomeActivity.active = true;
        new WidgetReceiver().onReceive(app, new Intent(FIRE));
        // The last broadcast recorded is taken as the receiver's, since others may have been sent
        // before it.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(WidgetReceiver.WIDGET_ALARM_BROADCAST, broadcast.getAction());
        assertEquals(AlarmType.SECONDARY, broadcast.getStringExtra("alarm_to_send"));
        // The static flag outlives the test, so it is set back to false to keep later tests from
        // seeing home as open.
        HomeActivity.active = false;
    }
}
