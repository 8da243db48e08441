/*
 * Template for the settings loaders. A subclass supplies the path, its item number and how to
 * store the rows. load runs one hybrid-mode request, stores the rows array and reports either the
 * item or an error.
 */
package loaders;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import common.QueryBuilder;
import http.HttpRequest;
import network.RequestMode;

/**
 * Loads one list of this device's settings from the server (GET host:port/rest/<what> with the
 * device's parameters, answer {"rows":[...]}), stores it, and tells the listener (which may be null).
 */
public abstract class ServerLoader {
    protected abstract String path();

    protected abstract int item();

    protected abstract void store(JSONArray rows) throws Exception;

    /**
     * Each name is a private preferences file of the application, such as MODULES or EMAILS.
     */
    static SharedPreferences prefs(String name) {
        return RenvaTroApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void load(LoadListener listener) {
        // The address is host, colon and port, followed by the subclass path and the device query
        // from QueryBuilder.build(true).
        String url = RenvaTroApplication.getServerConfig().getHost() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + path() + QueryBuilder.build(true);
        new HttpRequest(url, (ok, body) -> {
            boolean stored = false;
            if (ok) {
                try {
                    store(new JSONObject(body).getJSONArray("rows"));
                    stored = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (listener != null) {
                if (stored) {
                    listener.onLoaded(item());
                } else {
                    listener.onError();
                }
            }
        }, RequestMode.HYBRID).execute();
    }
}
