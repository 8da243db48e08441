package sms;

/**
 * The prefix and message format of the alarm SMS, as the server configured them.
 */
public final class SmsSettings {

    private SmsSettings() {
    }

    /**
     * SmsPreferences.init must run first. An unset prefix or format reads as "".
     */
    public static void setSmsPrefix(String prefix) {
        SmsPreferences.get().edit().putString("prefix", prefix).apply();
    }

    public static String getSmsPrefix() {
        return SmsPreferences.get().getString("prefix", "");
    }

    public static void setSmsFormat(String format) {
        SmsPreferences.get().edit().putString("format", format).apply();
    }

    public static String getSmsFormat() {
        return SmsPreferences.get().getString("format", "");
    }
}
