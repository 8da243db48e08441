/*
 * Holds one emergency contact's name, its number and six int flags: phone call, SMS, and whether
 * the contact is told of the SOS, fire, emergency and on-my-way alarms. Everything except the id
 * is fixed at construction.
 */
package com.renvatro.android.smartpanicsNG.domain;

/**
 * An emergency contact and the alarms it is told about (1 = told).
 */
public class Contact {
    /**
     * The only field that isn't final: the eight-argument constructor leaves it at 0, and setId or
     * the nine-argument constructor gives it a value.
     */
    private int id;
    private final String name;
    private final String number;
    private final int phoneCall, sms, sosAlarm, fireAlarm, emergencyAlarm, onMyWayAlarm;

    public Contact(int id, String name, String number, int phoneCall, int sms, int sosAlarm,
                   int fireAlarm, int emergencyAlarm, int onMyWayAlarm) {
        // Java requires this(...) to come first, so the other fields are set before the id.
        this(name, number, phoneCall, sms, sosAlarm, fireAlarm, emergencyAlarm, onMyWayAlarm);
        this.id = id;
    }

    public Contact(String name, String number, int phoneCall, int sms, int sosAlarm,
                   int fireAlarm, int emergencyAlarm, int onMyWayAlarm) {
        this.name = name;
        this.number = number;
        this.phoneCall = phoneCall;
        this.sms = sms;
        this.sosAlarm = sosAlarm;
        this.fireAlarm = fireAlarm;
        this.emergencyAlarm = emergencyAlarm;
        this.onMyWayAlarm = onMyWayAlarm;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public String getNumber() { return number; }
    public int getSosAlarm() { return sosAlarm; }
    public int getFireAlarm() { return fireAlarm; }
    public int getEmergencyAlarm() { return emergencyAlarm; }
    public int getOnMyWayAlarm() { return onMyWayAlarm; }
}
