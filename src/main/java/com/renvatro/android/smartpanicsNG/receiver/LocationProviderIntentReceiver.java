/*
 * Instances come only from newInstance, with the queue id of an alarm-handler request. onReceive
 * filters for the providers-changed action and compares isLocationEnabled with lastEnabled. On a
 * change it sends the status through EventSender and, when location is off, calls requestLocation.
 */
package com.renvatro.android.smartpanicsNG.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.service.impl.EventSender;

import notifications.NotificationBuilder;
import common.AlarmType;

/**
 * Watches the location providers (android.location.PROVIDERS_CHANGED): when location is turned on
 * or off it reports the new state (status 1 or 0, with the location code) on its queued
 * alarm-handler request, and asks the user to turn location back on.
 */
public class LocationProviderIntentReceiver extends BroadcastReceiver {

    static final int NOTIFICATION_ID = 405;
    private final long queueId;
    /**
     * Null until the first providers-changed broadcast, so that first one is reported whatever the
     * state.
     */
    private Boolean lastEnabled;

    private LocationProviderIntentReceiver(long queueId) {
        this.queueId = queueId;
    }

    public static LocationProviderIntentReceiver newInstance(long queueId) {
        return new LocationProviderIntentReceiver(queueId);
    }

    public boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either GPS or the network provider is enabled; a missing
        // LocationManager reads as off.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Posts a notification that opens the location settings. */
    public void requestLocation() {
        Context context = RenvaTroApplication.getInstance();
        // FLAG_ACTIVITY_NEW_TASK is needed because the settings screen starts from a notification,
        // outside any existing activity.
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fixed id 405 makes a repeated off state replace the earlier notification instead of
        // stacking; auto-cancel removes it once tapped.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, new NotificationBuilder(context)
                .createBuilder(context.getString(R.string.app_name), context.getString(R.string.notification_location_off))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        boolean enabled = isLocationEnabled(context);
        // Turning location off may fire a broadcast for each provider; lastEnabled lets only the
        // first change of the combined state be sent.
        if (lastEnabled != null && lastEnabled == enabled) {
            return;
        }
        lastEnabled = enabled;
        EventSender.send(context, queueId, AlarmType.EVENT,
                RenvaTroApplication.getInstance().getLocationBackgroundCode(), enabled ? 1 : 0, "", null);
        if (!enabled) {
            requestLocation();
        }
    }
}
