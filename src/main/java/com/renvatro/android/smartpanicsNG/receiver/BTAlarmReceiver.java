/*
 * One class handles both broadcasts. The START_BLUETOOTH_SERVICE action starts both button
 * services with START_SCAN. Any other intent registers the shared startReceiver and enqueues a
 * one-time WorkerBluetoothService job. startReceiver is static, so the registration outlives the
 * instance the alarm created.
 */
package com.renvatro.android.smartpanicsNG.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.GarnetButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.KbeaconButtonService;
import com.renvatro.android.smartpanicsNG.service.workers.WorkerBluetoothService;

import bluetooth.ScanAction;
import utils.ReceiverRegistrar;

/**
 * Fired every 15 minutes by the home screen's repeating alarm: queues the Bluetooth check
 * (WorkerBluetoothService). The worker answers with START_BLUETOOTH_SERVICE, which this receiver,
 * registered once on the application context, turns into a scan of both button services.
 */
public class BTAlarmReceiver extends BroadcastReceiver {

    public static final String START_BLUETOOTH_SERVICE = "com.renvatro.android.smartpanicsNG.START_BLUETOOTH_SERVICE";
    private static BTAlarmReceiver startReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        // This check comes first because the registered start receiver is also this class and must
        // not enqueue another worker.
        if (START_BLUETOOTH_SERVICE.equals(intent.getAction())) {
            RenvaTroApplication app = RenvaTroApplication.getInstance();
            app.startServiceOfClass(GarnetButtonService.class, ScanAction.START_SCAN.name());
            app.startServiceOfClass(KbeaconButtonService.class, ScanAction.START_SCAN.name());
            return;
        }
        // The receiver is registered before the work is queued so it is in place when the worker's
        // broadcast arrives.
        registerStartReceiver(context.getApplicationContext());
        WorkManager.getInstance(context.getApplicationContext())
                .enqueue(new OneTimeWorkRequest.Builder(WorkerBluetoothService.class).build());
    }

    /**
     * synchronized together with the null check, so concurrent calls register at most one
     * receiver; later calls find the field set and do nothing.
     */
    static synchronized void registerStartReceiver(Context appContext) {
        if (startReceiver == null) {
            startReceiver = new BTAlarmReceiver();
            ReceiverRegistrar.INSTANCE.register(appContext, startReceiver,
                    new IntentFilter(START_BLUETOOTH_SERVICE), false);
        }
    }
}
