package utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The device's id as the monitoring server knows it, the log timestamp and the battery level. */
public final class ImeiUtils {
    private ImeiUtils() {
    }

    /** Android hides the IMEI from apps since Android 10: the device's ANDROID_ID stands for it. */
    public static String getImei(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Never returns null; an unavailable id gives an empty string.
        return id == null ? "" : id;
    }

    /** "yyyyMMddHHmmss": the date is the first 8 characters, the time the next 6. */
    public static String getTimestamp() {
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /** Battery charge in percent, or -1 when unknown. */
    public static float getBatteryLevel(Context context) {
        // A null receiver only reads the sticky battery broadcast; nothing stays registered.
        Intent battery = context.getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return -1f;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scaled to percent: level 150 on a scale of 200 gives 75.0.
        return level < 0 || scale <= 0 ? -1f : level * 100f / scale;
    }
}
