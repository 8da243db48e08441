package com.renvatro.android.smartpanicsNG.domain;

/**
 * The timed alarm's settings: its length in seconds, its sound, and its background flag.
 */
public class TimerAlarm {
    private final int secons;
    private final String sound;
    private final int background;

    /**
     * secons is the length in seconds. All values are stored as given, with no range check.
     */
    public TimerAlarm(int secons, String sound, int background) {
        this.secons = secons;
        this.sound = sound;
        this.background = background;
    }

    public int getSecons() { return secons; }
    public String getSound() { return sound; }
    public int getBackground() { return background; }
}
