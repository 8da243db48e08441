package com.renvatro.android.smartpanicsNG.domain;

/** An entry of the configured side menu: its function title, its icon and whether it may be opened. */
public class MenuItem {
    private final String title;
    private final int menuIcon;
    private final boolean enabled;

    /**
     * All three values are fixed at construction, so a changed entry has to be a new object.
     */
    public MenuItem(String title, int menuIcon, boolean enabled) {
        this.title = title;
        this.menuIcon = menuIcon;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public int getMenuIcon() {
        return menuIcon;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
