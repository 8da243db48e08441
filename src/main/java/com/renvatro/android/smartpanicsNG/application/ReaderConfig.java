/*
 * Holds the receiver configuration that a login session carries, and fills it by reflection. load
 * takes the object RenvaTroApplication.getReaderConfig returns, attaches the session from AppState
 * if it has none, and calls parseLoginResponse. That method matches each declared field name
 * against a key of the session's config object and converts the value to the field's type. A field
 * whose key is absent, null or of an unusable kind keeps its default or whatever an earlier parse
 * or setter left, so a reload only overwrites what the new config mentions. Setters change single
 * values afterwards, and the many alias getters return the same fields under other names.
 */
package com.renvatro.android.smartpanicsNG.application;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.renvatro.android.smartpanicsNG.domain.MenuItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import entities.WidgetSettings;
import model.AlertItem;
import model.FunctionItem;
import model.Session;
import response.AccountGroup;
import response.AccountInfo;
import state.AppState;

/**
 * The receiver ("reader") configuration the server hands out at login: the server and reader
 * addresses, the alarm codes, the panic buttons, tracking, recording and panic settings, and the
 * alert buttons. parseLoginResponse fills each field from the session's config object by name.
 */
public class ReaderConfig {
    /**
     * Gson skips transient fields by default, so the session is left out if a ReaderConfig is
     * itself serialised with Gson.
     */
    private transient Session loginResponse;
    /**
     * Every field name doubles as the key parseLoginResponse looks up in the config object, so
     * renaming a field such as ip stops the value under the old key from being loaded. Fields
     * given a default here keep it until a config key or setter replaces it; the others start as
     * null or 0.
     */
    private String ip, port = "0", serverName, serverPhone, messagePhone, callPhone, email;
    private String sosAlarmCode, sosCancelAlarmCode, assistanceAlarmCode, assistanceCancelAlarmCode;
    private String fireAlarmCode, fireCancelAlarmCode, testAlarmCode, btnFire = "", btnAssistance = "";
    private String sosDelayedTimerStartCode, sosDelayedTimerCancelCode, sosDelayedRestorationCode;
    private String sosDelayedCode, sosDelayedNowCode, sosDelayedMinCode;
    private String accountId = "0", grupoId, accountCode, awccUserToken, imagesUrl = "", mediaMode = "0";
    private String hereAlarmCode, hereCancelAlarmCode, geofenceInCode, geofenceOutCode, geofenceRestoreCode;
    private String callNumber, smsPrefix, smsFormat, title = "", license = "", utilitiesName = "";
    private String uploadParams = "", loginUser = "", loginPassword = "", logConfig = "";
    private String primaryCodeOverride = "", secondaryCodeOverride = "", tertiaryCodeOverride = "";
    private int envioAudioAuto, envioVideoAuto, alertIconsDownload;
    /**
     * Visibility values start at 1, so each button counts as active until the config sends 0 or 2
     * (see the widget button state getters below).
     */
    private int sosVisible = 1, fireVisible = 1, emergencyVisible = 1, onMyWayVisible = 1, iAmHereVisible = 1;
    private int trackingMode, trackingInterval, trackingMinDistance, trackingPriority, batteryTracking;
    private int batteryThreshold, panicConfirmation, geofenceInterval, alertsRefresh, videoRecording;
    private int audioDuration, audioRecording, videoDuration, silentMode, panicSound, notificationsEnabled;
    private int callAfterAlarm, screenLock, panicMode, panicDelay, panicVibration, autoCall;
    private int hideModeOption, bluetoothDevicesCount, groupOption, groupMapOption, alarmLock, settingsLock, priority;
    /**
     * Default button colours, each replaced by a config number under the same field name, for
     * example sosButtonColor.
     */
    private int sosButtonColor = 0xFFD32F2F, fireButtonColor = 0xFFF57C00, assistanceButtonColor = 0xFF1976D2;
    private int sosTimerButtonColor = 0xFF7B1FA2, iAmHereButtonColor = 0xFF388E3C;
    private String sosButtonText = "";
    private long awccUserId;
    /**
     * alerts stays null until the config carries an alerts array or setAlerts is called, so
     * getAlerts and getAlertOptions can return null; mainFunctions is null the same way, while
     * menuItems starts as an empty list.
     */
    private ArrayList<AlertItem> alerts;
    private ArrayList<MenuItem> menuItems = new ArrayList<>();
    private List<FunctionItem> mainFunctions;
    /**
     * A widgetSettings object in the config is built into a new WidgetSettings by Gson and
     * replaces this one whole; it is not merged into it.
     */
    private WidgetSettings widgetSettings = new WidgetSettings();
    private AccountInfo accountInfo;
    private AccountGroup accountGroup;

