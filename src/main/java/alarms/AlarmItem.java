/*
 * Immutable value for one alarm entry. AlarmListFragment builds these and uses which fields are
 * set to decide whether a tap calls the phone, opens the compose screen or opens the page.
 */
package alarms;

/** One alarm of the "my alarms" screen: its page, compose and call data. */
public class AlarmItem {
    private final String name, icon, alertCode, url, phone;
    /**
     * AlarmListFragment passes 0 for both, so neither field carries a value for the items it
     * builds.
     */
    private final int color, iconResource;

    public AlarmItem(String name, String icon, String alertCode, String url, String phone, int color, int iconResource) {
        this.name = name;
        this.icon = icon;
        this.alertCode = alertCode;
        this.url = url;
        this.phone = phone;
        this.color = color;
        this.iconResource = iconResource;
    }

    public String getName() { return name; }
    public String getIcon() { return icon; }
    public String getAlertCode() { return alertCode; }
    public String getUrl() { return url; }
    public String getPhone() { return phone; }
    public int getColor() { return color; }
    public int getIconResource() { return iconResource; }
}
