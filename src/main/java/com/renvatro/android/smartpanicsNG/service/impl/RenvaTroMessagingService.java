package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.domain.Alarm;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import java.lang.ref.WeakReference;
import java.util.Map;

import notifications.NotificationBuilder;

/**
 * Push messages (Firebase Cloud Messaging). The data keys alarm, code and cancelCode post an Alarm
 * on the event bus (the application opens it as the pending alarm); push_action with a title and
 * body becomes a notification that opens the home screen on that action, and the home screen's
 * notification badge is lit.
 */
public class RenvaTroMessagingService extends FirebaseMessagingService {

    private static final int NOTIFICATION_ID = 406;
    /**
     * Held weakly so this static never keeps a fragment manager alive; empty until
     * setFragmentManager.
     */
    private static WeakReference<FragmentManager> fragmentManager = new WeakReference<>(null);

    public static void setFragmentManager(FragmentManager manager) {
        fragmentManager = new WeakReference<>(manager);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Posted whenever "alarm" is present; code and cancelCode may be null.
        if (data.get("alarm") != null) {
            org.greenrobot.eventbus.EventBus.getDefault().post(
                    new Alarm(data.get("alarm"), data.get("code"), data.get("cancelCode")));
        }
        String title = data.get("title");
        String body = data.get("body");
        // A notification payload's title and body take the place of the data keys.
        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }
        // With no title and no body there is no notification or badge, but an alarm above has
        // already been posted.
        if (title == null && body == null) {
            return;
        }
        Intent home = new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (data.get("push_action") != null) {
            home.putExtra("push_action", data.get("push_action"));
        }
        // The fixed id makes a new push replace the previous notification. Request code 0 with
        // FLAG_UPDATE_CURRENT gives the intent the latest push_action. A missing title falls back
        // to the app name.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, new NotificationBuilder(this)
                .createBuilder(title != null ? title : getString(R.string.app_name), body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, home,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
        // Limited to this package, so only the app's own receivers see the badge request.
        sendBroadcast(new Intent("NOTIFICATION_FILTER").setPackage(getPackageName()).putExtra("showBadge", true));
    }
}
