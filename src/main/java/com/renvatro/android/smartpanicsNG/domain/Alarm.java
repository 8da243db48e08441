package com.renvatro.android.smartpanicsNG.domain;

/**
 * An alarm posted on the event bus for the alarm map: its type (an AlarmType value), its code and
 * its cancel code.
 */
public class Alarm {
    private final String alarm;
    private final String code;
    private final String cancelCode;

    /**
     * Argument order is alarm type, code, cancel code. All three are strings, so swapping them
     * still compiles.
     */
    public Alarm(String alarm, String code, String cancelCode) {
        this.alarm = alarm;
        this.code = code;
        this.cancelCode = cancelCode;
    }

    public String getAlarm() { return alarm; }
    public String getCode() { return code; }
    public String getCancelCode() { return cancelCode; }
}
