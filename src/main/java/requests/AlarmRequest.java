package requests;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import upload.UploadListener;
import upload.UploadTask;

/**
 * One alarm or event for the alarm handler: its values as one comma-separated line, in this order:
 * time (ms), type, priority, status, code, imei, latitude, longitude, speed, address, battery %,
 * satellites, five free fields, and the closing text. A line that can't be sent is handed back as a
 * pending event.
 */
public class AlarmRequest extends UploadTask {
    private final String line;

    public AlarmRequest(UploadListener listener, long time, String type, int priority, int status, String code,
                        String imei, String latitude, String longitude, String speed, String address, int battery,
                        int satellites, String extra1, String extra2, String extra3, String extra4, String extra5,
                        String tail) {
        super(listener);
        // Fields are joined unescaped, so a comma inside one, such as an address, adds a column. A
        // null field is written as "null".
        line = String.join(",", String.valueOf(time), type, String.valueOf(priority), String.valueOf(status), code,
                imei, latitude, longitude, speed, address, String.valueOf(battery), String.valueOf(satellites),
                extra1, extra2, extra3, extra4, extra5, tail);
    }

    public String getLine() {
        return line;
    }

    @Override
    protected byte[] buildBody() {
        return line.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected String contentType() {
        return "text/plain; charset=utf-8";
    }

    /**
     * On failure, the exact line that was built is handed back as the single pending event.
     */
    @Override
    protected List<String> pendingEvents() {
        return Collections.singletonList(line);
    }
}
