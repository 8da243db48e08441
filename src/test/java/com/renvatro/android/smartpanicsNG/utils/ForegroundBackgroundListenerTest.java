/*
 * Checks that when an activity reaches the foreground the app posts exactly one notification,
 * carrying the location-off text. No notification exists before the activity starts, and idling
 * the main looper lets the work posted by the foreground callback finish before the result is
 * read.
 */
package com.renvatro.android.smartpanicsNG.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.smartpanics.android.MakroAPP2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundBackgroundListenerTest {

    @Test
    public void comingToTheForegroundWithoutLocationAsksToTurnItOn() {
        // Android creates the manifest's providers at process start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider.class);
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        RenvaTroApplication.getServerConfig().setIp("http://127.0.0.1");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Baseline: nothing has been posted before any activity is started.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // setup drives the activity through create, start and resume, so the app sees a move to
        // the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Exactly one is required, so a duplicate post on the same transition would fail here.
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.notification_location_off),
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
