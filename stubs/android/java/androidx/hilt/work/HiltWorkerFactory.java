/*
 * Stand-in for androidx.hilt.work.HiltWorkerFactory: androidx.hilt:hilt-work is not served, and the app runs
 * without Hilt. The app hands it the LocationTracker that Hilt would inject, and WorkManager (through
 * RenvaTroApplication.getWorkManagerConfiguration) gets WorkerTrackingLocation built with it. Any other worker
 * returns null, so WorkManager builds it with its default (Context, WorkerParameters) constructor.
 */
package androidx.hilt.work;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.renvatro.android.smartpanicsNG.service.workers.WorkerTrackingLocation;

import location.LocationTracker;

public final class HiltWorkerFactory extends WorkerFactory {
    private final LocationTracker locationTracker;

    public HiltWorkerFactory(LocationTracker locationTracker) {
        this.locationTracker = locationTracker;
    }

    @Override
    public ListenableWorker createWorker(Context appContext, String workerClassName, WorkerParameters workerParameters) {
        if (WorkerTrackingLocation.class.getName().equals(workerClassName)) {
            return new WorkerTrackingLocation(appContext, workerParameters, locationTracker);
        }
        return null;
    }
}
