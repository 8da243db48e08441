/*
 * onCreate registers cancelReceiver for CANCEL_ACTION. onStartCommand goes to the foreground,
 * stores the extras in fields and sends the alarm through EventSender. cancelAlarm uses those same
 * fields to send the cancel code, clear AlarmState and NetworkStatus, and stop; onDestroy
 * unregisters the receiver. Each start overwrites the fields, so a cancel refers to the latest
 * alarm started.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;

import notifications.NotificationBuilder;
import alarm.AlarmState;
import status.NetworkStatus;
import utils.ReceiverRegistrar;

/**
 * Sends an alarm: started (in the foreground) with ALARM, CODE, CANCEL_CODE, QUEUE_ID and
 * PACKET_ID, it sends the alarm code on the queued alarm-handler request and stays until the alarm
 * is cancelled. The cancel broadcast makes it send the cancel code and stop.
 */
public class AlarmBackgroundService extends Service {

    public static final String CANCEL_ACTION = "com.smartpanics.android.MakroAPP2.service.impl.CancelAlarmBackgroundService";
    private static final int NOTIFICATION_ID = 402;

    private String alarm;
    private String code;
    private String cancelCode;
    private long queueId;
    private int packetId;

    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelAlarm();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ReceiverRegistrar.INSTANCE.register(this, cancelReceiver, new IntentFilter(CANCEL_ACTION), false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent map = new Intent(this, MapAlarmsActivity.class);
        // startForeground runs before the extras are checked because a service started in the
        // foreground must call it promptly, even when it then stops itself.
        startForeground(NOTIFICATION_ID, new NotificationBuilder(this)
                .createBuilder(getString(R.string.app_name), getString(R.string.notification_alarm_desc))
                .setContentIntent(PendingIntent.getActivity(this, 0, map, PendingIntent.FLAG_IMMUTABLE))
                .build());
        // A null intent or a missing ALARM extra stops the service without sending anything.
        if (intent == null || intent.getStringExtra("ALARM") == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        alarm = intent.getStringExtra("ALARM");
        code = intent.getStringExtra("CODE");
        cancelCode = intent.getStringExtra("CANCEL_CODE");
        queueId = intent.getLongExtra("QUEUE_ID", 0);
        packetId = intent.getIntExtra("PACKET_ID", 0);
        AlarmState.setCurrentAlarm(alarm);
        NetworkStatus.setActive(true);
        // A missing CODE is sent as an empty string; the packet id goes as text, e.g. 7 as "7".
        EventSender.send(this, queueId, alarm, code == null ? "" : code, 0, String.valueOf(packetId), null);
        return START_NOT_STICKY;
    }

    void cancelAlarm() {
        // The cancel code is sent only while an alarm is held and it has a cancel code. The
        // current alarm is cleared only if AlarmState still holds this one, so a different alarm
        // set there is kept.
        if (alarm != null && !TextUtils.isEmpty(cancelCode)) {
            EventSender.send(this, queueId, alarm, cancelCode, 0, String.valueOf(packetId), null);
        }
        if (alarm != null && alarm.equals(AlarmState.getCurrentAlarm())) {
            AlarmState.setCurrentAlarm(null);
        }
        NetworkStatus.setActive(false);
        // Setting alarm to null makes a second cancel broadcast send nothing more.
        alarm = null;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
