package com.renvatro.android.smartpanicsNG.service.workers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import logging.DebugLogger;

import bluetooth.ConnectivityUtils;

/**
 * Worker that asks the Bluetooth button service to start by sending a broadcast.
 */

public final class WorkerBluetoothService extends Worker {

    private final String TAG = WorkerBluetoothService.class.getSimpleName();
    private final DebugLogger logger = new DebugLogger();

    public WorkerBluetoothService(@NonNull Context context,
                                  @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        logger.log(TAG, "Worker activated");

        // Any exception is logged and swallowed, so the worker still reports success and
        // WorkManager does not retry this run.
        try {
            //Check that Intenet is available and the Bluettooth Button service is not running (it is initialized and fully working)
            if (ConnectivityUtils.isInternetAvailable() &&
                    !RenvaTroApplication.getInstance().isBluetoothButtonActive()) {
                // Then Start the Bluetooth Service
                logger.log(TAG, "Sending Broadcast to start Bluettoth Service");
                // The broadcast names only an action and no component, so it reaches every
                // registered receiver that matches this action.
                Intent bluetoothIntent = new Intent("com.renvatro.android.smartpanicsNG.START_BLUETOOTH_SERVICE");
                getApplicationContext().sendBroadcast(bluetoothIntent);
            }
        } catch ( Exception e) {
            logger.log(TAG, "Exception: " + e.getLocalizedMessage());
        }

        // Success is returned whether or not the broadcast was sent.
        return Result.success();

    }
}
