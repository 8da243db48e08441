package com.renvatro.android.smartpanicsNG.service.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.List;

import common.QueryBuilder;
import requests.ServiceClient;
import requests.ServiceRequest;
import requests.AlarmRequest;
import upload.UploadListener;
import utils.ImeiUtils;

/**
 * Sends one alarm or event line (AlarmRequest) to the alarm handler through the request queue,
 * with the device's last known position and battery level. A line that can't be sent goes to the
 * application's delayed-event queue, which SendPendingEventService sends later.
 */
public final class EventSender {

    public static final String ALARM_HANDLER = "/handler/SmartPanicsAlarmHandler";

    private EventSender() {
    }

    /** Queues a new alarm-handler request and returns its id. */
    public static long queueAlarmHandler() {
        // The handler path has no query yet, so the device parameters start with "?". The id
        // returned here is the queueId that send expects.
        return ServiceClient.getInstance().register(new ServiceRequest(ALARM_HANDLER + QueryBuilder.build(true)));
    }

    /**
     * Same as the send below, using the newest last-known position from lastLocation, which may be
     * null.
     */
    public static void send(Context context, long queueId, String type, String code, int status, String extra,
                            UploadListener listener) {
        send(context, lastLocation(context), queueId, type, code, status, extra, listener);
    }

    /** As send, with the given position (null: none) instead of the last known one. */
    public static void send(Context context, Location location, long queueId, String type, String code, int status,
                            String extra, UploadListener listener) {
        // Without a position, latitude, longitude and speed are all sent as "0".
        String lat = location == null ? "0" : String.valueOf(location.getLatitude());
        String lon = location == null ? "0" : String.valueOf(location.getLongitude());
        String speed = location == null ? "0" : String.valueOf(location.getSpeed());
        // A null listener becomes a PendingListener, so a line that can't be sent is kept in the
        // delayed-event queue instead of dropped.
        AlarmRequest request = new AlarmRequest(listener != null ? listener : new PendingListener(),
                System.currentTimeMillis(), type, RenvaTroApplication.getInstance().getPriority(), status, code,
                ImeiUtils.getImei(context), lat, lon, speed, "NULL", Math.round(ImeiUtils.getBatteryLevel(context)),
                0, extra, "", "", "", "", "");
        request.prepare();
        ServiceClient.getInstance().execute(request, queueId);
    }

    /**
     * Returns null when neither location permission is granted or no enabled provider has a fix.
     * Otherwise returns the fix with the latest getTime() across all enabled providers.
     */
    static Location lastLocation(Context context) {
        // Either permission is enough; only both being denied skips the lookup.
        if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    /** Keeps unsent lines in the application's delayed-event queue. */
    public static class PendingListener implements UploadListener {
        @Override
        public void onPendingEvents(List<String> events, String id) {
            RenvaTroApplication.getInstance().getEventQueue().add(events, id, true);
        }

        /**
         * Success and failure need no action here; only unsent lines are kept.
         */
        @Override
        public void onSuccess(String id, long toastId, String category) {
        }

        @Override
        public void onFailure(String id, long toastId) {
        }
    }
}
