package model;

/**
 * One alert button of the alerts tab: its name, its alert code ("format"), the page it opens and
 * how it opens it (target 0: inside the app, otherwise in the browser).
 */
public class AlertItem {
    private String name;
    private String format;
    private String url;
    private int target;

    public AlertItem(String name, String format, String url, int target) {
        this.name = name;
        this.format = format;
        this.url = url;
        this.target = target;
    }

    public String getName() { return name; }
    public String getFormat() { return format; }
    /**
     * Returns the same field as getFormat; getOpenMode likewise returns target.
     */
    public String getAlertCode() { return format; }
    public String getUrl() { return url; }
    public int getTarget() { return target; }
    public int getOpenMode() { return target; }

    @Override
    public String toString() {
        // For logs; null fields print as "null".
        return name + " (" + format + ") " + url;
    }
}
