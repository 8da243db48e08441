package com.renvatro.android.smartpanicsNG.domain;

/**
 * An event waiting in the delayed_events_queue table to be sent to the server.
 */
public class DelayedEvent {
    /**
     * The row's id, held as text.
     */
    private String dbId;
    /**
     * EventQueue.add always writes 0.
     */
    private int type;
    private String data;

    public String getDbId() { return dbId; }
    public void setDbId(String dbId) { this.dbId = dbId; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
