/*
 * Registers this object with the enabled GPS and network providers and forwards each fix to a
 * LocationListener2. A one-shot requester unregisters itself on the first fix; a continuous one
 * keeps receiving until stop. purpose only appears in the warning logged when permission is
 * missing.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Asks the GPS and network providers for the device's position and hands each fix to its listener; unless it is
 * continuous it stops after the first fix.
 */
public class LocationRequester implements LocationListener {

    /**
     * Callback through which the owner receives each position.
     */
    public interface LocationListener2 {
        void onLocationUpdate(Location location);
    }

    private final LocationManager locationManager;
    private final LocationListener2 listener;
    private final String purpose;
    private final boolean continuous;

    public LocationRequester(Context context, LocationListener2 listener, String purpose, boolean continuous) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
        this.purpose = purpose;
        this.continuous = continuous;
    }

    /** Whether a provider that gives a position (GPS or network) is on. */
    public boolean isEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void start() {
        // GPS is tried before network, and a disabled provider gets no registration.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.isProviderEnabled(provider)) continue;
            try {
                // Zero time and zero distance ask for every fix, delivered on the main thread.
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w("LocationRequester", "No location permission for " + purpose + " on " + provider);
            }
        }
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // removeUpdates drops the registrations with both providers before the fix is passed on.
        if (!continuous) stop();
        if (listener != null) listener.onLocationUpdate(location);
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
