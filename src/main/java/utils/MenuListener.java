package utils;

/** The home screen's navigation, as the side menu and its functions call it. */
public interface MenuListener {
    void navigateTo(int navigationPosition);
}
