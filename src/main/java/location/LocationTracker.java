/*
 * Starts background tracking once per stop. It registers with every enabled provider except
 * passive, using the tracking interval and distance from TrackingSettings. Each fix it receives is
 * sent through EventSender to the queued alarm handler as an EVENT with the location-background
 * code. The tracking flag keeps a second start from registering twice.
 */
package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.service.impl.EventSender;

import common.AlarmType;
import tracking.TrackingSettings;

/**
 * Background tracking: asks the location providers for positions at the server's tracking
 * interval (seconds, 60 when unset) and minimum distance (metres), and sends each one to the alarm
 * handler with the location-background code.
 */
public class LocationTracker implements LocationListener {
    private final Context context;
    private boolean tracking;

    public LocationTracker(Context context) {
        // The application context is kept, not the caller's.
        this.context = context.getApplicationContext();
    }

    @SuppressLint("MissingPermission")
    public void startTracking() {
        // && binds tighter than ||. The method returns when already tracking, or when neither fine
        // nor coarse location is granted; one granted permission is enough.
        if (tracking || context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Converts seconds to milliseconds, using 60 s for a zero or negative setting: 0 gives
        // 60000 and 30 gives 30000.
        long interval = (TrackingSettings.getTrackingInterval() > 0 ? TrackingSettings.getTrackingInterval() : 60) * 1000L;
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, interval, TrackingSettings.getDistance(), this,
                        Looper.getMainLooper());
            }
        }
        tracking = true;
    }

    public void stop() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        // Cleared so that a later startTracking registers again.
        tracking = false;
    }


    @Override
    public void onLocationChanged(Location location) {
        // Every fix is sent; the trailing 0, empty string and null are passed as fixed values.
        EventSender.send(context, location, EventSender.queueAlarmHandler(), AlarmType.EVENT,
                RenvaTroApplication.getInstance().getLocationBackgroundCode(), 0, "", null);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
