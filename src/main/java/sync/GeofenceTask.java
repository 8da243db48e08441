package sync;

import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.ArrayList;

import api.ApiClient;
import common.QueryBuilder;
import geofence.Geofence;
import usecase.UseCase;

/**
 * Fetches the device's geofences from the server and replaces the stored ones, keeping when each
 * was last received. Without background location the fetch is marked to be repeated once it is
 * granted (RenvaTroApplication.checkGeofencePermission).
 */
public class GeofenceTask extends SyncTask<Void> {

    /**
     * All the work happens here, off the UI thread; apply keeps the empty default.
     */
    @Override
    protected Void fetch() throws Exception {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        ArrayList<Geofence> geofences = new ArrayList<>();
        ArrayList<Geofence> stored = app.getGeofences();
        for (JsonElement row : UseCase.body(ApiClient.getService()
                .get("rest/geofences" + QueryBuilder.build(true))).getAsJsonArray("rows")) {
            Geofence geofence = new Gson().fromJson(row, Geofence.class);
            // A geofence new to the device starts with an empty last-received value.
            geofence.setUltimoRecibido("");
            // Copies the last-received value from the stored geofence with the same id; with
            // duplicate ids the last match wins.
            for (Geofence old : stored) {
                if (old.getId().equals(geofence.getId())) {
                    geofence.setUltimoRecibido(old.getUltimoRecibido());
                }
            }
            geofences.add(geofence);
        }
        // The stored list is replaced whole, so geofences the server no longer lists are dropped.
        app.saveGeofences(geofences);
        // Before API 29 background location needs no separate grant; 0 is
        // PackageManager.PERMISSION_GRANTED.
        boolean background = Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(app,
                "android.permission.ACCESS_BACKGROUND_LOCATION") == 0;
        // The flag is cleared again on a later fetch once the permission is granted.
        app.getSharedPreferences("CONFIG", 0).edit().putBoolean("GEOFENCE_PERMISSION_ERROR", !background).apply();
        return null;
    }
}
