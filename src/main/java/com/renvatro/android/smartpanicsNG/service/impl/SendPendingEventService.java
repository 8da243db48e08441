/*
 * Posts the delayed events one at a time, each as a UTF-8 plain-text body in a single
 * alarm-handler queue. Each success callback starts the next line, so only one request is ever in
 * flight. The stored list is cleared only after the last line succeeds. A failure schedules
 * another try in RETRY_MINUTES and stops the service, leaving the list as it was.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.DelayedEvent;

import java.nio.charset.StandardCharsets;
import java.util.List;

import requests.ServiceClient;
import upload.UploadListener;
import upload.UploadTask;

/**
 * Fired by the pending-event alarm: sends the delayed events one by one to the alarm handler. When
 * all are sent the queue is cleared; on the first failure the rest stay and a new try is scheduled.
 */
public class SendPendingEventService extends Service {

    static final int RETRY_MINUTES = 3;
    /**
     * Keeps repeated start commands from launching a second pass while one is in progress. It is
     * reset in onDestroy.
     */
    private boolean running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            // The list is read once, so events added during the pass wait for a later run.
            sendNext(RenvaTroApplication.getInstance().getDelayedEvents(), 0, EventSender.queueAlarmHandler());
        }
        return START_NOT_STICKY;
    }

    private void sendNext(List<DelayedEvent> events, int index, long queueId) {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // An empty list ends at once without touching the stored queue.
        if (index >= events.size()) {
            if (!events.isEmpty()) {
                app.clearDelayedEvents();
            }
            stopSelf();
            return;
        }
        String line = events.get(index).getData();
        UploadTask task = new UploadTask(new UploadListener() {
            @Override
            public void onPendingEvents(List<String> pending, String id) {
            }

            @Override
            public void onSuccess(String id, long toastId, String category) {
                sendNext(events, index + 1, queueId);
            }

            @Override
            public void onFailure(String id, long toastId) {
                // The retry comes from the scheduled alarm, which starts this service again.
                app.scheduleSendPendingEvent(RETRY_MINUTES);
                stopSelf();
            }
        }) {
            @Override
            protected byte[] buildBody() {
                // A null line is sent as an empty body.
                return (line == null ? "" : line).getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected String contentType() {
                return "text/plain; charset=utf-8";
            }
        };
        task.prepare();
        ServiceClient.getInstance().execute(task, queueId);
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