    /** Re-reads the application's reader configuration from the session kept in AppState. */
    public static void load() {
        // Parses into the existing object rather than a new one, so values the session does not
        // mention stay as they were.
        ReaderConfig config = RenvaTroApplication.getReaderConfig();
        // A session already attached is kept: AppState's session is only taken when none is held,
        // so a newer session is parsed only after setLoginResponse attaches it.
        if (config.loginResponse == null) config.setLoginResponse(AppState.getLoginResponse());
        config.parseLoginResponse();
    }

    public void setLoginResponse(Session session) { loginResponse = session; }

    /** Copies every value of the session's "config" object into the field of the same name; the licence is the terms text. */
    public void parseLoginResponse() {
        // The licence is read before the config check, so it updates even when the session has no
        // config object; a missing licence or text keeps the previous value.
        if (loginResponse != null && loginResponse.getLicenseInfo() != null && loginResponse.getLicenseInfo().getText() != null) {
            license = loginResponse.getLicenseInfo().getText();
        }
        // With no session or no config object, no other field changes.
        JsonObject config = loginResponse == null ? null : loginResponse.getConfig();
        if (config == null) return;
        Gson gson = new Gson();
        // getDeclaredFields lists this class's own fields, private ones included. Because the
        // calling class is ReaderConfig itself, Java lets it set them without setAccessible.
        for (Field f : ReaderConfig.class.getDeclaredFields()) {
            JsonElement v = config.get(f.getName());
            // Absent keys, JSON nulls and static fields are skipped, leaving the field unchanged.
            if (v == null || v.isJsonNull() || Modifier.isStatic(f.getModifiers())) continue;
            try {
                // The branch follows the field's declared type. String, int and long fields take
                // the primitive's value. List or ArrayList fields given a JSON array become a new
                // ArrayList whose element type comes from the field's generic type, so alerts
                // becomes an ArrayList of AlertItem. Any other field given a JSON object is built
                // whole by Gson, and a plain value for an object field such as widgetSettings fits
                // no branch and is ignored.
                Class<?> t = f.getType();
                if (t == String.class) f.set(this, v.getAsString());
                else if (t == int.class) f.setInt(this, v.getAsInt());
                else if (t == long.class) f.setLong(this, v.getAsLong());
                else if (v.isJsonArray() && (t == ArrayList.class || t == List.class))
                    f.set(this, gson.fromJson(v, TypeToken.getParameterized(ArrayList.class,
                            ((java.lang.reflect.ParameterizedType) f.getGenericType()).getActualTypeArguments()[0]).getType()));
                else if (v.isJsonObject()) f.set(this, gson.fromJson(v, t));
            } catch (Exception ignored) {
                // A value of the wrong kind keeps the field's current value.
            }
        }
    }

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getServerName() { return serverName; }
    public String getServerPhone() { return serverPhone; }
    public String getMessagePhone() { return messagePhone; }
    public void setMessagePhone(String v) { messagePhone = v; }
    public String getCallPhone() { return callPhone; }
    public void setCallPhone(String v) { callPhone = v; }
    public String getEmail() { return email; }
    public void setEmail(String v) { email = v; }
    public String getSosAlarmCode() { return sosAlarmCode; }
    public void setSosAlarmCode(String v) { sosAlarmCode = v; }
    public String getSosCancelAlarmCode() { return sosCancelAlarmCode; }
    public void setSosCancelAlarmCode(String v) { sosCancelAlarmCode = v; }
    public String getAssistanceAlarmCode() { return assistanceAlarmCode; }
    public void setAssistanceAlarmCode(String v) { assistanceAlarmCode = v; }
    public String getAssistanceCancelAlarmCode() { return assistanceCancelAlarmCode; }
    public void setAssistanceCancelAlarmCode(String v) { assistanceCancelAlarmCode = v; }
    public String getFireAlarmCode() { return fireAlarmCode; }
    public void setFireAlarmCode(String v) { fireAlarmCode = v; }
    public String getFireCancelAlarmCode() { return fireCancelAlarmCode; }
    public void setFireCancelAlarmCode(String v) { fireCancelAlarmCode = v; }
    public String getTestAlarmCode() { return testAlarmCode; }
    public void setTestAlarmCode(String v) { testAlarmCode = v; }
    public String getBtnFire() { return btnFire; }
    public void setBtnFire(String v) { btnFire = v; }
    public String getBtnAssistance() { return btnAssistance; }
    public void setBtnAssistance(String v) { btnAssistance = v; }
    public String getSosDelayedTimerStartCode() { return sosDelayedTimerStartCode; }
    public void setSosDelayedTimerStartCode(String v) { sosDelayedTimerStartCode = v; }
    public String getSosDelayedTimerCancelCode() { return sosDelayedTimerCancelCode; }
    public void setSosDelayedTimerCancelCode(String v) { sosDelayedTimerCancelCode = v; }
    public String getSosDelayedRestorationCode() { return sosDelayedRestorationCode; }
    public void setSosDelayedRestorationCode(String v) { sosDelayedRestorationCode = v; }
    public String getSosDelayedCode() { return sosDelayedCode; }
    public void setSosDelayedCode(String v) { sosDelayedCode = v; }
    public String getSosDelayedNowCode() { return sosDelayedNowCode; }
    public void setSosDelayedNowCode(String v) { sosDelayedNowCode = v; }
    public String getSosDelayedMinCode() { return sosDelayedMinCode; }
    public void setSosDelayedMinCode(String v) { sosDelayedMinCode = v; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String v) { accountId = v; }
    public String getGrupoId() { return grupoId; }
    public void setGrupoId(String v) { grupoId = v; }
    public String getAccountCode() { return accountCode; }
    /** The database keeps these two as text; a missing or non-numeric value reads as 0. */
    public int getEnvioAudioAuto() { return envioAudioAuto; }
    /**
     * Through toInt, "1" gives 1 and " 1 " also gives 1, while "yes" or null give 0.
     */
    public void setEnvioAudioAuto(String v) { envioAudioAuto = toInt(v); }
    public int getEnvioVideoAuto() { return envioVideoAuto; }
    public void setEnvioVideoAuto(String v) { envioVideoAuto = toInt(v); }
    public void setMediaMode(String v) { mediaMode = v; }
    public ArrayList<AlertItem> getAlerts() { return alerts; }
    public void setAlerts(ArrayList<AlertItem> alerts) { this.alerts = alerts; }
    public long getAwccUserId() { return awccUserId; }
    public String getAwccUserToken() { return awccUserToken; }
    public void setAwccUserToken(String v) { awccUserToken = v; }
    public String getImagesUrl() { return imagesUrl; }
    /**
     * A null address is stored as "", so getImagesUrl keeps returning a string after this setter.
     */
    public void setImagesUrl(String v) { imagesUrl = v == null ? "" : v; }

