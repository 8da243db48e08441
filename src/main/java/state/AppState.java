/*
 * Keeps the app state in the AppStatePreferences file. Objects such as the session, account and
 * group are stored as Gson JSON strings, while flags, codes and intervals are stored as plain ints
 * and strings under one key per setting. Every setter writes at once with apply and every getter
 * reads the file again, so there is no loading step; clear wipes the file in one synchronous
 * commit.
 */
package state;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import model.Session;
import response.AccountGroup;
import response.AccountInfo;

/**
 * The application state kept across restarts: the login session (as JSON), this device's phone
 * key in the account group, and the settings of the session that loadAllData copies back into the
 * reader configuration.
 */
public final class AppState {
    /**
     * One shared Gson instance serves all JSON reads and writes.
     */
    private static final Gson GSON = new Gson();

    private AppState() {
    }

    /**
     * Every read and write goes through this accessor, so all keys live in one preferences file.
     */
    private static SharedPreferences p() { return AppStatePreferences.get(); }
    /**
     * apply returns before the disk write ends, but getters see the value straight away.
     */
    private static void put(String key, int value) { p().edit().putInt(key, value).apply(); }
    private static void put(String key, String value) { p().edit().putString(key, value).apply(); }
    private static int i(String key, int def) { return p().getInt(key, def); }
    /**
     * Unset string keys read as null, not "", unlike getTelIdKey and getImagesUrl.
     */
    private static String s(String key) { return p().getString(key, null); }
    /**
     * A null object writes a null string, which SharedPreferences treats as removing the key, so
     * the matching getter returns null again.
     */
    private static void putJson(String key, Object value) { put(key, value == null ? null : GSON.toJson(value)); }
    /**
     * Reads the key twice, once to test for null and once to parse.
     */
    private static <T> T json(String key, Class<T> type) { return s(key) == null ? null : GSON.fromJson(s(key), type); }

    /**
     * commit writes synchronously, so once it returns the cleared file is on disk and getters
     * return their defaults.
     */
    public static void clear() { p().edit().clear().commit(); }

    /**
     * The session is stored whole as JSON and replaced by each call.
     */
    public static void setLoginResponse(Session session) { putJson("loginResponse", session); }
    public static Session getLoginResponse() { return json("loginResponse", Session.class); }
    /** The same stored session, under the name the web views read it by. */
    public static Session getSession() { return getLoginResponse(); }
    public static void setAccountInfo(AccountInfo info) { putJson("accountInfo", info); }
    /**
     * Returns null when nothing was stored, or after clear.
     */
    public static AccountInfo getAccountInfo() { return json("accountInfo", AccountInfo.class); }
    public static void setAccountGroup(AccountGroup group) { putJson("accountGroup", group); }
    public static AccountGroup getAccountGroup() { return json("accountGroup", AccountGroup.class); }

    public static void setTelIdKey(String key) { put("telIdKey", key); }
    /**
     * Defaults to "" rather than null when never set.
     */
    public static String getTelIdKey() { return p().getString("telIdKey", ""); }
    public static void setImagesUrl(String url) { put("imagesUrl", url); }
    public static String getImagesUrl() { return p().getString("imagesUrl", ""); }

    /**
     * The five visibility flags default to 1 when never set, while every other int setting here
     * defaults to 0.
     */
    public static void setSosVisible(int v) { put("sosVisible", v); }
    public static int getSosVisible() { return i("sosVisible", 1); }
    public static void setEmergencyVisible(int v) { put("emergencyVisible", v); }
    public static int getEmergencyVisible() { return i("emergencyVisible", 1); }
    public static void setFireVisible(int v) { put("fireVisible", v); }
    public static int getFireVisible() { return i("fireVisible", 1); }
    public static void setOnMyWayVisible(int v) { put("onMyWayVisible", v); }
    public static int getOnMyWayVisible() { return i("onMyWayVisible", 1); }
    public static void setIAmHereVisible(int v) { put("iAmHereVisible", v); }
    public static int getIAmHereVisible() { return i("iAmHereVisible", 1); }

