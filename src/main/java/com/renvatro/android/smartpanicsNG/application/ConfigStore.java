package com.renvatro.android.smartpanicsNG.application;

import android.content.ContentValues;
import android.database.Cursor;

import com.renvatro.android.smartpanicsNG.domain.Contact;
import com.renvatro.android.smartpanicsNG.domain.TimerAlarm;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseHelper;
import geofence.GeofenceConfig;
import notifications.NotificationPreferences;
import state.AppState;
import utils.ImeiUtils;

/**
 * The device's local configuration held in memory: contacts, the PIN flag and alarm settings of
 * the configuration table, the last packet id, the dealer geofences, and the device's identity.
 */
public class ConfigStore {
    private final List<Contact> contacts = new ArrayList<>();
    private final List<GeofenceConfig> geofenceDealers = new ArrayList<>();
    /**
     * Both lists are handed out as they are by their getters, so changes made by callers land here
     * directly.
     */
    private String pin = "false";
    /**
     * Text rather than boolean: it reads "false" until setPin stores the lock flag.
     */
    private int timer = 5000;
    private int background;
    private int sound;
    private int sosOnPowerButton;
    private int repeatSound;
    private int packetId;
    private TimerAlarm timerAlarm;
    private boolean qrValidationEnabled = true;
    private boolean modulesLoaded;
    private boolean mailsLoaded;
    private boolean geofencesLoaded;

    public List<Contact> getContacts() { return contacts; }

    public void setPin(String pin) { this.pin = pin; }
    /** "true" when a PIN lock is set: the PIN column only keeps whether one is set. */
    public String getLockEnabled() { return pin; }
    public void setTimer(int timer) { this.timer = timer; }
    public void setBackground(int background) { this.background = background; }
    public void setSound(int sound) { this.sound = sound; }
    public int getSosOnPowerButton() { return sosOnPowerButton; }
    public void setSosOnPowerButton(int sosOnPowerButton) { this.sosOnPowerButton = sosOnPowerButton; }
    public void setRepeatSound(int repeatSound) { this.repeatSound = repeatSound; }
    public void setTimerAlarm(TimerAlarm timerAlarm) { this.timerAlarm = timerAlarm; }

    /** Each call hands out the next packet id; savePacketId stores the one handed out. */
    public int getPacketId() { return ++packetId; }
    /**
     * Stores the last id handed out. After setPacketId(41), the next getPacketId() gives 42.
     */
    public void setPacketId(int packetId) { this.packetId = packetId; }

    /** 1 once this device holds a login session (it is connected to an account), else 0. */
    public int getActivationStatus() { return RenvaTroApplication.getLoginData() != null ? 1 : 0; }

    /** Scanned connection QR codes are checked before use. */
    public boolean isQrValidationEnabled() { return qrValidationEnabled; }

    public String getImei() { return ImeiUtils.getImei(RenvaTroApplication.getInstance()); }
    /** The server's id for this device, learnt from the account group (tel_idKey). */
    public String getDeviceId() { return AppState.getTelIdKey(); }
    /** The push (Firebase messaging) token, kept by NotificationPreferences. */
    public String getPushToken() { return NotificationPreferences.getPushToken(); }

    public void setModulesLoaded(boolean loaded) { modulesLoaded = loaded; }
    public void setMailsLoaded(boolean loaded) { mailsLoaded = loaded; }
    public void setGeofencesLoaded(boolean loaded) { geofencesLoaded = loaded; }

    public List<GeofenceConfig> getGeofenceDealers() { return geofenceDealers; }

    /**
     * Adds the dealer geofence unless it is already held, and keeps it in the geocercaDealer table
     * so loadAllData finds it after a restart.
     */
    public void addGeofenceDealer(String name, int dispersion, String coords) {
        // A geofence matches on name and coords only. One that differs just in dispersion counts
        // as already held and is not added.
        for (GeofenceConfig g : geofenceDealers) {
            if (g.getName().equals(name) && g.getCoords().equals(coords)) return;
        }
        geofenceDealers.add(new GeofenceConfig(name, dispersion, coords));
        // The table is checked separately from the list. After a restart the list may be empty
        // while the row still exists, so a row is inserted only when none matches.
        DatabaseHelper db = new DatabaseHelper(RenvaTroApplication.getInstance());
        Cursor c = db.query("geocercaDealer", "geocercaName=? AND geocercaCoords=?", new String[]{name, coords});
        if (!c.moveToFirst()) {
            ContentValues v = new ContentValues();
            v.put("geocercaName", name);
            v.put("geocercaCoords", coords);
            v.put("geocercaDispersion", dispersion);
            db.getDatabase().insert("geocercaDealer", null, v);
        }
        // The cursor is closed before the database it came from.
        c.close();
        db.close();
    }
}
