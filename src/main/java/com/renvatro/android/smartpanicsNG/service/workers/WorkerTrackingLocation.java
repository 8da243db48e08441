/*
 * Starts location tracking through a tracker passed to the constructor, then posts a persistent
 * notification saying tracking is on. Because of that third constructor argument, instances must
 * come from a WorkerFactory that supplies the tracker.
 */
package com.renvatro.android.smartpanicsNG.service.workers;

import notifications.NotificationBuilder;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import location.LocationTracker;

public final class WorkerTrackingLocation extends Worker {
    private final LocationTracker locationTracker;
    private final Context appContext;
    private final WorkerParameters workerParams;


    public WorkerTrackingLocation(Context context, WorkerParameters workerParams, LocationTracker locationTracker) {
        super(context, workerParams);
        appContext = context;
        this.workerParams = workerParams;
        this.locationTracker = locationTracker;
    }

    private void showNotification() {
        // Prepare intent which is triggered if the
        // notification is selected
        Intent intent = new Intent(appContext, SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // FLAG_IMMUTABLE fixes the intent once it is created; Android 12 and later require a
        // mutability flag on every PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        String notificationText = appContext.getResources().getString(R.string.notification_tracking_desc);

        NotificationBuilder notificationBuilder = new NotificationBuilder(getApplicationContext());
        String title = appContext.getResources().getString(R.string.app_name);
        NotificationCompat.Builder builder = notificationBuilder.createBuilder(title, notificationText);
        // Marked ongoing and kept after a tap, so tapping the notification opens the app without
        // clearing the notification.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentIntent(pIntent);
        // Build notification
        Notification noti = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
        // A fixed id makes each run replace the earlier notification instead of adding another.
        notificationManager.notify(400, noti);
    }


    @NonNull
    @Override
    public Result doWork() {

        try {
            // Tracking starts before the notification is built. If it throws, nothing is posted
            // and the work ends as failure, which WorkManager does not retry. Success is returned
            // as soon as the call returns.
            locationTracker.startTracking();
            showNotification();
            Log.d("spTag", "doWork starting");
            return Result.success();
        } catch (Exception e) {
            Log.d("spTag", "doWork exception: " + e.getLocalizedMessage());
            return Result.failure();
        }
    }
}