    public int getSosVisible() { return sosVisible; }
    public void setSosVisible(int v) { sosVisible = v; }
    public int getFireVisible() { return fireVisible; }
    public void setFireVisible(int v) { fireVisible = v; }
    public int getEmergencyVisible() { return emergencyVisible; }
    public void setEmergencyVisible(int v) { emergencyVisible = v; }
    public int getOnMyWayVisible() { return onMyWayVisible; }
    public void setOnMyWayVisible(int v) { onMyWayVisible = v; }
    public int getIAmHereVisible() { return iAmHereVisible; }
    public void setIAmHereVisible(int v) { iAmHereVisible = v; }

    public int getTrackingMode() { return trackingMode; }
    public void setTrackingMode(int v) { trackingMode = v; }
    public int getTrackingInterval() { return trackingInterval; }
    public void setTrackingInterval(int v) { trackingInterval = v; }
    public int getTrackingMinDistance() { return trackingMinDistance; }
    public void setTrackingMinDistance(int v) { trackingMinDistance = v; }
    public int getTrackingPriority() { return trackingPriority; }
    public void setTrackingPriority(int v) { trackingPriority = v; }
    public int getBatteryTracking() { return batteryTracking; }
    public void setBatteryTracking(int v) { batteryTracking = v; }
    public int getBatteryThreshold() { return batteryThreshold; }
    public void setBatteryThreshold(int v) { batteryThreshold = v; }
    public int getPanicConfirmation() { return panicConfirmation; }
    public void setPanicConfirmation(int v) { panicConfirmation = v; }
    public String getHereAlarmCode() { return hereAlarmCode; }
    public void setHereAlarmCode(String v) { hereAlarmCode = v; }
    public String getHereCancelAlarmCode() { return hereCancelAlarmCode; }
    public void setHereCancelAlarmCode(String v) { hereCancelAlarmCode = v; }
    public String getGeofenceInCode() { return geofenceInCode; }
    public void setGeofenceInCode(String v) { geofenceInCode = v; }
    public String getGeofenceOutCode() { return geofenceOutCode; }
    public void setGeofenceOutCode(String v) { geofenceOutCode = v; }
    public String getGeofenceRestoreCode() { return geofenceRestoreCode; }
    public void setGeofenceRestoreCode(String v) { geofenceRestoreCode = v; }
    public int getGeofenceInterval() { return geofenceInterval; }
    public void setGeofenceInterval(int v) { geofenceInterval = v; }
    public int getAlertIconsDownload() { return alertIconsDownload; }
    public void setAlertIconsDownload(int v) { alertIconsDownload = v; }
    public int getAlertsRefresh() { return alertsRefresh; }
    public void setAlertsRefresh(int v) { alertsRefresh = v; }
    public int getVideoRecording() { return videoRecording; }
    public void setVideoRecording(int v) { videoRecording = v; }
    public int getAudioDuration() { return audioDuration; }
    public void setAudioDuration(int v) { audioDuration = v; }
    public int getAudioRecording() { return audioRecording; }
    public void setAudioRecording(int v) { audioRecording = v; }
    public int getVideoDuration() { return videoDuration; }
    public void setVideoDuration(int v) { videoDuration = v; }
    public int getSilentMode() { return silentMode; }
    public void setSilentMode(int v) { silentMode = v; }
    public int getPanicSound() { return panicSound; }
    public void setPanicSound(int v) { panicSound = v; }
    public String getCallNumber() { return callNumber; }
    public void setCallNumber(String v) { callNumber = v; }
    public int getAutoCall() { return autoCall; }
    public int getNotificationsEnabled() { return notificationsEnabled; }
    public void setNotificationsEnabled(int v) { notificationsEnabled = v; }
    public int getCallAfterAlarm() { return callAfterAlarm; }
    public void setCallAfterAlarm(int v) { callAfterAlarm = v; }
    public int getScreenLock() { return screenLock; }
    public void setScreenLock(int v) { screenLock = v; }
    public int getPanicMode() { return panicMode; }
    public void setPanicMode(int v) { panicMode = v; }
    public int getPanicDelay() { return panicDelay; }
    public void setPanicDelay(int v) { panicDelay = v; }
    public int getPanicVibration() { return panicVibration; }
    public void setPanicVibration(int v) { panicVibration = v; }
    public String getSmsPrefix() { return smsPrefix; }
    public String getSmsFormat() { return smsFormat; }
    /**
     * accountInfo and accountGroup are filled from config objects under these names, or by their
     * setters.
     */
    public AccountInfo getAccountInfo() { return accountInfo; }
    public void setAccountInfo(AccountInfo v) { accountInfo = v; }
    public AccountGroup getAccountGroup() { return accountGroup; }
    public void setAccountGroup(AccountGroup v) { accountGroup = v; }

