/*
 * Base for foreground services that turn Bluetooth LE advertisements into alarm presses.
 * onStartCommand posts the notification, then either starts one unfiltered low-power scan or stops
 * the service. Each scan result whose advertised name has the subclass's prefix goes to
 * onButtonPressed. That method drops results within ten seconds of the last accepted one and opens
 * the home screen. onDestroy stops the scan and clears the application's button-active flag;
 * subclasses supply only the prefix and notification id.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import notifications.NotificationBuilder;
import bluetooth.ConnectivityUtils;
import bluetooth.ScanAction;
import common.AlarmType;

/**
 * A Bluetooth LE panic button: the service scans for advertisements of devices whose name starts
 * with the button's prefix; a button advertises when pressed, and a press opens the home screen,
 * which sends the primary alarm. Without a Bluetooth adapter (or with it off) the service stops.
 */
public abstract class ButtonScanService extends Service {

    private static final long PRESS_INTERVAL_MS = 10000;

    private BluetoothLeScanner scanner;
    /**
     * Starting at minus the interval lets the first press through: elapsedRealtime is never
     * negative, so now - lastPress is at least 10000, which is not below 10000.
     */
    private long lastPress = -PRESS_INTERVAL_MS;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The scan record, or the name inside it, can be missing; such results are ignored.
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name != null && name.startsWith(namePrefix())) {
                onButtonPressed();
            }
        }
    };

    /** The advertised-name prefix of this kind of button. */
    protected abstract String namePrefix();

    protected abstract int notificationId();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted before any check, so it appears on every path, including the
        // ones that stop the service at once.
        startForeground(notificationId(), new NotificationBuilder(this)
                .createBuilder(getString(R.string.app_name), namePrefix()).build());
        // Stops unless the intent asks for START_SCAN and the scan could start; a null intent also
        // stops it.
        if (intent == null || !ScanAction.START_SCAN.name().equals(intent.getAction()) || !startScan()) {
            stopSelf();
        }
        // The system will not recreate the service after killing it; a new START_SCAN is needed.
        return START_NOT_STICKY;
    }

    private boolean startScan() {
        // A non-null scanner means a scan is already running, so a repeated START_SCAN does not
        // start a second one.
        if (scanner != null) {
            return true;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        boolean enabled = adapter != null && adapter.isEnabled();
        // The adapter state is stored even when the scan then cannot start.
        RenvaTroApplication.getInstance().setBluetoothEnabled(enabled);
        // From API 31 scanning needs BLUETOOTH_SCAN; before that it needs fine location.
        String permission = Build.VERSION.SDK_INT >= 31 ? "android.permission.BLUETOOTH_SCAN"
                : "android.permission.ACCESS_FINE_LOCATION";
        if (!enabled || checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                || adapter.getBluetoothLeScanner() == null) {
            return false;
        }
        scanner = adapter.getBluetoothLeScanner();
        // With no filter every advertisement arrives here, and the name test in the callback does
        // the filtering.
        scanner.startScan(null, new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), callback);
        RenvaTroApplication.getInstance().setBluetoothButtonActive(true);
        return true;
    }

    void onButtonPressed() {
        long now = SystemClock.elapsedRealtime();
        // Example: a press accepted at 5000 ms drops one at 12000 ms (7000 < 10000) and accepts
        // one at 16000 ms.
        if (now - lastPress < PRESS_INTERVAL_MS) {
            return;
        }
        lastPress = now;
        ConnectivityUtils.setLastAction(AlarmType.BUTTON_PRIMARY);
        Intent home = new Intent(this, HomeActivity.class);
        // Needed because the activity is started from a service, not from an activity.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.putExtra("EXTRA_FROM_BUTTON", true);
        startActivity(home);
    }

    @Override
    public void onDestroy() {
        // Only a scan that actually started is stopped and clears the button-active flag.
        if (scanner != null) {
            try {
                scanner.stopScan(callback);
            } catch (SecurityException | IllegalStateException ignored) {
                // Bluetooth was turned off or the permission withdrawn while scanning.
            }
            scanner = null;
            RenvaTroApplication.getInstance().setBluetoothButtonActive(false);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
