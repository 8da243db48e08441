package com.renvatro.android.smartpanicsNG.features.alarmiamhere;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import alarm.AlarmState;
import common.QueryBuilder;
import status.NetworkStatus;
import requests.ServiceClient;
import requests.ServiceRequest;

/**
 * The current alarm. Opened with the extras code, cancelCode and alarm: when no alarm is active
 * that alarm is made current and sent (AlarmBackgroundService); otherwise the active one is shown.
 * The cancel button sends the cancel broadcast, which the alarm service answers with the cancel code.
 */
public class MapAlarmsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_alarms);
        String alarm = getIntent().getStringExtra("alarm");
        String code = getIntent().getStringExtra("code");
        String cancelCode = getIntent().getStringExtra("cancelCode");

        // An alarm extra is acted on only while no alarm is active. Reopening this screen during
        // an alarm does not start a second service.
        if (alarm != null && !NetworkStatus.isActive()) {
            NetworkStatus.setActive(true);
            AlarmState.setCurrentAlarm(alarm);
            RenvaTroApplication app = RenvaTroApplication.getInstance();
            app.startAlarmService(alarm, code, cancelCode,
                    ServiceClient.getInstance().register(new ServiceRequest("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true))),
                    app.savePacketId());
        }
        // This is read after the possible start, so a newly sent alarm shows at once. A null or
        // empty current alarm shows as "".
        String current = AlarmState.getCurrentAlarm();
        ((TextView) findViewById(R.id.map_alarm_status)).setText(
                getString(R.string.map_alarm_sent, TextUtils.isEmpty(current) ? "" : current));
        findViewById(R.id.map_alarm_cancel).setOnClickListener(v -> cancelAlarm());
    }

    /**
     * Local state is cleared first, then the cancel broadcast goes out. The screen closes without
     * waiting for any answer.
     */
    private void cancelAlarm() {
        AlarmState.setCurrentAlarm(null);
        NetworkStatus.setActive(false);
        RenvaTroApplication.getInstance().setAlarmInProgress(false);
        RenvaTroApplication.getInstance().sendCancelBroadcast();
        finish();
    }
}
