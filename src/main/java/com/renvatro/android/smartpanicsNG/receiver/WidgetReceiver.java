package com.renvatro.android.smartpanicsNG.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import common.AlarmType;

/**
 * Receives the widget's button taps and hands the alarm to the home screen: by broadcast when it
 * is open, otherwise by starting it with the alarm in its launch intent.
 */
public class WidgetReceiver extends BroadcastReceiver {

    private static final String ACTION_PREFIX = "com.smartpanics.android.MakroAPP2.action.SmartPanics";
    static final String WIDGET_ALARM_BROADCAST = "com.smartpanics.android.MakroAPP2.WIDGET_ALARM_BROADCAST";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only actions with the widget prefix are handled; the rest of the action names the
        // button, so prefix + "SosIntent" gives "SosIntent".
        if (action == null || !action.startsWith(ACTION_PREFIX)) {
            return;
        }
        String button = action.substring(ACTION_PREFIX.length());
        Intent home = new Intent(context, HomeActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // I-am-here sends no alarm; the home screen acts on push_action.
        if (button.equals("IamHereIntent")) {
            home.putExtra("push_action", "EVENT_IM_HERE");
            context.startActivity(home);
            return;
        }
        String alarm = alarmFor(button);
        // Unknown buttons are ignored.
        if (alarm == null) {
            return;
        }
        // When home is open the alarm travels only in the broadcast and the activity is just
        // brought forward; otherwise it rides in the launch intent.
        if (HomeActivity.active) {
            Intent broadcast = new Intent(WIDGET_ALARM_BROADCAST);
            // setPackage limits the broadcast to this app.
            broadcast.setPackage(context.getPackageName());
            broadcast.putExtra("alarm_to_send", alarm);
            context.sendBroadcast(broadcast);
            home.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            home.putExtra("alarm_to_send", alarm);
        }
        context.startActivity(home);
    }

    /** The SOS timer is the on-my-way alarm, which the home screen starts with its countdown. */
    static String alarmFor(String button) {
        switch (button) {
            case "SosIntent":
                return AlarmType.PRIMARY;
            case "FireIntent":
                return AlarmType.SECONDARY;
            case "AssistanceIntent":
                return AlarmType.TERTIARY;
            case "SosTimerIntent":
                return AlarmType.ON_MY_WAY;
            default:
                return null;
        }
    }
}
