package common;

/**
 * The alarm kinds the app sends, and the Bluetooth button actions, as the strings passed in
 * intents and logs. SOS and PANIC are the primary alarm.
 */
public final class AlarmType {
    public static final String PRIMARY = "PANIC";
    /**
     * SOS and PANIC are the same value as PRIMARY, so all three compare equal as "PANIC".
     */
    public static final String SOS = PRIMARY;
    public static final String PANIC = PRIMARY;
    public static final String SECONDARY = "FIRE";
    public static final String TERTIARY = "ASSISTANCE";
    public static final String ON_MY_WAY = "ON_MY_WAY";
    public static final String EVENT = "EVENT";
    public static final String WEB_ALERT = "WEB_ALERT";
    /**
     * Bluetooth button actions, not alarm kinds.
     */
    public static final String BUTTON_PRIMARY = "BUTTON_PRIMARY";
    public static final String BUTTON_SECONDARY = "BUTTON_SECONDARY";
    public static final String BUTTON_TERTIARY = "BUTTON_TERTIARY";
    /** Side, in pixels, pictures are resized to before they are sent. */
    public static final int IMAGE_SIZE = 800;

    private AlarmType() {
    }
}
