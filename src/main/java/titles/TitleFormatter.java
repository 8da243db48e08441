package titles;

import java.util.Locale;

/** Screen titles in sentence case: "MY ALARMS" becomes "My alarms". */
public class TitleFormatter {
    public static String format(String title) {
        if (title == null || title.trim().isEmpty()) {
            return "";
        }
        // "  MY ALARMS " trims to "MY ALARMS", lowercases to "my alarms", then becomes "My
        // alarms".
        String t = title.trim().toLowerCase(Locale.getDefault());
        return t.substring(0, 1).toUpperCase(Locale.getDefault()) + t.substring(1);
    }
}