    // Read by the screens under their own names (home, environment, connection log, alerts, widget).
    public String getGroupId() { return grupoId; }
    /**
     * The same token that getAwccUserToken returns.
     */
    public String getAccessToken() { return awccUserToken; }
    public int getGroupOption() { return groupOption; }
    public int getGroupMapOption() { return groupMapOption; }
    /** Priority the server gives this device's events. */
    public int getPriority() { return priority; }
    public int getAlarmLock() { return alarmLock; }
    public int getSettingsLock() { return settingsLock; }
    public String getTitle() { return title; }
    public String getLicense() { return license; }
    public ArrayList<MenuItem> getMenuItems() { return menuItems; }
    /**
     * False for both null and empty; utilitiesName starts as "", so it stays false until the
     * config sends a non-empty name.
     */
    public boolean hasUtilitiesName() { return utilitiesName != null && !utilitiesName.isEmpty(); }
    public String getUtilitiesName() { return utilitiesName; }
    public int getHideModeOption() { return hideModeOption; }
    public int getBluetoothDevicesCount() { return bluetoothDevicesCount; }
    /**
     * getName and getPhone return serverName and serverPhone, the same values as getServerName and
     * getServerPhone.
     */
    public String getName() { return serverName; }
    public String getPhone() { return serverPhone; }
    public String getUploadParams() { return uploadParams; }
    public String getLoginUser() { return loginUser; }
    public String getLoginPassword() { return loginPassword; }
    public String getLogConfig() { return logConfig; }
    /**
     * The three override codes are separate fields filled only from the config; getPrimaryCode and
     * its siblings below do not read them.
     */
    public String getPrimaryCodeOverride() { return primaryCodeOverride; }
    public String getSecondaryCodeOverride() { return secondaryCodeOverride; }
    public String getTertiaryCodeOverride() { return tertiaryCodeOverride; }
    /**
     * Returns this object itself, so code that goes through getMainConfig reads and changes these
     * same fields.
     */
    public ReaderConfig getMainConfig() { return this; }
    public List<FunctionItem> getMainFunctions() { return mainFunctions; }
    /** The log names the fire and assistance alarms by their buttons' names. */
    public String getFireAlarmDescription() { return btnFire; }
    public String getAssistanceAlarmDescription() { return btnAssistance; }
    public WidgetSettings getWidgetSettings() { return widgetSettings; }
    public ArrayList<AlertItem> getAlertOptions() { return alerts; }
    /**
     * Primary, secondary and tertiary map to the SOS, fire and assistance codes in that order,
     * each with its matching cancel code.
     */
    public String getPrimaryCode() { return sosAlarmCode; }
    public String getPrimaryCancelCode() { return sosCancelAlarmCode; }
    public String getSecondaryCode() { return fireAlarmCode; }
    public String getSecondaryCancelCode() { return fireCancelAlarmCode; }
    public String getTertiaryCode() { return assistanceAlarmCode; }
    public String getTertiaryCancelCode() { return assistanceCancelAlarmCode; }
    /**
     * getOnMyWayCode and getDelayedTimerStart return the same field, as do getOnMyWayCancelCode
     * and getDelayedTimerCancel.
     */
    public String getOnMyWayCode() { return sosDelayedTimerStartCode; }
    public String getOnMyWayCancelCode() { return sosDelayedTimerCancelCode; }
    public String getIpReaderEmail() { return email; }
    /**
     * The alarm call number is callPhone, not callNumber, which has its own getter.
     */
    public String getAlarmCallNumber() { return callPhone; }
    public String getDelayedTimerStart() { return sosDelayedTimerStartCode; }
    public String getDelayedTimerCancel() { return sosDelayedTimerCancelCode; }
    public String getDelayedFireNow() { return sosDelayedNowCode; }
    public String getDelayedSetMin() { return sosDelayedMinCode; }
    /** Widget buttons: 0 hidden, 1 active, 2 shown inactive (the home-screen visibility values). */
    public int getSosButtonState() { return sosVisible; }
    public int getFireButtonState() { return fireVisible; }
    public int getAssistanceButtonState() { return emergencyVisible; }
    public int getSosTimerButtonState() { return onMyWayVisible; }
    public int getIAmHereButtonState() { return iAmHereVisible; }
    /**
     * These return the field defaults above unless the config or a reload supplied a colour.
     */
    public int getSosButtonColor() { return sosButtonColor; }
    public int getFireButtonColor() { return fireButtonColor; }
    public int getAssistanceButtonColor() { return assistanceButtonColor; }
    public int getSosTimerButtonColor() { return sosTimerButtonColor; }
    public int getIAmHereButtonColor() { return iAmHereButtonColor; }
    public String getSosButtonText() { return sosButtonText; }

    /**
     * Trims before parsing, so " 12 " gives 12. Null, "", "12a" and a number beyond the int range
     * all give 0, because parseInt throws NumberFormatException for the last three.
     */
    private static int toInt(String v) {
        try {
            return v == null ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
