/*
 * Stand-in for the map renderer of Google Play services, which can't run here (the host has no Play services).
 * Where Play services are there it is the library's SupportMapFragment as it is. Elsewhere getMapAsync hands the
 * caller a GoogleMap that draws nothing and answers every call with a default, so the code that fills the map
 * (markers, camera) and the lists that hang on the map being ready still run. Layouts name it in place of
 * SupportMapFragment.
 */
package maps;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

public class PlainMapFragment extends SupportMapFragment {

    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext())
                == ConnectionResult.SUCCESS) {
            super.getMapAsync(callback);
            return;
        }
        // The factories of camera updates and marker icons are normally set up by Play services.
        CameraUpdateFactory.zza(plain(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(plain(zzi.class));
        callback.onMapReady(new GoogleMap(plain(IGoogleMapDelegate.class)));
    }

    /** An object of the given interface whose methods do nothing and return defaults (interfaces: another such). */
    private static <T> T plain(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    if (result.isInterface()) {
                        return plain(result);
                    }
                    return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
            }
        }));
    }
}
