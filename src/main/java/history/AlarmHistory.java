/*
 * Prepends each new alarm to a newline-separated string in its own preferences file, trimming the
 * list to MAX entries.
 */
package history;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** Keeps the alarms the user started: one "time;type" line each, the newest 50. */
public class AlarmHistory {
    static final int MAX = 50;

    public static void add(String alarmType) {
        SharedPreferences prefs = RenvaTroApplication.getInstance().getSharedPreferences("ALARM_HISTORY", Context.MODE_PRIVATE);
        String entry = System.currentTimeMillis() + ";" + alarmType;
        String history = prefs.getString("history", "");
        // Splitting "" would yield one empty line, so an empty history is treated as having no
        // lines.
        String[] lines = history.isEmpty() ? new String[0] : history.split("\n");
        StringBuilder sb = new StringBuilder(entry);
        // Keeps at most MAX - 1 old lines after the new one: with 50 stored, the new entry plus
        // the first 49 make 50 and the oldest is dropped.
        for (int i = 0; i < lines.length && i < MAX - 1; i++) {
            sb.append('\n').append(lines[i]);
        }
        prefs.edit().putString("history", sb.toString()).apply();
    }
}
