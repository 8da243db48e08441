/*
 * Opens MapAlarmsActivity with an alarm type and the codes F1 and F0, then checks the services and
 * broadcasts it produces. setUp clears NetworkStatus and drains already queued services so each
 * test starts with no active alarm; that shared flag lets the first open send and blocks a second
 * one.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;
import com.smartpanics.android.MakroAPP2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import common.AlarmType;
import status.NetworkStatus;

/** The alarm screen sends its alarm only when none is active, and its cancel ends the active one. */
@RunWith(RobolectricTestRunner.class)
public class MapAlarmsActivityTest {
    private RenvaTroApplication app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RenvaTroApplication.getInstance();
        shadowApp = shadowOf(app);
        NetworkStatus.setActive(false);
        // Each getNextStartedService call pops one queued intent, so the empty loop runs until
        // none are left.
        while (shadowApp.getNextStartedService() != null) {
            // drop the services the application started by itself
        }
    }

    private MapAlarmsActivity open(String alarm) {
        Intent intent = new Intent(app, MapAlarmsActivity.class)
                .putExtra("alarm", alarm).putExtra("code", "F1").putExtra("cancelCode", "F0");
        return Robolectric.buildActivity(MapAlarmsActivity.class, intent).setup().get();
    }

    @Test
    public void sendsTheAlarmOnceWhileItIsActive() {
        open(AlarmType.SECONDARY);
        Intent started = shadowApp.getNextStartedService();
        assertEquals(AlarmBackgroundService.class.getName(), started.getComponent().getClassName());
        // The extras pass through unchanged, the alarm type and codes F1 and F0, and once the
        // alarm is sent the active flag is set.
        assertEquals(AlarmType.SECONDARY, started.getStringExtra("ALARM"));
        assertEquals("F1", started.getStringExtra("CODE"));
        assertEquals("F0", started.getStringExtra("CANCEL_CODE"));
        assertTrue(NetworkStatus.isActive());

        // A second open while the flag is set, even with another alarm type, starts no service.
        open(AlarmType.PRIMARY);
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void cancelSendsTheCancelBroadcastAndCloses() {
        MapAlarmsActivity activity = open(AlarmType.SECONDARY);
        // The cancel button clears the active flag, sends a broadcast with CANCEL_ACTION and
        // finishes the activity.
        activity.findViewById(R.id.map_alarm_cancel).performClick();
        assertFalse(NetworkStatus.isActive());
        assertTrue(shadowApp.getBroadcastIntents().stream()
                .anyMatch(i -> AlarmBackgroundService.CANCEL_ACTION.equals(i.getAction())));
        assertTrue(activity.isFinishing());
    }
}
