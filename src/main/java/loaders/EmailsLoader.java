/*
 * Stores the account's alarm e-mail addresses as one newline-separated string under "emails" in
 * the EMAILS file.
 */
package loaders;

import org.json.JSONArray;

/** The e-mail addresses the account's alarms are also sent to (item 2): rows {"Email"}. */
public class EmailsLoader extends ServerLoader {
    public static final String PREFS = "EMAILS";

    @Override
    protected String path() {
        return "/rest/emails";
    }

    @Override
    protected int item() {
        return 2;
    }

    @Override
    protected void store(JSONArray rows) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            // Example: two rows give the first address, a newline, then the second; no rows store
            // an empty string.
            sb.append(i > 0 ? "\n" : "").append(rows.getJSONObject(i).getString("Email"));
        }
        prefs(PREFS).edit().putString("emails", sb.toString()).apply();
    }
}
