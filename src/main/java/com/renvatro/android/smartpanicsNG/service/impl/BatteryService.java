/*
 * A receiver registered in onCreate for the sticky battery-changed broadcast turns each reading
 * into a percentage and passes it to onLevel. onLevel compares the percentage with AppState's
 * threshold and keeps the reported flag so only one event goes out per drop. onStartCommand only
 * keeps the service in the foreground and asks to be restarted (START_STICKY).
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import notifications.NotificationBuilder;
import common.AlarmType;
import state.AppState;

/**
 * Battery tracking: while it runs, the first battery reading at or below the configured threshold
 * sends an event (with the battery level) to the alarm handler; charging above it re-arms it.
 */
public class BatteryService extends Service {

    private static final int NOTIFICATION_ID = 403;
    private boolean reported;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                // Integer division gives the percentage, e.g. level 45 of scale 200 gives 22.
                // Readings with a missing level or a zero scale are skipped.
                onLevel(level * 100 / scale);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationBuilder(this).createBuilder(
                getString(R.string.app_name), getString(R.string.notification_battery_desc)).build());
        return START_STICKY;
    }

    void onLevel(int percent) {
        int threshold = AppState.getBatteryThreshold();
        // A reading equal to the threshold counts as low. With threshold 15: 16 re-arms, 15 sends
        // once, and 14 and 13 send nothing more until a reading above 15.
        if (percent > threshold) {
            reported = false;
        } else if (!reported) {
            reported = true;
            EventSender.send(this, EventSender.queueAlarmHandler(), AlarmType.EVENT,
                    RenvaTroApplication.getInstance().getSendDataCode(), 0, String.valueOf(percent), null);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
