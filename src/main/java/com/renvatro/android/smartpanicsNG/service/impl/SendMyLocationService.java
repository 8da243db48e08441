package com.renvatro.android.smartpanicsNG.service.impl;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import common.AlarmType;

/**
 * "Send my location now": sends the device's position to the alarm handler with the location
 * code. WorkManager runs it once the network is connected.
 */
public class SendMyLocationService extends Worker {

    public SendMyLocationService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // Status 0 and no extra. The null listener sends an unsent line to the delayed-event
        // queue.
        EventSender.send(getApplicationContext(), EventSender.queueAlarmHandler(), AlarmType.EVENT,
                app.getLocationBackgroundCode(), 0, "", null);
        // Returns success once the request is queued, so WorkManager never retries this work.
        return Result.success();
    }
}
