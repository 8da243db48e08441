package alarm;

/**
 * The alarm type currently shown or running (an AlarmType value), kept across restarts.
 */
public final class AlarmState {

    private AlarmState() {
    }

    public static void setCurrentAlarm(String alarm) {
        AlarmPreferences.get().edit().putString("currentAlarm", alarm).apply();
    }

    public static String getCurrentAlarm() {
        // Null when no alarm has been stored yet.
        return AlarmPreferences.get().getString("currentAlarm", null);
    }
}
