package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import common.AlarmType;

/**
 * Fired by the heartbeat alarm: sends the heartbeat code to the alarm handler and schedules the
 * next heartbeat.
 */
public class HeartBeatService extends Service {

    static final int INTERVAL_MINUTES = 60;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // Sent as an EVENT with status 0 and no extra. The null listener sends an unsent heartbeat
        // to the delayed-event queue.
        EventSender.send(this, EventSender.queueAlarmHandler(), AlarmType.EVENT, app.getHeartBeatCode(), 0, "", null);
        // Each run books the next one 60 minutes on, so the chain lasts only as long as runs
        // happen.
        app.scheduleHeartBeat(INTERVAL_MINUTES);
        stopSelf(startId);
        // Not restarted if killed; the next heartbeat comes from the scheduled alarm.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
