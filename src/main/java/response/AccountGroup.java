package response;

import java.util.List;
import java.util.Map;

/**
 * The group of an account: its name and the devices in it (one account search row each).
 */
public class AccountGroup {
    private long groupId;
    private String name;
    /**
     * Each row maps a column name to its text value.
     */
    private List<Map<String, String>> rows;
}
