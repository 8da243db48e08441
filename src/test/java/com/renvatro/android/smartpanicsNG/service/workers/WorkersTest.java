/*
 * Builds workers through the same WorkerFactory the application's WorkManager configuration hands
 * out, and calls doWork directly on the test thread. The tracking test points the server config at
 * the journey server, runs the tracking worker, checks the notification it posts under id 400,
 * feeds it two simulated GPS fixes, and polls the server's alarm handler until both latitudes have
 * been recorded. The bluetooth test checks that the worker broadcasts the start action only while
 * the bluetooth button is not flagged active.
 */
package com.renvatro.android.smartpanicsNG.service.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.smartpanics.android.MakroAPP2.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import java.util.UUID;

import start.UserJourney;

/** The workers as WorkManager builds them, through the application's worker factory. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    /**
     * One application instance is shared by the helper and both tests, so flags set in one step
     * stay visible to the next.
     */
    private final RenvaTroApplication app = RenvaTroApplication.getInstance();

    private ListenableWorker.Result run(Class<? extends Worker> type) {
        WorkerFactory factory = app.getWorkManagerConfiguration().getWorkerFactory();
        // Parameters are built by hand with a random id, empty input, no tags and run attempt 1;
        // Runnable::run as the background executor runs anything handed to it inline on the
        // calling thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, factory, null, null);
        // The app's factory is asked first, falling back to reflective construction by class name;
        // the cast to Worker is what makes doWork synchronous here.
        return ((Worker) factory.createWorkerWithDefaultFallback(app, type.getName(), params)).doWork();
    }

    @Test
    public void trackingWorkerShowsItsNotificationAndSendsEachFixItIsHanded() throws Exception {
        HttpServer server = UserJourney.startServer(0);
        // Here the ip carries its scheme, unlike the bare address used by the alarm service tests.
        RenvaTroApplication.getServerConfig().setIp("http://127.0.0.1");
        RenvaTroApplication.getServerConfig().setPort(String.valueOf(server.getAddress().getPort()));
        try {
            assertEquals(ListenableWorker.Result.success(), run(WorkerTrackingLocation.class));
            // 400 is the notification id the tracking worker posts under; its text is compared
            // with the tracking description string.
            Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(400);
            assertEquals(app.getString(R.string.notification_tracking_desc),
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            double[] latitudes = {19.41, 19.42};
            for (int i = 0; i < latitudes.length; i++) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(latitudes[i]);
                fix.setLongitude(-99.1);
                // (i + 1) × 3600_000_000_000 ns puts the fixes at 1 h and 2 h of elapsed realtime,
                // so the second fix is strictly newer than the first.
                fix.setElapsedRealtimeNanos((i + 1) * 3600_000_000_000L);
                shadowOf(locations).simulateLocation(fix);
            }
            String alarms = "http://127.0.0.1:" + server.getAddress().getPort() + "/handler/SmartPanicsAlarmHandler";
            // Each attempt fetches the handler's record; any exception, such as the request not
            // being stored yet, counts as not done and the wait goes on.
            UserJourney.waitFor(() -> {
                try (Scanner in = new Scanner(new URL(alarms).openStream(), "UTF-8")) {
                    // The \A delimiter makes the whole stream a single token, so next returns the
                    // full response text.
                    String text = in.useDelimiter("\\A").next();
                    return text.contains("\"latitude\":\"19.41\"") && text.contains("\"latitude\":\"19.42\"");
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            // Stops the server even when an assertion fails, so later tests do not inherit it.
            server.stop(0);
        }
    }

    @Test
    public void bluetoothWorkerAsksForTheButtonServicesOnlyWhileNoneIsActive() {
        assertEquals(ListenableWorker.Result.success(), run(WorkerBluetoothService.class));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "com.renvatro.android.smartpanicsNG.START_BLUETOOTH_SERVICE".equals(i.getAction())));

        // Cleared so that the emptiness check below sees only broadcasts from the second run.
        shadowOf(app).clearBroadcastIntents();
        app.setBluetoothButtonActive(true);
        assertEquals(ListenableWorker.Result.success(), run(WorkerBluetoothService.class));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
