package com.renvatro.android.smartpanicsNG.service.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.smartpanics.android.MakroAPP2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.UUID;

/** The workers as WorkManager builds them, through the application's worker factory. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private final RenvaTroApplication app = RenvaTroApplication.getInstance();

    private ListenableWorker.Result run(Class<? extends Worker> type) {
        WorkerFactory factory = app.getWorkManagerConfiguration().getWorkerFactory();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, factory, null, null);
        return ((Worker) factory.createWorkerWithDefaultFallback(app, type.getName(), params)).doWork();
    }

    @Test
    public void trackingWorkerStartsTrackingAndShowsItsNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertEquals(ListenableWorker.Result.success(), run(WorkerTrackingLocation.class));

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(400);
        assertEquals(app.getString(R.string.notification_tracking_desc),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void bluetoothWorkerAsksForTheButtonServicesOnlyWhileNoneIsActive() {
        assertEquals(ListenableWorker.Result.success(), run(WorkerBluetoothService.class));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "com.renvatro.android.smartpanicsNG.START_BLUETOOTH_SERVICE".equals(i.getAction())));

        shadowOf(app).clearBroadcastIntents();
        app.setBluetoothButtonActive(true);
        assertEquals(ListenableWorker.Result.success(), run(WorkerBluetoothService.class));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
