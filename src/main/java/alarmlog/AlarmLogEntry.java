/*
 * Immutable record of one log line's seven string fields, set once in the constructor and read
 * back through getters.
 */
package alarmlog;

/** One line of the alarm and event log (repository.AlarmLogRepository). */
public class AlarmLogEntry {
    private final String day, hour, action, name, code, ack, json;

    public AlarmLogEntry(String day, String hour, String action, String name, String code, String ack, String json) {
        this.day = day;
        this.hour = hour;
        // Only the action is normalised: null becomes an empty string, so getAction never returns
        // null. The other fields are stored as given, null included.
        this.action = action == null ? "" : action;
        this.name = name;
        this.code = code;
        this.ack = ack;
        this.json = json;
    }

    public String getDay() {
        return day;
    }

    public String getHour() {
        return hour;
    }

    public String getAction() {
        return action;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getAck() {
        return ack;
    }

    public String getJson() {
        return json;
    }
}