    public static void setPanicConfirmation(int v) { put("panicConfirmation", v); }
    public static int getPanicConfirmation() { return i("panicConfirmation", 0); }
    public static void setHereAlarmCode(String v) { put("hereAlarmCode", v); }
    /**
     * The alarm and geofence codes return null until a value has been stored.
     */
    public static String getHereAlarmCode() { return s("hereAlarmCode"); }
    public static void setHereCancelAlarmCode(String v) { put("hereCancelAlarmCode", v); }
    public static String getHereCancelAlarmCode() { return s("hereCancelAlarmCode"); }
    public static void setGeofenceInCode(String v) { put("geofenceInCode", v); }
    public static String getGeofenceInCode() { return s("geofenceInCode"); }
    public static void setGeofenceOutCode(String v) { put("geofenceOutCode", v); }
    public static String getGeofenceOutCode() { return s("geofenceOutCode"); }
    public static void setGeofenceRestoreCode(String v) { put("geofenceRestoreCode", v); }
    public static String getGeofenceRestoreCode() { return s("geofenceRestoreCode"); }
    public static void setGeofenceInterval(int v) { put("geofenceInterval", v); }
    public static int getGeofenceInterval() { return i("geofenceInterval", 0); }
    public static void setAlertIconsDownload(int v) { put("alertIconsDownload", v); }
    public static int getAlertIconsDownload() { return i("alertIconsDownload", 0); }
    public static void setAlertsRefresh(int v) { put("alertsRefresh", v); }
    public static int getAlertsRefresh() { return i("alertsRefresh", 0); }
    /**
     * Values are stored as given; no range is checked here.
     */
    public static void setTrackingInterval(int v) { put("trackingInterval", v); }
    public static int getTrackingInterval() { return i("trackingInterval", 0); }
    public static void setTrackingMode(int v) { put("trackingMode", v); }
    /**
     * Stored as a plain number; getMode below reads the same key.
     */
    public static int getTrackingMode() { return i("trackingMode", 0); }
    /** The environment tab's name for the tracking mode (it offers the group map unless the mode is 1). */
    public static int getMode() { return getTrackingMode(); }
    public static void setTrackingMinDistance(int v) { put("trackingMinDistance", v); }
    public static int getTrackingMinDistance() { return i("trackingMinDistance", 0); }
    public static void setTrackingPriority(int v) { put("trackingPriority", v); }
    public static int getTrackingPriority() { return i("trackingPriority", 0); }
    public static void setBatteryTracking(int v) { put("batteryTracking", v); }
    public static int getBatteryTracking() { return i("batteryTracking", 0); }
    public static void setBatteryThreshold(int v) { put("batteryThreshold", v); }
    public static int getBatteryThreshold() { return i("batteryThreshold", 0); }
    public static void setVideoRecording(int v) { put("videoRecording", v); }
    public static int getVideoRecording() { return i("videoRecording", 0); }
    public static void setAudioDuration(int v) { put("audioDuration", v); }
    public static int getAudioDuration() { return i("audioDuration", 0); }
    public static void setAudioRecording(int v) { put("audioRecording", v); }
    public static int getAudioRecording() { return i("audioRecording", 0); }
    public static void setVideoDuration(int v) { put("videoDuration", v); }
    public static int getVideoDuration() { return i("videoDuration", 0); }
    public static void setSilentMode(int v) { put("silentMode", v); }
    public static int getSilentMode() { return i("silentMode", 0); }
    public static void setPanicSound(int v) { put("panicSound", v); }
    public static int getPanicSound() { return i("panicSound", 0); }
    public static void setCallNumber(String v) { put("callNumber", v); }
    /**
     * Null when no number was stored.
     */
    public static String getCallNumber() { return s("callNumber"); }
    public static void setAutoCall(int v) { put("autoCall", v); }
    public static void setNotificationsEnabled(int v) { put("notificationsEnabled", v); }
    public static int getNotificationsEnabled() { return i("notificationsEnabled", 0); }
    public static void setCallAfterAlarm(int v) { put("callAfterAlarm", v); }
    public static int getCallAfterAlarm() { return i("callAfterAlarm", 0); }
    public static void setScreenLock(int v) { put("screenLock", v); }
    public static int getScreenLock() { return i("screenLock", 0); }
    public static void setPanicMode(int v) { put("panicMode", v); }
    public static int getPanicMode() { return i("panicMode", 0); }
    public static void setPanicDelay(int v) { put("panicDelay", v); }
    public static int getPanicDelay() { return i("panicDelay", 0); }
    public static void setPanicVibration(int v) { put("panicVibration", v); }
    /**
     * Like the other panic settings, reads 0 until a value is stored.
     */
    public static int getPanicVibration() { return i("panicVibration", 0); }
}
