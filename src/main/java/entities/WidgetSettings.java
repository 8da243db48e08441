/*
 * Holds the icon URLs of the five widget buttons, turning null into the empty string in the full
 * constructor so the getters never return null.
 */
package entities;

/**
 * Icon URLs of the home-screen widget's buttons. Every URL is non-null; an empty one keeps the
 * layout's default icon.
 */
public class WidgetSettings {

    /**
     * These empty defaults are what the no-argument constructor leaves, so each icon stays at the
     * layout default.
     */
    private String panicIconUrl = "";
    private String fireIconUrl = "";
    private String iAmHereIconUrl = "";
    private String onMyWayIconUrl = "";
    private String assistanceIconUrl = "";

    public WidgetSettings() {
    }

    public WidgetSettings(String panicIconUrl, String fireIconUrl, String iAmHereIconUrl,
                          String onMyWayIconUrl, String assistanceIconUrl) {
        this.panicIconUrl = orEmpty(panicIconUrl);
        this.fireIconUrl = orEmpty(fireIconUrl);
        this.iAmHereIconUrl = orEmpty(iAmHereIconUrl);
        this.onMyWayIconUrl = orEmpty(onMyWayIconUrl);
        this.assistanceIconUrl = orEmpty(assistanceIconUrl);
    }

    /**
     * Maps null to "" and passes every other string through unchanged, empty or not.
     */
    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public String getPanicIconUrl() {
        return panicIconUrl;
    }

    public String getFireIconUrl() {
        return fireIconUrl;
    }

    public String getIAmHereIconUrl() {
        return iAmHereIconUrl;
    }

    public String getOnMyWayIconUrl() {
        return onMyWayIconUrl;
    }

    public String getAssistanceIconUrl() {
        return assistanceIconUrl;
    }
}
