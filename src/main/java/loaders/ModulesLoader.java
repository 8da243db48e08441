package loaders;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The optional modules of the account (item 1): rows {"Codigo", "Estado"}; the states of
 * SERVICIO_TECNICO and COMANDOS (0 hidden, 1 on, 2 shown but off) are kept for the menu.
 */
public class ModulesLoader extends ServerLoader {
    public static final String PREFS = "MODULES";

    @Override
    protected String path() {
        return "/rest/modules";
    }

    @Override
    protected int item() {
        return 1;
    }

    @Override
    protected void store(JSONArray rows) throws Exception {
        // Cleared first, so a module the server no longer lists reads 0 (hidden) rather than its
        // old state.
        SharedPreferences.Editor editor = prefs(PREFS).edit().clear();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // A row with no numeric Estado stores 0.
            editor.putInt(row.getString("Codigo"), row.optInt("Estado"));
        }
        editor.apply();
    }
}
