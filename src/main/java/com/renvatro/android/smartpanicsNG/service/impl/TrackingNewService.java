/*
 * Routes every start command and control broadcast through handle, which creates or drops one
 * LocationTracker and one PowerButtonReceiver. Each of these fields is non-null exactly while its
 * job runs. After any action, the service stops if both fields are null. A sticky restart delivers
 * a null intent, which is treated as a start-tracking request. onDestroy releases both jobs and
 * marks the application's background service as not running.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import notifications.NotificationBuilder;
import app.powerbutton.PowerButtonReceiver;
import utils.ReceiverRegistrar;
import location.LocationTracker;

/**
 * The foreground service that keeps location tracking and the power-button SOS listener alive.
 * It is started with START_TRACKING_SERVICE or START_POWERBTN_SERVICE and, while running, takes the
 * same actions (and CHECK/STOP_TRACKING_SERVICE, STOP_POWERBTN_SERVICE) by broadcast. It stops
 * itself when neither job is left.
 */
public class TrackingNewService extends Service {

    private static final String PREFIX = "com.renvatro.android.smartpanicsNG.";
    public static final String START_TRACKING_SERVICE = PREFIX + "START_TRACKING_SERVICE";
    public static final String CHECK_TRACKING_SERVICE = PREFIX + "CHECK_TRACKING_SERVICE";
    public static final String STOP_TRACKING_SERVICE = PREFIX + "STOP_TRACKING_SERVICE";
    public static final String START_POWERBTN_SERVICE = PREFIX + "START_POWERBTN_SERVICE";
    public static final String STOP_POWERBTN_SERVICE = PREFIX + "STOP_POWERBTN_SERVICE";
    private static final int NOTIFICATION_ID = 401;

    /**
     * Set while location tracking runs and null otherwise; handle and onDestroy rely on this.
     */
    private LocationTracker tracker;
    private PowerButtonReceiver powerButtonReceiver;

    /**
     * Lets a running service be steered without a new start command.
     */
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handle(intent.getAction());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // START_TRACKING_SERVICE is not in the filter, so by broadcast tracking is (re)started
        // with CHECK_TRACKING_SERVICE.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CHECK_TRACKING_SERVICE);
        filter.addAction(STOP_TRACKING_SERVICE);
        filter.addAction(START_POWERBTN_SERVICE);
        filter.addAction(STOP_POWERBTN_SERVICE);
        ReceiverRegistrar.INSTANCE.register(this, controlReceiver, filter, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is rebuilt and startForeground called on every start command, not just
        // the first.
        Notification notification = new NotificationBuilder(this).createBuilder(
                getString(R.string.app_name), getString(R.string.notification_tracking_desc)).build();
        // The three-argument startForeground with a service type exists from API 29 on.
        if (Build.VERSION.SDK_INT >= 29) {
            // The location type needs the location permission; without it the service runs as data sync.
            startForeground(NOTIFICATION_ID, notification,
                    checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // A null intent comes from a sticky restart after the process was killed, and it resumes
        // tracking.
        handle(intent == null ? START_TRACKING_SERVICE : intent.getAction());
        // STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    void handle(String action) {
        // The null checks make repeated start or check actions idempotent, so at most one tracker
        // exists.
        if (START_TRACKING_SERVICE.equals(action) || CHECK_TRACKING_SERVICE.equals(action)) {
            if (tracker == null) {
                tracker = new LocationTracker(this);
                tracker.startTracking();
            }
        } else if (STOP_TRACKING_SERVICE.equals(action)) {
            if (tracker != null) {
                // Clearing the field lets a later start build a fresh tracker.
                tracker.stop();
                tracker = null;
            }
        } else if (START_POWERBTN_SERVICE.equals(action)) {
            if (powerButtonReceiver == null) {
                powerButtonReceiver = new PowerButtonReceiver();
                IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                screen.addAction(Intent.ACTION_SCREEN_ON);
                // Screen on/off broadcasts reach only receivers registered in code, which is why
                // the receiver lives in this service.
                registerReceiver(powerButtonReceiver, screen);
            }
        } else if (STOP_POWERBTN_SERVICE.equals(action)) {
            unregisterPowerButton();
        }
        // Every action, an unknown one included, ends here. For example, STOP_POWERBTN_SERVICE
        // while no tracking is running stops the service.
        if (tracker == null && powerButtonReceiver == null) {
            stopSelf();
        }
    }

    private void unregisterPowerButton() {
        // The null check makes a second stop harmless, since unregistering a receiver that is not
        // registered throws.
        if (powerButtonReceiver != null) {
            unregisterReceiver(powerButtonReceiver);
            powerButtonReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(controlReceiver);
        unregisterPowerButton();
        if (tracker != null) {
            tracker.stop();
            tracker = null;
        }
        // Run last, after both jobs are released.
        RenvaTroApplication.getInstance().setBackgroundServiceRunning(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
