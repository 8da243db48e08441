/*
 * Runs the on-my-way countdown on the main thread, one tick a second, and broadcasts each
 * remaining time as mm:ss to this app only. When the count reaches zero it starts the alarm
 * service with the on-my-way and cancel codes and then stops itself. A new start command replaces
 * any running countdown. For the whole life of the service, a receiver on ACTION uploads the photo
 * at PHOTO_PATH and, on success, rebroadcasts the request's extras.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.List;
import java.util.Locale;

import notifications.NotificationBuilder;
import common.AlarmType;
import requests.ServiceClient;
import requests.PhotoUploadRequest;
import requests.UrlRequest;
import upload.UploadListener;

/**
 * The on-my-way countdown. Started with the extras ON_MY_WAY_MINUTES and
 * ON_MY_WAY_TRACKING_DESTINATION, it broadcasts the time left every second to the home screen
 * (ON_MY_WAY_ALARM_BROADCAST) and, when the time is up, sends the on-my-way alarm. Stopping it ends the countdown without an alarm.
 * Pictures taken meanwhile (its own action, EVENT=SEND_IMAGE) are uploaded and handed back to the
 * home screen as ON_MY_WAY_IMAGE_BROADCAST.
 */
public class OnMyWayService extends Service {

    /**
     * Intent action the image receiver listens for; senders put EVENT=SEND_IMAGE and PHOTO_PATH on
     * it.
     */
    public static final String ACTION = "com.smartpanics.android.MakroAPP2.service.impl.OnMyWayService";
    static final String TIME_BROADCAST = "com.smartpanics.android.MakroAPP2.ON_MY_WAY_ALARM_BROADCAST";
    static final String IMAGE_BROADCAST = "ON_MY_WAY_IMAGE_BROADCAST";
    private static final int NOTIFICATION_ID = 404;

    /**
     * Bound to the main looper, so every tick runs on the main thread, as do onStartCommand and
     * onDestroy, and secondsLeft needs no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds still to show. It is also read in onDestroy to tell an early stop from a finished
     * countdown.
     */
    private long secondsLeft;
    private boolean trackingDestination;

    /**
     * Example: 1 minute gives 60 seconds, and ticks show 01:00, 00:59 … 00:01. The tick about 60 s
     * after the start finds 0 and raises the alarm.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The empty time clears the home screen's countdown before the alarm is started.
            if (secondsLeft <= 0) {
                broadcastTime("");
                RenvaTroApplication app = RenvaTroApplication.getInstance();
                app.startAlarmService(AlarmType.ON_MY_WAY, RenvaTroApplication.getReaderConfig().getOnMyWayCode(),
                        RenvaTroApplication.getReaderConfig().getOnMyWayCancelCode(), EventSender.queueAlarmHandler(),
                        app.savePacketId());
                // secondsLeft is 0 here, so onDestroy does not broadcast an empty time a second
                // time.
                stopSelf();
                return;
            }
            // Locale.US keeps ASCII digits. Minutes are not wrapped into hours: 125 s shows
            // "02:05" and 90 minutes show "90:00".
            broadcastTime(String.format(Locale.US, "%02d:%02d", secondsLeft / 60, secondsLeft % 60));
            // Decrementing after the broadcast makes the shown value the one still left. Reposting
            // keeps exactly one pending tick.
            secondsLeft--;
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SEND_IMAGE".equals(intent.getStringExtra("EVENT"))) {
                uploadImage(intent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per service instance and unregistered in onDestroy.
        utils.ReceiverRegistrar.INSTANCE.register(this, imageReceiver, new IntentFilter(ACTION), false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes into the foreground before the extras are checked, so the notification is posted
        // even when the start is rejected just below.
        startForeground(NOTIFICATION_ID, new NotificationBuilder(this).createBuilder(getString(R.string.app_name),
                getString(R.string.alarm_on_my_way)).build());
        if (intent == null || !intent.hasExtra("ON_MY_WAY_MINUTES")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Drops any pending tick so a second start restarts the countdown instead of running two
        // at once.
        handler.removeCallbacks(tick);
        // The 60L makes the multiplication long. A value of 0 minutes sends the alarm on the first
        // tick.
        secondsLeft = intent.getIntExtra("ON_MY_WAY_MINUTES", 0) * 60L;
        trackingDestination = intent.getBooleanExtra("ON_MY_WAY_TRACKING_DESTINATION", false);
        // The first tick runs at once, so the screen gets the full time without waiting a second.
        tick.run();
        return START_NOT_STICKY;
    }

    private void broadcastTime(String time) {
        Intent i = new Intent(TIME_BROADCAST);
        // Restricting the broadcast to this package keeps other apps from receiving it.
        i.setPackage(getPackageName());
        i.putExtra("ON_MY_WAY_ALARM_TIME", time);
        i.putExtra("ON_MY_WAY_TRACKING_DESTINATION", trackingDestination);
        sendBroadcast(i);
    }

    private void uploadImage(Intent image) {
        String path = image.getStringExtra("PHOTO_PATH");
        if (path == null) {
            return;
        }
        PhotoUploadRequest upload = new PhotoUploadRequest(new UploadListener() {
            @Override
            public void onPendingEvents(List<String> events, String id) {
            }

            @Override
            public void onSuccess(String id, long toastId, String category) {
                Intent done = new Intent(IMAGE_BROADCAST);
                done.setPackage(getPackageName());
                // Copies every extra of the request, PHOTO_PATH included, so the home screen can
                // tell which picture finished.
                done.putExtras(image);
                sendBroadcast(done);
            }

            @Override
            public void onFailure(String id, long toastId) {
            }
        }, path, "image/jpeg");
        upload.prepare();
        ServiceClient queue = ServiceClient.getInstance();
        // Registers a fresh queue for the upload URL and runs the upload in it. Pending and
        // failure results are ignored.
        queue.execute(upload, queue.register(new UrlRequest("/rest/upload/new?search=renvatroMiscFile",
                RenvaTroApplication.getReaderConfig().getUploadParams())));
    }

    @Override
    public void onDestroy() {
        // A positive count means the service stopped before time was up, so the display is cleared
        // with no alarm.
        if (secondsLeft > 0) {
            broadcastTime("");
        }
        // Removing the tick ensures that no alarm fires after the service is gone.
        handler.removeCallbacks(tick);
        unregisterReceiver(imageReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
