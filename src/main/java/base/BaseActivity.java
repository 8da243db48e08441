package base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.ArrayList;
import java.util.List;

/** Base of the screens: runtime permissions (ConnectionCallbacks screens hear the result) and window set-up. */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * onRequestPermissionsResult ignores results carrying any other request code.
     */
    public static final int PERMISSIONS_REQUEST = 500;

    /** Location for the alarms, the camera for QR codes and photos, the phone for alarm calls. */
    protected static String[] requiredPermissions() {
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        list.add(Manifest.permission.CAMERA);
        list.add(Manifest.permission.CALL_PHONE);
        // Notifications are a runtime permission only from API 33; earlier versions are not asked.
        if (Build.VERSION.SDK_INT >= 33) list.add("android.permission.POST_NOTIFICATIONS");
        return list.toArray(new String[0]);
    }

    public List<String> getMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public void requestMissingPermissions(List<String> permissions) {
        // A null or empty list shows no dialog, so no result callback follows.
        if (permissions != null && !permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    /** Permissions may have changed (system dialog or settings): retries what waited on them. */
    protected void updatePermissionState() {
        // Skips the geofence check when the application instance is not there.
        if (RenvaTroApplication.getInstance() != null) {
            RenvaTroApplication.checkGeofencePermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST) return;
        // A ConnectionCallbacks screen takes the result itself, and updatePermissionState is then
        // not called here.
        if (this instanceof ConnectionCallbacks) {
            ((ConnectionCallbacks) this).onPermissionsUpdated();
        } else {
            updatePermissionState();
        }
    }

    /** Full-screen card layouts carry their own back button: no action bar, the keyboard resizes. */
    public void setupWindow() {
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** Called once a screen has built its views; those screens carry their own close button. */
    protected void onViewsCreated() {
        setupWindow();
    }

    /** Shown while a screen waits on the server; hidden when the answer comes. */
    protected android.app.Dialog loadingDialog;

    /** Starts location updates for a first fix when the screen listens for them and may. */
    @SuppressWarnings("MissingPermission")
    protected void initLocation() {
        // Only screens that are LocationListeners and hold fine location get updates; otherwise
        // nothing is requested.
        if (!(this instanceof android.location.LocationListener) || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        android.location.LocationManager lm = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
        // Uses every enabled provider with 0 ms and 0 m limits, so every update is delivered until
        // the listener is removed from the manager.
        for (String provider : lm.getProviders(true)) {
            lm.requestLocationUpdates(provider, 0, 0, (android.location.LocationListener) this);
        }
    }

    /** Re-reads what may have changed while the screen was away: permissions and a pending alarm. */
    public void updateStatus() {
        updatePermissionState();
        RenvaTroApplication.getInstance().showPendingAlarm();
    }

    /** Forgets the account's stored credentials and accepted terms. */
    public void clearAccount() {
        // Clears both the credentials and the accepted terms.
        RenvaTroApplication.getInstance().clearCredentials();
        license.LicenseUtils.clear();
    }

    public void setupBaseActivity() {
        setupWindow();
        updatePermissionState();
    }
}
