/*
 * Appends entries to the log file as one Gson JSON line each and reads them back in file order,
 * oldest first. Writes and reads take the same lock, so a reader in this process never sees half a
 * line from a writer. loadAlarms reads on a new background thread and posts the list, or a
 * failure, to the listener on the main thread.
 */
package repository;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import alarmlog.AlarmLogEntry;
import listeners.ResultListener;

/** The alarm and event log: one JSON line per entry in <filesDir>/alarm_log.txt. */
public class AlarmLogRepository {
    /**
     * Static so that every instance, all pointing at the same file, shares one lock.
     */
    private static final Object LOCK = new Object();
    private final File file;

    public AlarmLogRepository() {
        file = new File(RenvaTroApplication.getInstance().getFilesDir(), "alarm_log.txt");
    }

    public void add(AlarmLogEntry entry) {
        synchronized (LOCK) {
            // true opens the file in append mode, so earlier entries stay.
            try (Writer writer = new FileWriter(file, true)) {
                writer.write(new Gson().toJson(entry) + "\n");
            } catch (IOException e) {
                // A failed write is only printed; the entry is lost and the caller is not told.
                e.printStackTrace();
            }
        }
    }

    /** Reads the last {@code limit} entries (all when negative) off the main thread. */
    public void loadAlarms(ResultListener listener, int limit) {
        // Bound to the main looper, so results reach the listener on the main thread whichever
        // thread called.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                List<AlarmLogEntry> entries = read(limit);
                main.post(() -> listener.onResult(entries));
            } catch (IOException | RuntimeException e) {
                // Gson parse errors are RuntimeExceptions, so one corrupt line fails the whole
                // load.
                main.post(listener::onFailure);
            }
        }).start();
    }

    List<AlarmLogEntry> read(int limit) throws IOException {
        List<AlarmLogEntry> entries = new ArrayList<>();
        synchronized (LOCK) {
            // With no file yet, the result is an empty list.
            if (!file.exists()) return entries;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                Gson gson = new Gson();
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.isEmpty()) entries.add(gson.fromJson(line, AlarmLogEntry.class));
                }
            }
        }
        // Example: 5 entries and limit 3 give subList(2, 5), the last three; limit 0 gives an
        // empty list. The sublist is a view backed by the full list.
        return limit < 0 || entries.size() <= limit ? entries : entries.subList(entries.size() - limit, entries.size());
    }
}
