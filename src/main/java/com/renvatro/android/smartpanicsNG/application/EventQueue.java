package com.renvatro.android.smartpanicsNG.application;

import android.content.ContentValues;

import java.util.List;

import database.DatabaseHelper;

/**
 * The queue of event lines the server did not take: they are kept in the delayed_events_queue
 * table (read back by getDelayedEvents) until SendPendingEventService sends them.
 */
public class EventQueue {

    /**
     * Keeps the lines of request {@code id}; with {@code sendSoon} the send service is scheduled
     * for one minute later.
     */
    public void add(List<String> events, String id, boolean sendSoon) {
        DatabaseHelper db = new DatabaseHelper(RenvaTroApplication.getInstance());
        // Each line becomes its own row of type 0, which is the type DelayedEvent reads back.
        for (String event : events) {
            ContentValues row = new ContentValues();
            row.put("type", 0);
            row.put("data", event);
            db.getDatabase().insert("delayed_events_queue", null, row);
        }
        db.close();
        // Scheduling follows the writes, so the rows are in the table before the send service can
        // run.
        if (sendSoon) {
            RenvaTroApplication.getInstance().scheduleSendPendingEvent(1);
        }
    }
}
