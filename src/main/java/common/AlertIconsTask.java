package common;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.renvatro.android.smartpanicsNG.application.ReaderConfig;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.File;
import java.io.IOException;

import model.AlertItem;

/**
 * Downloads the icon of each alert button from the images URL into the app's files, keyed by the
 * alert code or, without one, by the name.
 */
public class AlertIconsTask extends AsyncTask<Void, Void, Void> {

    public static File iconFile(Context context, String key) {
        // Characters other than letters, digits, "_" and "-" become "_"; for example, "a b/c"
        // gives "a_b_c.png". Different keys can therefore share a file.
        return new File(new File(context.getFilesDir(), "alert_icons"), key.replaceAll("[^A-Za-z0-9_-]", "_") + ".png");
    }

    @Override
    protected Void doInBackground(Void... params) {
        ReaderConfig config = RenvaTroApplication.getReaderConfig();
        for (AlertItem item : config.getAlerts()) {
            // A null or empty alert code falls back to the name.
            String key = item.getAlertCode() != null && !item.getAlertCode().equals("") ? item.getAlertCode() : item.getName();
            // The URL uses the key URI-encoded, while the file uses the sanitized key.
            String url = config.getImagesUrl().trim() + "/alerts/" + Uri.encode(key) + ".png";
            try {
                ImageDownloadTask.download(url, iconFile(RenvaTroApplication.getInstance(), key));
            } catch (IOException e) {
                Log.w("AlertIconsTask", url + ": " + e);
            }
        }
        return null;
    }
}
